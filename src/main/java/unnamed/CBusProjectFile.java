/*
 * Loads a project's tag database from a file URL and uses it to hold the project's tag config and
 * network settings. open works out a URL from the given string, or from the project's default file
 * path when the string is null. It loads the file and the tag config into a database, then stores
 * the database and file name, clears the cache, loads network configs with this object as host,
 * and refreshes. saveConfig and loadConfig move tag entries between the tags context and the
 * current database, and both need a database first. shutdown stops and disposes the project before
 * dropping the database.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.project.ProjectTagUpdateException;
import com.brinono.cgate.tag.TagException;
import com.brinono.cgate.tag.TagUpdateException;

import java.net.MalformedURLException;
import java.net.URL;

public final class CBusProjectFile extends Project
    implements ProjectHost
{

    public CBusProjectFile(String s)
    {
        super(s);
        // Null means no explicit URL was given, so the project was, or will be, opened from its
        // default file path.
        fileName = null;
    }

    @Override
    protected final void closeDatabase()
    {
        // The database is reset before its reference is dropped; with no database held, only the
        // null assignment happens.
        if(tagDatabase != null)
            tagDatabase.reset();
        tagDatabase = null;
    }

    public final void setFileName(String s)
    {
        fileName = s;
    }

    public final String getFileName()
    {
        return fileName;
    }

    @Override
    public final synchronized void open(String s)
        throws ProjectException
    {
        URL url;
        // An existing database is reused and reloaded; a new one is created only when none is held
        // yet.
        TagDatabase tagdatabase = tagDatabase;
        if(tagdatabase == null)
            tagdatabase = TagDatabase.create();
        // Whether reused or new, the database takes this project's signature and name before
        // anything is loaded into it.
        tagdatabase.signature = signature;
        tagdatabase.projectAddress = name;
        // A null argument selects the project's default file, looked up by name; for example,
        // open(null) on project P loads the file ProjectPaths returns for P and leaves fileName
        // null.
        if(s != null)
        {
            try
            {
                url = new URL(s);
            }
            catch(MalformedURLException malformedurlexception)
            {
                throw new ProjectException((new StringBuilder("Can't parse filename: ")).append(s).toString());
            }
        } else
        {
            try
            {
                url = ProjectPaths.getProjectFile(name).toURI().toURL();
            }
            catch(Exception exception)
            {
                throw new ProjectException((new StringBuilder("Can't access file: ")).append(exception.getMessage()).toString());
            }
        }
        try
        {
            // If either load throws, the assignments below never run, so fileName and the held
            // database reference keep their earlier values.
            tagdatabase.loadFromFileWithUrl(name, url);
            tagdatabase.loadConfigFromProject(tags);
        }
        catch(TagException tagexception)
        {
            throw new ProjectException(tagexception.getMessage());
        }
        // These fields are stored only after both loads succeed, and the cache is cleared at the
        // same point so no earlier entries survive the reload.
        fileName = s;
        tagDatabase = tagdatabase;
        cache.clear();
        try
        {
            // A loaded file without an installation project is rejected, even though the new
            // database and file name are already stored by this point.
            if(tagDatabase.getInstallation().getProject() == null)
                throw new ProjectException((new StringBuilder("Error loading project: ")).append(name).toString());
            // This object is passed as the ProjectHost for the network configs being loaded.
            tagDatabase.loadNetworkConfigs(tagDatabase.getInstallation().getProject(), this);
        }
        catch(TagException tagexception1)
        {
            throw new ProjectException((new StringBuilder("Error loading network configs: ")).append(tagexception1.getMessage()).toString());
        }
        // The refresh runs last, once the database and network configs are both in place.
        refresh();
    }

    /**
     * Runs the same steps as open, but without holding the lock on this object.
     */
    private void loadFile(String s)
        throws ProjectException
    {
        URL url;
        TagDatabase tagdatabase = tagDatabase;
        if(tagdatabase == null)
            tagdatabase = TagDatabase.create();
        tagdatabase.signature = signature;
        tagdatabase.projectAddress = name;
        if(s != null)
        {
            try
            {
                url = new URL(s);
            }
            catch(MalformedURLException malformedurlexception)
            {
                throw new ProjectException((new StringBuilder("Can't parse filename: ")).append(s).toString());
            }
        } else
        {
            try
            {
                url = ProjectPaths.getProjectFile(name).toURI().toURL();
            }
            catch(Exception exception)
            {
                throw new ProjectException((new StringBuilder("Can't access file: ")).append(exception.getMessage()).toString());
            }
        }
        try
        {
            tagdatabase.loadFromFileWithUrl(name, url);
            tagdatabase.loadConfigFromProject(tags);
        }
        catch(TagException tagexception)
        {
            throw new ProjectException(tagexception.getMessage());
        }
        fileName = s;
        tagDatabase = tagdatabase;
        cache.clear();
        try
        {
            if(tagDatabase.getInstallation().getProject() == null)
                throw new ProjectException((new StringBuilder("Error loading project: ")).append(name).toString());
            tagDatabase.loadNetworkConfigs(tagDatabase.getInstallation().getProject(), this);
        }
        catch(TagException tagexception1)
        {
            throw new ProjectException((new StringBuilder("Error loading network configs: ")).append(tagexception1.getMessage()).toString());
        }
        refresh();
    }

    @Override
    public final void shutdown()
    {
        // Runs stop, then dispose, then drops the database, so the database is released last.
        stop();
        dispose();
        closeDatabase();
    }

    @Override
    public final TagDatabase getTagDatabase()
    {
        return tagDatabase;
    }

    @Override
    public final void setTagDatabase(TagDatabase tagdatabase)
    {
        tagDatabase = tagdatabase;
    }

    @Override
    public final void createTagDatabase()
    {
        // Builds a fresh database with a new installation named after the project; any database
        // held before is replaced without being reset.
        TagDatabase tagdatabase = TagDatabase.create();
        tagdatabase.signature = signature;
        tagdatabase.projectAddress = name;
        tagdatabase.createInstallation(name);
        tagDatabase = tagdatabase;
    }

    private void applyNetwork(CBusBaseNetwork cbusbasenetwork)
        throws ProjectTagUpdateException
    {
        // With no database the update is skipped silently; a TagUpdateException is rethrown as
        // ProjectTagUpdateException carrying only its message.
        if(tagDatabase != null)
            try
            {
                tagDatabase.updateNetwork(cbusbasenetwork, null, false, false);
            }
            catch(TagUpdateException tagupdateexception)
            {
                throw new ProjectTagUpdateException(tagupdateexception.getMessage());
            }
    }

    @Override
    public final void saveConfig()
        throws ProjectException
    {
        if(tagDatabase == null)
            throw new ProjectException("No database to save into");
        try
        {
            // After saving, tags is emptied and reloaded from the database, so its entries come
            // back from the database instead of staying the pre-save set.
            tagDatabase.saveConfigToProject(tags);
            tags.entries.clear();
            loadConfig();
        }
        catch(TagException tagexception)
        {
            throw new ProjectException(tagexception.getMessage());
        }
    }

    @Override
    public final void loadConfig()
        throws ProjectException
    {
        // Both save and load need a database, supplied by open, createTagDatabase or
        // setTagDatabase.
        if(tagDatabase == null)
            throw new ProjectException("No database to save into");
        try
        {
            tagDatabase.loadConfigFromProject(tags);
        }
        catch(TagException tagexception)
        {
            throw new ProjectException(tagexception.getMessage());
        }
    }

    /**
     * Package-private; holds the string last passed to a successful load, which is null when the
     * default path was used.
     */
    String fileName;
}
