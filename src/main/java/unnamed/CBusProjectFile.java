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
        fileName = null;
    }

    @Override
    protected final void closeDatabase()
    {
        if(database != null)
            database.reset();
        database = null;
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
    public final synchronized void loadProject(String s)
        throws ProjectException
    {
        URL url;
        // Reuses the current database if one exists, otherwise creates a new one.
        TagDatabase tagdatabase = database;
        if(tagdatabase == null)
            tagdatabase = TagDatabase.create();
        tagdatabase.signature = signature;
        tagdatabase.projectAddress = name;
        // A non-null argument must be a full URL. Null falls back to the project file resolved
        // from the project name.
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
                url = ClockStatus.getProjectFile(name).toURI().toURL();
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
        // Reached only after a successful parse, so a parse failure leaves fileName and database
        // as they were.
        fileName = s;
        database = tagdatabase;
        // Networks are cleared before the configs are reloaded into this project.
        networks.clear();
        try
        {
            // A file that parses but holds no project is still a load failure.
            if(database.getInstallation().getProject() == null)
                throw new ProjectException((new StringBuilder("Error loading project: ")).append(name).toString());
            database.loadNetworkConfigs(database.getInstallation().getProject(), this);
        }
        catch(TagException tagexception1)
        {
            throw new ProjectException((new StringBuilder("Error loading network configs: ")).append(tagexception1.getMessage()).toString());
        }
        // Runs only after the networks load without an exception.
        loaded();
    }

    private void loadFile(String s)
        throws ProjectException
    {
        URL url;
        TagDatabase tagdatabase = database;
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
                url = ClockStatus.getProjectFile(name).toURI().toURL();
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
        database = tagdatabase;
        networks.clear();
        try
        {
            if(database.getInstallation().getProject() == null)
                throw new ProjectException((new StringBuilder("Error loading project: ")).append(name).toString());
            database.loadNetworkConfigs(database.getInstallation().getProject(), this);
        }
        catch(TagException tagexception1)
        {
            throw new ProjectException((new StringBuilder("Error loading network configs: ")).append(tagexception1.getMessage()).toString());
        }
        loaded();
    }

    @Override
    public final void unload()
    {
        // Stops, then disposes, then drops the database; the database is released last.
        stop();
        dispose();
        closeDatabase();
    }

    @Override
    public final TagDatabase getTagDatabase()
    {
        return database;
    }

    @Override
    public final void setTagDatabase(TagDatabase tagdatabase)
    {
        database = tagdatabase;
    }

    @Override
    public final void createDatabase()
    {
        TagDatabase tagdatabase = TagDatabase.create();
        tagdatabase.signature = signature;
        tagdatabase.projectAddress = name;
        tagdatabase.createInstallation(name);
        database = tagdatabase;
    }

    private void applyNetwork(CBusBaseNetwork cbusbasenetwork)
        throws ProjectTagUpdateException
    {
        // Silently does nothing when no database is loaded.
        if(database != null)
            try
            {
                database.updateNetwork(cbusbasenetwork, null, false, false);
            }
            catch(TagUpdateException tagupdateexception)
            {
                throw new ProjectTagUpdateException(tagupdateexception.getMessage());
            }
    }

    @Override
    public final void saveProject()
        throws ProjectException
    {
        if(database == null)
            throw new ProjectException("No database to save into");
        try
        {
            database.saveConfigToProject(tags);
            // The tags are cleared after they are written into the database. saveTags then reloads
            // them from the database.
            tags.entries.clear();
            saveTags();
        }
        catch(TagException tagexception)
        {
            throw new ProjectException(tagexception.getMessage());
        }
    }

    @Override
    public final void saveTags()
        throws ProjectException
    {
        if(database == null)
            throw new ProjectException("No database to save into");
        try
        {
            database.loadConfigFromProject(tags);
        }
        catch(TagException tagexception)
        {
            throw new ProjectException(tagexception.getMessage());
        }
    }

    String fileName;
}
