/*
 * Binds a named project to a C-Bus tag database. Opening a project reads its file into that
 * database, applies the project's stored tag config, loads the network configs from the
 * installation's project, and then refreshes. The tagDatabase field is the shared state: open and
 * createTagDatabase build or reuse it, setTagDatabase replaces it, and dispose discards it.
 * saveConfig and loadConfig throw if no database has been set first.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import unnamed.ProjectPaths;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.project.ProjectTagUpdateException;
import com.brinono.cgate.tag.TagException;
import com.brinono.cgate.tag.TagUpdateException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class CBusProject extends Project {

    //Filename project was loaded from;
    String fileName = null;

    /**
     *
     * @param name the project name.
     */

    public CBusProject(String name) {
        super(name);
    }

    @Override
    protected final void discardTagDatabase() {
        // With no database this only clears the field. Otherwise the old database is reset before
        // the reference is dropped.
        if (this.tagDatabase != null) {
            this.tagDatabase.reset();
        }
        this.tagDatabase = null;
    }

    /**
     * Sets the file name of the project.
     * @param fileName the file name.
     */

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Gets the file name of the project.
     * @return the file name.
     */

    public final String getFileName() {
        return this.fileName;
    }

    @Override
    public final synchronized void open(String fileName) throws ProjectException {
        // An existing database is reused and a fresh one is created only when none is set. In both
        // cases it gets this project's signature and name before loading.
        TagDatabase tagdb = this.tagDatabase;
        if (tagdb == null) {
            tagdb = CBusTagDatabase.create();
        }
        tagdb.signature = this.signature;
        tagdb.projectAddress = this.name;
        URL loadURL = null;
        // A non-null fileName must be a full URL string such as "file:/data/site.xml". A bare
        // "site.xml" has no protocol, so the URL constructor throws and this becomes a
        // ProjectException.
        if (fileName != null) {
            try {
                loadURL = new URL(fileName);
            }
            catch (MalformedURLException ex) {
                throw new ProjectException("Can't parse filename: " + fileName);
            }
        }
        else {
            try {
                // A null fileName falls back to the file path derived from the project name.
                final File projectFile = ProjectPaths.getProjectFile(this.name);
                loadURL = projectFile.toURI().toURL();
            }
            catch (SecurityException | IOException ex) {
                throw new ProjectException("Can't access file: " + ex.getMessage());
            }
        }
        try {
            // The file is loaded into the database first, and then the project's tag config is
            // applied to that same database.
            tagdb.loadFromFileWithUrl(this.name, loadURL);
            tagdb.loadConfigFromProject(this.tags);
        } catch (TagException ex) {
            throw new ProjectException(ex.getMessage());
        }
        // These fields are set only after both loads succeed, so a failed load keeps the previous
        // fileName and field values. The fileName is stored as passed, so it stays null when the
        // default path was used. A reused database object may still have been changed by the
        // failed load.
        this.fileName = fileName;
        this.tagDatabase = tagdb;
        // The cache is cleared so no entries from the previous database survive the switch.
        this.cache.clear();
        // Loading network configs needs the installation's project. When it is absent this throws,
        // but tagDatabase and fileName have already been replaced by then.
        if (this.tagDatabase != null && this.tagDatabase.getInstallation() != null && this.tagDatabase.getInstallation().getProject() != null) {
            try {
                this.tagDatabase.loadNetworkConfigs(this.tagDatabase.getInstallation().getProject(), this);
            }
            catch (TagException ex) {
                throw new ProjectException("Error loading network configs: " + ex.getMessage());
            }
            this.refresh();
        }
        else {
            throw new ProjectException("Error loading network configs: null Project");
        }
    }

    // db loading

    private void loadFile(String fileName) throws ProjectException {
        TagDatabase tagdb = this.tagDatabase;
        if (tagdb == null) {
            tagdb = CBusTagDatabase.create();
        }
        tagdb.signature = this.signature;
        tagdb.projectAddress = this.name;
        URL loadURL = null;
        if (fileName != null) {
            try {
                loadURL = new URL(fileName);
            }
            catch (MalformedURLException ex) {
                throw new ProjectException("Can't parse filename: " + fileName);
            }
        }
        else {
            try {
                final File projectFile = ProjectPaths.getProjectFile(this.name);
                loadURL = projectFile.toURI().toURL();
            }
            catch (SecurityException | IOException ex) {
                throw new ProjectException("Can't access file: " + ex.getMessage());
            }
        }
        try {
            tagdb.loadFromFileWithUrl(this.name, loadURL);
            tagdb.loadConfigFromProject(this.tags);
        } catch (TagException ex) {
            throw new ProjectException(ex.getMessage());
        }
        this.fileName = fileName;
        this.tagDatabase = tagdb;
        this.cache.clear();
        if (this.tagDatabase != null && this.tagDatabase.getInstallation() != null && this.tagDatabase.getInstallation().getProject() != null) {
            try {
                this.tagDatabase.loadNetworkConfigs(this.tagDatabase.getInstallation().getProject(), this);
            }
            catch (TagException ex) {
                throw new ProjectException("Error loading network configs: " + ex.getMessage());
            }
            this.refresh();
        }
        else {
            throw new ProjectException("Error loading network configs: null Project");
        }
    }

    @Override
    public final void dispose() {
        // Resources are released and the database closed before the tag database is reset and
        // dropped.
        this.releaseResources();
        this.closeDatabase();
        this.discardTagDatabase();
    }

    @Override
    public final TagDatabase getTagDatabase() {
        return this.tagDatabase;
    }

    @Override
    public final void setTagDatabase(TagDatabase tagDatabase) {
        // Only CBusTagDatabase instances are accepted, and null fails this check too. The
        // ProjectException is wrapped because this method declares no checked exceptions.
        if (!(tagDatabase instanceof CBusTagDatabase)) {
            throw new RuntimeException(new ProjectException("TagDB instance unsupported."));
        }
        this.tagDatabase = tagDatabase;
    }

    @Override
    public final void createTagDatabase() {
        // Any current database is replaced without being reset, unlike discardTagDatabase. The new
        // one starts with an installation named after the project.
        final TagDatabase tagdb = CBusTagDatabase.create();
        tagdb.signature = this.signature;
        tagdb.projectAddress = this.name;
        tagdb.createInstallation(this.name);
        this.tagDatabase = tagdb;
    }

    private void updateTags(final CBusBaseNetwork network) throws ProjectTagUpdateException {
        if (this.tagDatabase != null) {
            try {
                this.tagDatabase.updateNetwork(network, null, false, false);
            } catch (TagUpdateException ex) {
                throw new ProjectTagUpdateException(ex.getMessage());
            }
        }
    }

    @Override
    public final void saveConfig() throws ProjectException {
        final TagDatabase tagdb = this.tagDatabase;
        if (tagdb == null) {
            throw new ProjectException("No database to save into");
        }
        try {
            tagdb.saveConfigToProject(this.tags);
            // After saving, the in-memory entries are cleared and reloaded from the database, so
            // the tags object reflects what was actually stored.
            this.tags.entries.clear();
            this.loadConfig();
        } catch (TagException ex) {
            throw new ProjectException(ex.getMessage());
        }
    }

    @Override
    public final void loadConfig() throws ProjectException {
        final TagDatabase tagdb = this.tagDatabase;
        if (tagdb == null) {
            throw new ProjectException("No database to save into");
        }
        try {
            // Copies the database's config into this.tags. Failures surface as ProjectException
            // carrying the tag error's message.
            tagdb.loadConfigFromProject(this.tags);
        }
        catch (TagException ex) {
            throw new ProjectException(ex.getMessage());
        }
    }
}
