/*
 * Moves a project's tag model between XML and an SQLite database. convert loads a project's XML
 * into a TagDatabase and passes its Installation to writeInstallation. writeInstallation creates
 * the schema in a side file, maps the model through the DTO mappers in one transaction, then moves
 * that file over the target. readInstallation rebuilds the model from the generic Object and
 * ObjectField rows by reflection: it creates each object from its stored type name, attaches it to
 * its parent, then sets its fields. openProject only checks that a project's stored file loads as
 * a tag database that holds a project.
 */
package unnamed;

import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.tag.TagException;
import com.brinono.cgate.tag.model.Config;
import com.brinono.cgate.tag.model.Display;
import com.brinono.cgate.tag.model.Installation;
import com.brinono.cgate.tag.model.Network;
import com.brinono.cgate.tag.model.OIDType;
import com.brinono.cgate.tag.model.Project;
import com.brinono.cgate.transform.TransformException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Project databases: converts an XML project into a database ("<name>.db" in the project's own
 * directory), writes and reads the tag database of a project to and from one.
 */
public final class XmlToSqlConverter
{
    /**
     * Every statement uses IF NOT EXISTS, so existing tables and rows are kept; writeInstallation
     * deletes its side file first, so in practice it starts from an empty database.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS Project (id INTEGER PRIMARY KEY, oid TEXT, address TEXT, objectId INTEGER)",
        "CREATE TABLE IF NOT EXISTS Object (id INTEGER PRIMARY KEY, oid TEXT, parentId INTEGER, element TEXT, type TEXT, position INTEGER)",
        "CREATE TABLE IF NOT EXISTS ObjectField (id INTEGER PRIMARY KEY, objectId INTEGER, name TEXT, value TEXT)",
        "CREATE TABLE IF NOT EXISTS Property (id INTEGER PRIMARY KEY, oid TEXT, name TEXT, value TEXT)",
        "CREATE TABLE IF NOT EXISTS Config (id INTEGER PRIMARY KEY, oid TEXT, application TEXT)",
        "CREATE TABLE IF NOT EXISTS ConfigProperty (id INTEGER PRIMARY KEY, propertyId INTEGER, configId INTEGER)",
        "CREATE TABLE IF NOT EXISTS Display (id INTEGER PRIMARY KEY, oid TEXT)",
        "CREATE TABLE IF NOT EXISTS DisplayProperty (id INTEGER PRIMARY KEY, propertyId INTEGER, displayId INTEGER)",
        "CREATE TABLE IF NOT EXISTS Network (id INTEGER PRIMARY KEY, oid TEXT, objectId INTEGER, projectId INTEGER, networkNumber TEXT, networkSignature TEXT, lastVerified TEXT, external TEXT)",
        "CREATE TABLE IF NOT EXISTS NetworkConfig (id INTEGER PRIMARY KEY, configId INTEGER, networkId INTEGER)",
        "CREATE TABLE IF NOT EXISTS Language (id INTEGER PRIMARY KEY, oid TEXT, languageCode TEXT, tagValue TEXT)",
        "CREATE TABLE IF NOT EXISTS NetworkLanguage (id INTEGER PRIMARY KEY, networkId INTEGER, languageId INTEGER)",
        "CREATE TABLE IF NOT EXISTS Interface (id INTEGER PRIMARY KEY, oid TEXT, type TEXT, address TEXT, networkId INTEGER)",
        "CREATE TABLE IF NOT EXISTS InterfaceProperty (id INTEGER PRIMARY KEY, propertyId INTEGER, interfaceId INTEGER)",
        "CREATE TABLE IF NOT EXISTS NetworkMember (id INTEGER PRIMARY KEY, objectId INTEGER, networkId INTEGER, element TEXT)"
    };

    /**
     * Prefixed to the type column of Object rows to find the model class to create, so only
     * classes in this package can be rebuilt.
     */
    private static final String MODEL_PACKAGE = "com.brinono.cgate.tag.model.";

    /**
     * Converts the XML file of project <source> into the database of project <target>.
     */
    public static void convert(String source, String target)
            throws TransformException
    {
        File dbFile = null;
        try
        {
            // The XML is found by the source name, while the output location comes from the target
            // name, so source and target can differ.
            File xml = ProjectPaths.findProjectFile(source);
            TagDatabase db = TagDatabase.create();
            db.loadFromFileWithUrl(source, xml.toURI().toURL());
            // An XML file that loads but holds no installation or no project is rejected before
            // any database file is touched.
            if (db.getInstallation() == null || db.getInstallation().getProject() == null)
            {
                throw new TransformException("No project in " + xml);
            }
            ProjectPaths paths = new ProjectPaths(ProjectPaths.getRootDirectory());
            dbFile = new File(paths.idealDirFor(target), ProjectPaths.fileNameOf(target));
            // Creates missing parent directories of the target file before the side file is opened
            // next to it.
            dbFile.getParentFile().mkdirs();
            writeInstallation(db.getInstallation(), dbFile);
        }
        catch (TransformException ex)
        {
            // Rethrown as is so that the general handler below does not wrap its message a second
            // time.
            throw ex;
        }
        catch (Exception ex)
        {
            // Every other failure, from a missing file to an SQL error, becomes a
            // TransformException that names the source and carries only the cause's message.
            throw new TransformException("Unable to convert project " + source + " (" + ex.getMessage() + ")");
        }
    }

    /**
     * Checks that the database of a project reads back as a tag database with a project.
     */
    public static void openProject(String name)
            throws FileNotFoundException, IOException, ProjectException
    {
        ProjectPaths paths = new ProjectPaths(ProjectPaths.getRootDirectory());
        // Located with dirFor, while convert writes with idealDirFor.
        File file = new File(paths.dirFor(name), ProjectPaths.fileNameOf(name));
        if (!file.exists())
        {
            // A missing file is reported before anything is loaded, with its path as the message.
            throw new FileNotFoundException(file.getPath());
        }
        TagDatabase db = TagDatabase.create();
        try
        {
            db.loadFromFileWithUrl(name, file.toURI().toURL());
        }
        catch (TagException ex)
        {
            // Load errors are rethrown as ProjectException with the same message.
            throw new ProjectException(ex.getMessage());
        }
        if (db.getInstallation().getProject() == null)
        {
            throw new ProjectException("No project in " + file);
        }
    }

    /**
     * Writes the installation into a new database file, which then replaces the given one.
     */
    public static void writeInstallation(Installation installation, File file)
            throws SQLException, IOException
    {
        // The database is built in a side file named after the target plus ".new", so the existing
        // file stays intact until the final move; any leftover from an earlier run is deleted
        // first.
        File temp = new File(file.getPath() + ".new");
        temp.delete();
        // The SQLite JDBC URL is the file path. Try-with-resources closes the connection even when
        // mapping fails; the target is then left untouched.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + temp.getPath()))
        {
            try (Statement statement = connection.createStatement())
            {
                for (String sql : SCHEMA)
                {
                    // Runs while auto-commit is still on, so each table is created on its own
                    // before the data transaction starts.
                    statement.execute(sql);
                }
            }
            // From here on, all rows belong to one transaction, which is committed only after
            // every mapping step succeeds.
            connection.setAutoCommit(false);
            DaoFactory daoFactory = new DaoFactory(connection);
            DtoFactory dtoFactory = new DtoFactory(connection, daoFactory);
            // The installation is mapped as a generic object first; the project is then mapped as
            // an object to get the id that its Project row points at.
            dtoFactory.get(ObjectDtoMapper.class).map(installation);
            Project project = installation.getProject();
            if (project != null)
            {
                ObjectDto projectObject = dtoFactory.get(ObjectDtoMapper.class).map(project);
                ProjectDto projectDto = new ProjectDto(null, project.getOID(), project.getAddress(), projectObject.getId());
                daoFactory.get(ProjectDao.class).add(projectDto);
                NetworkDtoMapper networkMapper = dtoFactory.get(NetworkDtoMapper.class);
                // Set before any network is mapped, because the Network table has a projectId
                // column.
                networkMapper.setProject(projectDto);
                for (Network network : project.getNetwork())
                {
                    networkMapper.map(network);
                }
                for (Config config : project.getConfig())
                {
                    dtoFactory.get(ConfigDtoMapper.class).map(config);
                }
            }
            // Displays are searched across the whole installation, not only the project, so they
            // are mapped even when there is no project.
            mapDisplays(installation, dtoFactory.get(DisplayDtoMapper.class));
            connection.commit();
        }
        // Runs only after the connection is closed, so the finished file replaces the target;
        // REPLACE_EXISTING lets it overwrite the previous database.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Walks the model depth first by reflection; a Display is mapped and its own children are not
     * searched further.
     */
    private static void mapDisplays(Object object, DisplayDtoMapper mapper)
            throws SQLException
    {
        if (object instanceof Display)
        {
            mapper.map((Display)object);
            return;
        }
        // Only getters that return a model type, or an array of model types, are followed; all
        // other return types are skipped.
        for (Method getter : ObjectDtoMapper.getters(object.getClass()))
        {
            Class<?> type = getter.getReturnType();
            boolean single = ObjectDtoMapper.isModelType(type);
            if (!single && !(type.isArray() && ObjectDtoMapper.isModelType(type.getComponentType())))
            {
                continue;
            }
            Object value;
            try
            {
                value = getter.invoke(object);
            }
            catch (ReflectiveOperationException ex)
            {
                // Reflection failures are wrapped in SQLException so that the method keeps the
                // exception type writeInstallation declares.
                throw new SQLException(ex);
            }
            if (value == null)
            {
                continue;
            }
            // A single child is wrapped in a one-element array so that both cases share one loop.
            Object[] children = single ? new Object[] { value } : (Object[])value;
            for (Object child : children)
            {
                mapDisplays(child, mapper);
            }
        }
    }

    /**
     * Reads the installation back from the Object and ObjectField rows of a database file.
     */
    public static Installation readInstallation(File file)
            throws Exception
    {
        // Checked before connecting, because connecting to a missing path can create an empty
        // SQLite database.
        if (!file.exists())
        {
            throw new FileNotFoundException(file.getPath());
        }
        HashMap<Integer, Object> objects = new HashMap<Integer, Object>();
        Object root = null;
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
             Statement statement = connection.createStatement())
        {
            // Ordering by id loads parents before children only when every parent row has a lower
            // id than its children; the parentId lookup below relies on that.
            try (ResultSet rs = statement.executeQuery("SELECT id, oid, parentId, element, type FROM Object ORDER BY id"))
            {
                while (rs.next())
                {
                    // The type column holds a simple class name in the model package; the class
                    // needs a public no-argument constructor and must implement OIDType.
                    Object object = Class.forName(MODEL_PACKAGE + rs.getString("type")).getConstructor().newInstance();
                    ((OIDType)object).setOID(rs.getString("oid"));
                    // Objects are kept by row id so that child rows and the field pass can find
                    // them.
                    objects.put(rs.getInt("id"), object);
                    int parentId = rs.getInt("parentId");
                    // A NULL parentId marks the root; if several rows have one, the last of them
                    // wins.
                    if (rs.wasNull())
                    {
                        root = object;
                    }
                    else
                    {
                        // The element column names the accessor on the parent; for example,
                        // element Network calls addNetwork or, failing that, setNetwork.
                        attach(objects.get(parentId), rs.getString("element"), object);
                    }
                }
            }
            // Fields are applied after every object exists, in row order, so a later row for the
            // same field overwrites an earlier one.
            try (ResultSet rs = statement.executeQuery("SELECT objectId, name, value FROM ObjectField ORDER BY id"))
            {
                while (rs.next())
                {
                    Object object = objects.get(rs.getInt("objectId"));
                    String name = rs.getString("name");
                    // The first public method named set plus the field name with one parameter is
                    // used, and fromText converts the stored text to that parameter type; a field
                    // with no such setter is ignored.
                    for (Method m : object.getClass().getMethods())
                    {
                        if (m.getName().equals("set" + name) && m.getParameterCount() == 1)
                        {
                            m.invoke(object, ObjectDtoMapper.fromText(rs.getString("value"), m.getParameterTypes()[0]));
                            break;
                        }
                    }
                }
            }
        }
        // The root must be an Installation; a database whose root row has another type, or which
        // has no root, is rejected.
        if (!(root instanceof Installation))
        {
            throw new SQLException("No installation in " + file);
        }
        return (Installation)root;
    }

    /**
     * Puts a child under its parent: into a list through add<element>, else through set<element>.
     */
    private static void attach(Object parent, String element, Object child)
            throws ReflectiveOperationException
    {
        try
        {
            // getMethod needs an exact match on the child's runtime class, so an adder declared
            // for a supertype is not found and the setter is tried instead.
            parent.getClass().getMethod("add" + element, child.getClass()).invoke(parent, child);
        }
        catch (NoSuchMethodException ex)
        {
            // If this setter is missing too, the NoSuchMethodException from this lookup reaches
            // the caller.
            parent.getClass().getMethod("set" + element, child.getClass()).invoke(parent, child);
        }
    }
}
