package unnamed;

import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.tag.model.TaggedCBusEntityType;

public final class TagDatabaseService extends BaseObject implements TagLookup, TagNameSource, Runnable
{
    private String            tagDbName    = null;
    /**
     * Static copy of the instance signature, read by getServiceSignature; it stays null until a
     * TagDatabaseService is built.
     */
    private static ObjectSignature serviceSignature = null;

    private LearnUpdater      learnUpdater = null;

    /**
     * Construct the tag service and set up its signature.
     */
    public TagDatabaseService()
    {
        // Create class internals
        signature.setName("tag", null, false);

        // keep the signature for static access
        serviceSignature = signature;
    }

    /**
     * Prepare for use (run method).
     */
    @Override
    public final void run()
    {
        // Announce ourselves
        ComponentRegistry.register("tag", this);

        // Register as tag source
        AddressResolver.setTagLookup(this);
        // From here address resolution and signatures query this service for tag data.
        ObjectSignature.setTagNameSource(this);

        // Create the tag commands
        new TagNetworkCommand();
        new TagApplicationCommand();
        new TagGroupCommand();
        new TagLevelCommand();
        new TagPropertyCommand();
        new TagOidCommand();
        new TagSaveCommand();
        new TagLoadCommand();
        new TagAddCommand();
        new TagDeleteCommand();
        new TagCommandHandler();
        new TagRenameCommand();
        new TagListCommand();
        new TagGetCommand();
        new TagSetCommand();
        new TagSearchCommand();
        new TagImportCommand();
        new TagExportCommand();
        new TagMoveCommand();
        new TagCopyCommand();
        new TagCreateCommand();
        new TagRemoveCommand();
        new TagTreeCommand();
        new CreateNetworkCommand();

        // Create the learn updater
        new LearnUpdater();

        // State 1 is set and then 3 at once.
        setState(1);

        setState(3);
    }

    /**
     * Creates the tag commands.
     */
    private static void createTagCommands()
    {
        new TagNetworkCommand();
        new TagApplicationCommand();
        new TagGroupCommand();
        new TagLevelCommand();
        new TagPropertyCommand();
        new TagOidCommand();
        new TagSaveCommand();
        new TagLoadCommand();
        new TagAddCommand();
        new TagDeleteCommand();
        new TagCommandHandler();
        new TagRenameCommand();
        new TagListCommand();
        new TagGetCommand();
        new TagSetCommand();
        new TagSearchCommand();
        new TagImportCommand();
        new TagExportCommand();
        new TagMoveCommand();
        new TagCopyCommand();
        new TagCreateCommand();
        new TagRemoveCommand();
        new TagTreeCommand();
    }

    /**
     * Look up the tag addresses for a path.
     * @param project Name of the project. (Null for the default project)
     * @param path Path name to address
     * @return The matching addresses, or null if no tag database is found.
     */
    private static String[] lookupTags(String project, String path)
    {
        // Find the database to use
        TagDatabase tagDatabase = resolveDatabase(project, path);

        if (null == tagDatabase) {
            return null;
        } else {
            return tagDatabase.getTagAddresses(path);
        }
    }

    /**
     * Look up the tag addresses for a path.
     * <p>
     * A path starting with "//" names the project to use.
     *
     * @param project Name of the project. Null means the default project
     * @param path Path name to address
     * @return The matching addresses, or null if no tag database is found.
     */
    @Override
    public final String[] getTags(String project, String path)
    {
            // Call the 'normal' lookup method
            return lookupTags(project, path);
    }

    /**
     * Get the tag name for an address.
     *
     * @param project Not used
     * @param address The address in discussion
     * @return The tag name, or null
     */
    private static String getTagNameForPath(String project, String address)
    {
        // Find the corresponding project handle
        TagDatabase dbEntity = resolveDatabase(null, address);

        // Null when the project or its tag database is not registered.
        if (null == dbEntity) {
            // May not be initialised yet
            return null;
        }

        TagDatabase database   = dbEntity;
        String tagNameForPath = null;

        // Lookup the address
        if (address != null) {

            // Ensure that there is a valid network and path
            if (null != address) {
                // The address is normalised so it matches the keys in addressIndex.
                address       = database.normaliseAddress(address);

                Object object = database.addressIndex.get(address);

                // Index entries that are not IndexEntry, or whose target is not a tagged entity,
                // give null.
                if (object instanceof IndexEntry) {

                    Object base = ((IndexEntry)object).item;

                    if (base instanceof TaggedCBusEntityType) {

                        tagNameForPath = ((TaggedCBusEntityType)base).getTagName();
                    }
                }
            }
        }

        return tagNameForPath;
    }

    /**
     * Get the tag name for an address.
     *
     * @param address The address in discussion
     * @return The tag name, or null
     */
    @Override
    public final String getTagName2(String address)
    {
        // Find the corresponding project handle
        if (address != null) {

            String tagNameForPath = getTagNameForPath(null, address);

            return tagNameForPath;
        } else {
            return null;
        }
    }

    /**
     * Get the oid for a tagged address.
     * @param address Address to fetch
     * @return Tagged object or null.
     */
    @Override
    public final String getTagOid(String address)
    {
        // Null addresses return null before any database lookup.
        if (null == address)
            return null;

        // Find the database to use
        TagDatabase tagDatabase = resolveDatabase(null, address);

        if (null == tagDatabase)
            return null;

        // See if the address is already there
        String returnvalue = null;

        if (address != null) {
            address = tagDatabase.normaliseAddress(address);

            Object object = tagDatabase.addressIndex.get(address);

            if (object instanceof IndexEntry) {
                Object base = ((IndexEntry)object).item;

                if (base instanceof TaggedCBusEntityType) {
                    returnvalue = ((TaggedCBusEntityType)base).getOID();
                }
            }
        }

        return returnvalue;
    }

    /**
     * Get the signature of the tag service.
     */
    public static ObjectSignature getServiceSignature()
    {
        return serviceSignature;
    }

    /**
     * Look up tag database. A path starting with "//" names the project,
     * otherwise the given project or the default project is used.
     * @param  project Name of the project, or null
     * @param  path Path name to use
     * @return Tag database or null
     */
    public static TagDatabase resolveDatabase(String project, String path)
    {
        // Does path name imply a project other than default one?
        if (null != path && path.startsWith("//")) {
            // Searches from index 2 to skip the leading "//"; e.g. "//HOME/254" gives 6 and
            // project "HOME".
            int firstSlashAfterProject = path.indexOf('/', 2);

            // A slash at index 2, as in "///x", gives an empty project name, so null is returned.
            if (firstSlashAfterProject > 2) {
                return findProject(path.substring(2, firstSlashAfterProject));
            } else if (firstSlashAfterProject == -1) {
                // With no further slash the rest of the path is the project name, e.g. "//HOME"
                // gives "HOME".
                return findProject(path.substring(2, path.length()));
            } else {
                return null;
            }
        } else if (null != project) {
            return findProject(project);
        } else {
            return findProject(ProjectManager.getDefaultProjectName());
        }
    }

    /**
     * Look up the tag database of a project.
     * @param projectName Name of the project
     * @return Tag database or null
     */
    public static TagDatabase findProject(String projectName)
    {
        // Any registered object that is not a Project, or no object, gives null.
        ManagedObject object = ComponentRegistry.find(projectName);

        if (object instanceof Project) {
            return ((Project)object).getTagDatabase();
        } else {
            return null;
        }
    }
}
