package unnamed;

import java.util.ArrayList;

/**
 * The project store in use, chosen by the setting "project.store" ("file" for XML files, the
 * default, or "sqlite-file" for databases), and the XML folder whose projects the XML-to-SQL job
 * converts. A "file" project that has been converted is read from its database.
 */
public final class ProjectStore
{
    public ProjectProvider provider;
    /** Stores whose XML projects the XML-to-SQL job converts into project databases. */
    public ArrayList<ProjectProvider> providers = new ArrayList<ProjectProvider>();

    private ProjectStore()
    {
        String root = ProjectPaths.getRootDirectory();
        // The value is matched case-insensitively. Any other value, misspelled ones included,
        // selects the XML file store.
        if (GlobalConfig.get("project.store", "file").equalsIgnoreCase("sqlite-file"))
        {
            provider = new SqliteFileProjectStore(root);
        }
        else
        {
            provider = new FileProjectProvider(root);
        }
        // This always holds its own FileProjectProvider on the root, even when provider is one
        // too.
        providers.add(new FileProjectProvider(root));
    }

    /**
     * The stores as the settings name them now.
     */
    public static ProjectStore getInstance()
    {
        // Each call builds new stores from the current settings, so a changed setting applies on
        // the next call.
        return new ProjectStore();
    }
}
