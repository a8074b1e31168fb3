/*
 * Implements ProjectProvider over project database files found through ProjectPaths. Opening a
 * CBusProject resolves its file, either from an explicit URL or from the project's directory with
 * a ProjectPaths search as fallback. It then loads that file into a CBusTagDatabase and loads the
 * network configs. Saving resolves the URL the same way, saves the project config and hands the
 * URL to the tag database. Copy, rename, delete, archive and restore map names to files through
 * resolveProjectFile for the actual directory or resolveIdealProjectFile for the ideal one, and
 * listing scans for folders holding a same-named .db file.
 */
package unnamed;

import unnamed.ProjectPaths;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.project.ProjectNameInvalidException;
import com.brinono.cgate.tag.TagException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Project store that loads and saves projects as sqlite database files.
 */
public final class SqliteFileProjectStore implements ProjectProvider {
    /**
     * The extension is stored without its dot; scanProjects adds the dot when building and
     * stripping file names.
     */
    private static String DB_EXTENSION = "db";
    /**
     * The location is only returned by getLocation; path resolution in this class goes through
     * ProjectPaths instead.
     */
    private String location;

    public SqliteFileProjectStore(String location) {
        this.location = location;
    }

    @Override
    public final String getType() {
        return "sqlite-file";
    }

    @Override
    public final String getLocation() {
        return location;
    }

    /**
     * Returns a new CBusProject without touching any file; the file is first read by openProject
     * or written by saveProject.
     */
    @Override
    public final Project createProject(String name) {
        return new CBusProject(name);
    }

    @Override
    public final void openProject(Project p) throws ProjectException {
        loadProject(p);
    }

    /**
     * This method and writeProject are synchronized on the store, so loads and saves through one
     * instance do not overlap.
     */
    private synchronized void loadProject(Project p) throws ProjectException {
        if (!(p instanceof CBusProject)) {
            throw new ProjectException("Invalid type.  Must be a sqlite-file-based project.");
        }
        CBusProject prj = (CBusProject)p;
        URL fromUrl;
        String projectName = prj.name;
        String filename = prj.fileName;

        TagDatabase tagDatabase = prj.getTagDatabase();
        // A project without a database gets a fresh CBusTagDatabase, while an existing database of
        // any other type is rejected below.
        if (tagDatabase == null) {
            tagDatabase = new CBusTagDatabase();
        }

        if (!(tagDatabase instanceof CBusTagDatabase)) {
            throw new ProjectException("Invalid tag instance.  Must be a sqlite-file-based project.");
        }
        // Signature and address are copied onto the database before anything is loaded into it.
        tagDatabase.signature = prj.signature;
        tagDatabase.projectAddress = projectName;

        // An explicit fileName must parse as a URL. Otherwise the file in the project's directory
        // is used if it exists, and ProjectPaths.findProjectFile is searched when it does not.
        if (filename != null) {
            try {
                fromUrl = new URL(filename);
            } catch (MalformedURLException malformedURLException) {
                throw new ProjectException("Can't parse filename: " + filename);
            }
        } else {
            try {
                File file = resolveProjectFile(projectName);
                fromUrl = (file.exists() ? file : ProjectPaths.findProjectFile(projectName)).toURI().toURL();
            } catch (SecurityException | IOException e) {
                throw new ProjectException("Can't access file: " + e.getMessage());
            }
        }

        try {
            // The database file is loaded first, and the project's tags are applied as config
            // afterwards.
            tagDatabase.loadFromFileWithUrl(projectName, fromUrl);
            tagDatabase.loadConfigFromProject(prj.tags);
        } catch (TagException e) {
            throw new ProjectException(e.getMessage());
        }

        prj.fileName = filename;
        // The database is attached before refresh and before the network configs load, because
        // that last step reads it back through prj.getTagDatabase().
        prj.setTagDatabase(tagDatabase);

        prj.refresh();

        try {
            prj.getTagDatabase().loadNetworkConfigs(prj.getTagDatabase().getInstallation().getProject(), prj);
        } catch (TagException e) {
            throw new ProjectException("Error loading network configs: " + e.getMessage());
        }
    }

    @Override
    public final void saveProject(Project p) throws ProjectException {
        writeProject(p);
    }

    private synchronized void writeProject(Project p) throws ProjectException {
        URL fileURL;
        if (!(p instanceof CBusProject)) {
            throw new ProjectException("Invalid type.  Must be a sqlite-file-based project.");
        }

        CBusProject prj = (CBusProject)p;
        try {
            // A blank or whitespace-only fileName is treated like null, so the path is derived
            // from the project name; a non-blank fileName must be a valid URL.
            if (prj.fileName != null && prj.fileName.trim().length() > 0) {
                try {
                    fileURL = new URL(prj.fileName);
                } catch (MalformedURLException malformedURLException) {
                    throw new ProjectException("Project has an filename");
                }
            } else {
                fileURL = resolveProjectFile(prj.name).toURI().toURL();
            }
        } catch (SecurityException | IOException e) {
            // Security and I/O failures while resolving the path are reported as an invalid
            // project name.
            throw new ProjectNameInvalidException("Invalid filename");
        }

        try {
            // The database check comes after the URL is resolved, so a bad name is reported before
            // a missing database.
            if (prj.getTagDatabase() == null) {
                throw new ProjectException("No project database to save");
            }
            // The project's config is saved before the database is given the target URL.
            prj.saveConfig();
            prj.getTagDatabase().loadFromUrl(fileURL);
        } catch (TagException e) {
            throw new ProjectException(e.getMessage());
        }
    }

    /**
     * Builds dirFor(projectName) joined with fileNameOf(projectName) under the root directory and
     * canonicalizes the result. Each null step gets its own ProjectException message, and the file
     * does not have to exist.
     */
    private File resolveProjectFile(String projectName) throws ProjectException, IOException {
        if (projectName == null) {
            throw new ProjectException("empty project name");
        }
        String fileName = ProjectPaths.fileNameOf(projectName);
        if (fileName == null) {
            throw new ProjectException("empty project filename");
        }
        String baseDirPath = getBaseDir();
        if (baseDirPath == null) {
            throw new ProjectException("empty base dir path");
        }
        ProjectPaths paths = new ProjectPaths(baseDirPath);
        File actualDir = paths.dirFor(projectName);
        if (actualDir == null) {
            throw new ProjectException("empty actual dir");
        }
        File file = new File(actualDir, fileName).getCanonicalFile();
        if (file == null) {
            throw new ProjectException("null project file");
        }
        return file;
    }

    /**
     * Works like resolveProjectFile but uses idealDirFor; copyProject and renameProject use it for
     * their destination.
     */
    private File resolveIdealProjectFile(String projectName) throws ProjectException, IOException {
        if (projectName == null) {
            throw new ProjectException("empty project name");
        }
        String fileName = ProjectPaths.fileNameOf(projectName);
        if (fileName == null) {
            throw new ProjectException("empty project filename");
        }
        String baseDirPath = getBaseDir();
        if (baseDirPath == null) {
            throw new ProjectException("empty base dir path");
        }
        ProjectPaths paths = new ProjectPaths(baseDirPath);
        File actualDir = paths.idealDirFor(projectName);
        if (actualDir == null) {
            throw new ProjectException("empty ideal dir");
        }
        File file = new File(actualDir, fileName).getCanonicalFile();
        if (file == null) {
            throw new ProjectException("null project file");
        }
        return file;
    }

    /**
     * Absolute names are used as given, and relative ones are placed under the archive directory.
     * For example, "site1.db" becomes site1.db inside the archive directory, canonicalized.
     */
    private File resolveAbsoluteFile(String absFileName) throws IOException {
        File f = new File(absFileName);
        if (!f.isAbsolute()) {
            f = new File(getArchiveDir(), absFileName);
        }
        return f.getCanonicalFile();
    }

    /**
     * Searches the ProjectPaths path with the third find flag true. Only if that finds nothing and
     * withFallback is set does it search again with that flag false, and it returns null when
     * neither search succeeds.
     */
    private File findProjectDir(String projectName, boolean withFallback) throws ProjectException {
        if (projectName == null) {
            throw new ProjectException("empty project name");
        }
        String baseDir = getBaseDir();
        if (baseDir == null) {
            throw new ProjectException("empty base dir");
        }
        ProjectPaths paths = new ProjectPaths(baseDir);
        File result = paths.find(paths.path, projectName, true, true);
        if (result != null) {
            return result;
        }
        if (withFallback) {
            result = paths.find(paths.path, projectName, false, true);
        }
        return result;
    }

    /**
     * Tries each ';'-separated path entry that still contains %PROJECT% after expand, and ignores
     * the other entries. For name A and entry D:/p/%PROJECT%, it tests D:/p/A/ followed by
     * fileNameOf("A"), and the first existing file ends the loop.
     */
    private boolean projectExists(String projectName) {
        File result = null;
        String baseDir = getBaseDir();
        ProjectPaths paths = new ProjectPaths(baseDir);
        String pathDirs = paths.path;
        for (String path : pathDirs.split(";")) {
            String unquotedPath = paths.expand(path);
            File testFile = null;
            if (unquotedPath.contains("%PROJECT%")) {
                testFile = new File(unquotedPath.replaceAll("%PROJECT%", projectName) + "/" + ProjectPaths.fileNameOf(projectName));
                if (testFile.exists()) {
                    // Only whether result is non-null matters; the directory cut at the last
                    // placeholder is never returned.
                    String substring = unquotedPath.substring(0, unquotedPath.lastIndexOf("%PROJECT%") + "%PROJECT%".length());
                    result = new File(substring.replaceAll("%PROJECT%", projectName));
                    break;
                }
            }
        }
        if (result != null) {
            return true;
        }
        return false;
    }

    private static String getBaseDir() {
        return ProjectPaths.getRootDirectory();
    }

    private static String getArchiveDir() {
        // If the setting is absent, the default sits under CGATE_HOME. When that variable is
        // unset, string concatenation starts the path with the text null.
        return GlobalConfig.get("project.default.archive-dir", System.getenv("CGATE_HOME") + "/Projects/archived/");
    }

    @Override
    public final ArrayList<String> listProjectNames() throws ProjectException {
        try {
            // scanProjects declares no checked exceptions; this keeps the handlers below compilable
            if (false) {
                throw new FileNotFoundException();
            }
            // The names are the upper-case keys of a root-directory scan in HashMap order, so the
            // list is unsorted.
            HashMap<String, File> projects = scanProjects(null);
            return new ArrayList<>(projects.keySet());
        } catch (FileNotFoundException e) {
            throw new ProjectException("FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            throw new ProjectException("IOException: " + e.getMessage());
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private ArrayList<String> listProjectsIn(String dirType) {
        HashMap<String, File> projects = scanProjects(null);
        return new ArrayList<>(projects.keySet());
    }

    public final HashMap<String, File> getProjectFiles() throws ProjectException {
        try {
            // scanProjects declares no checked exceptions; this keeps the handlers below compilable
            if (false) {
                throw new FileNotFoundException();
            }
            // Returns the whole map of upper-case project names to their .db files in the root
            // directory.
            return scanProjects(null);
        } catch (FileNotFoundException e) {
            throw new ProjectException("FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            throw new ProjectException("IOException: " + e.getMessage());
        }
    }

    /**
     * A null or blank handle scans the root directory, "archived" in any case selects the archive
     * directory, and any other value is used as a directory path. A subfolder accepted by
     * ProjectDirFilter counts only if it holds a regular file named after the folder plus .db.
     */
    private HashMap<String, File> scanProjects(String subdirHandle) {
        String baseDirPath = "";
        if (subdirHandle != null) {
            baseDirPath = subdirHandle.equalsIgnoreCase("archived") ? getArchiveDir() : subdirHandle;
        }
        if (baseDirPath.trim().isEmpty()) {
            baseDirPath = getBaseDir();
        }
        ProjectPaths paths = new ProjectPaths(baseDirPath);
        ArrayList<File> files = new ArrayList<>();
        for (int i = 0; i < paths.dirs.size(); ++i) {
            File source = paths.dirs.get(i);
            if (!source.isDirectory()) continue;
            File[] dirs = source.listFiles(new ProjectDirFilter(paths));
            for (File dir : dirs) {
                File f = new File(dir.getAbsolutePath(), dir.getName() + "." + DB_EXTENSION);
                if (!f.exists() || !f.isFile()) continue;
                files.add(f);
            }
        }
        HashMap<String, File> map = new HashMap<>();
        for (int i = 0; i < files.size(); ++i) {
            File file = files.get(i);
            // project names are keyed in upper case
            String name = file.getName().toUpperCase(Locale.ENGLISH);
            if (name.endsWith("." + DB_EXTENSION.toUpperCase(Locale.ENGLISH))) {
                // For example, Home.db becomes HOME.DB, and removing the 2-character extension
                // plus its dot leaves HOME.
                name = name.substring(0, name.length() - DB_EXTENSION.length() - 1);
            }
            // Invalid names are skipped, and when two directories hold the same name, the one
            // scanned first is kept.
            if (!isValidName(name) || map.containsKey(name)) continue;
            map.put(name, file);
        }
        return map;
    }

    private static String toFileName(String projectName) {
        return ProjectPaths.fileNameOf(projectName);
    }

    @Override
    public final void copyProject(String oldFileName, String newFileName, ActionLog projectLogger) throws ProjectException {
        projectLogger.log("old filename=" + ProjectPaths.fileNameOf(oldFileName));
        projectLogger.log("new filename=" + ProjectPaths.fileNameOf(newFileName));
        try {
            // look in actual project dir for old file
            File oldFile = resolveProjectFile(oldFileName);
            // look in ideal project dir for new file
            File newFile = resolveIdealProjectFile(newFileName);
            projectLogger.log("new project file=" + newFile.getAbsolutePath());
            projectLogger.log("old project file=" + oldFile.getAbsolutePath());
            if (newFile.exists()) {
                throw new ProjectException("Destination project already exists");
            }
            File oldDir = oldFile.getParentFile();
            File newDir = newFile.getParentFile();
            // The new directory is created only when it differs from the old one and is missing.
            // Files.copy without options also fails if the target appears in the meantime.
            if (!newDir.getAbsolutePath().equals(oldDir.getAbsolutePath()) && !newDir.exists()) {
                newDir.mkdirs();
            }
            java.nio.file.Files.copy(oldFile.toPath(), newFile.toPath());
        } catch (SecurityException | IOException e) {
            throw new ProjectException(e.getMessage());
        }
    }

    @Override
    public final boolean renameProject(String oldFileName, String newProjectName, ActionLog projectLogger) throws ProjectException {
        projectLogger.log("old filename=" + ProjectPaths.fileNameOf(oldFileName));
        File file;
        try {
            file = resolveProjectFile(oldFileName);
        } catch (SecurityException | IOException e) {
            throw new ProjectException(e.getMessage());
        }
        // A missing old file is reported as an invalid project name rather than a plain
        // ProjectException.
        if (file == null || !file.exists()) {
            throw new ProjectNameInvalidException("Project not found");
        }
        try {
            File newProj = resolveIdealProjectFile(newProjectName);
            projectLogger.log("new project file=" + newProj.getAbsolutePath());
            projectLogger.log("proj file=" + file.getAbsolutePath());
            File oldDedicated = file.getParentFile();
            File newDedicated = findProjectDir(oldFileName, false);
            File projectDedicated = findProjectDir(newProjectName, true);
            // The dedicated directory is renamed only when the old project is found through a
            // %PROJECT% path entry and both lookups return different directories. An existing
            // target directory aborts before anything moves.
            boolean doRenameDedicated =
                    projectExists(oldFileName)
                    && null != newDedicated
                    && null != projectDedicated
                    && !newDedicated.getAbsolutePath().equals(projectDedicated.getAbsolutePath());
            if (doRenameDedicated) {
                if (projectDedicated.exists()) {
                    throw new ProjectException("A dedicated directory already exists by this name.");
                }
            }
            String newDedicatedName = newProj.getName();
            // This resolves to the same path as newProj: the ideal directory plus the new file
            // name.
            File newProjOldDed = new File(newProj.getParentFile(), newDedicatedName);
            // The whole old directory is renamed first, and a false result from renameTo aborts
            // before the file itself is renamed.
            if (!file.getParentFile().renameTo(newProjOldDed.getParentFile())) {
                throw new ProjectException("The new project name is already exists.");
            }
            // Inside the moved directory the file still has its old name, so it is renamed second;
            // this rename's result is what the method returns.
            File realNewProjFile = new File(newProjOldDed.getParentFile(), file.getName());
            boolean result = realNewProjFile.renameTo(newProjOldDed);
            System.gc();
            // The dedicated directory is renamed last, so its failure throws after the project
            // file has already moved.
            if (doRenameDedicated) {
                if (!newDedicated.renameTo(projectDedicated)) {
                    throw new ProjectException("The dedicated directory rename failed.");
                }
            }
            return result;
        } catch (SecurityException | IOException e) {
            throw new ProjectException(e.getMessage());
        }
    }

    private File removeProjectFile(String oldFileName) throws ProjectException {
        try {
            File oldFile = resolveProjectFile(oldFileName);
            // Returns the deleted file, or null when delete reports false, which includes a file
            // that does not exist; the directory is left in place.
            return oldFile.delete() ? oldFile : null;
        } catch (SecurityException | IOException e) {
            throw new ProjectException(e.getMessage());
        }
    }

    @Override
    public final boolean deleteProject(String oldFileName, ActionLog projectLogger) throws ProjectException {
        if (projectLogger != null) {
            projectLogger.log("filename=" + ProjectPaths.fileNameOf(oldFileName));
        }
        File oldFile = removeProjectFile(oldFileName);
        if (oldFile != null) {
            if (projectLogger != null) {
                projectLogger.log("proj file=" + oldFile.getAbsolutePath());
            }
            return true;
        }
        return false;
    }

    @Override
    public final void archiveProject(String absOldFileName, String newFileName, ActionLog projectLogger) throws ProjectException {
        projectLogger.log("old filename=" + ProjectPaths.fileNameOf(absOldFileName));
        projectLogger.log("new filename=" + newFileName);
        try {
            File fromFile = resolveProjectFile(absOldFileName);
            File toJfile = resolveAbsoluteFile(newFileName);
            if (!toJfile.getParentFile().exists()) {
                boolean dirCreated = toJfile.getParentFile().mkdirs();
                if (!dirCreated) {
                    throw new ProjectException("Unable to create project archive folder");
                }
            }
            projectLogger.log("new project file=" + toJfile.getAbsolutePath());
            projectLogger.log("old project file=" + fromFile.getAbsolutePath());
            if (isSystemPath(toJfile.getAbsolutePath())) {
                throw new ProjectException("Illegal path " + newFileName);
            }
            DirtyChunkWriter.copyFile(fromFile, toJfile, false, "tagdb.db");
        } catch (SecurityException | IOException e) {
            throw new ProjectException(e.getMessage());
        } catch (Exception e) {
            throw new ProjectException(e.getMessage());
        }
    }

    @Override
    public final void restoreProject(String toProjectFilename, String fromArchiveFilename, ActionLog projectLogger) throws ProjectException {
        projectLogger.log("project filename=" + ProjectPaths.fileNameOf(toProjectFilename));
        projectLogger.log("archive filename=" + fromArchiveFilename);
        try {
            File toProject = resolveProjectFile(toProjectFilename);
            if (!toProject.getParentFile().exists()) {
                boolean dirCreated = toProject.getParentFile().mkdirs();
                if (!dirCreated) {
                    throw new ProjectException("Unable to create project folder");
                }
            }
            File fromArchive = resolveAbsoluteFile(fromArchiveFilename);
            projectLogger.log("restore from file=" + fromArchive.getAbsolutePath());
            projectLogger.log("project file=" + toProject.getAbsolutePath());
            if (isSystemPath(fromArchive.getAbsolutePath())) {
                throw new ProjectException("Illegal path " + fromArchiveFilename);
            }
            DirtyChunkWriter.copyFile(fromArchive, toProject, false, "tagdb.db");
        } catch (SecurityException | IOException e) {
            throw new ProjectException(e.getMessage());
        } catch (Exception e) {
            throw new ProjectException(e.getMessage());
        }
    }

    @Override
    public final boolean isValidName(String testName) {
        return ProjectNameValidator.isValid(testName);
    }

    /**
     * True when the path lies under C:\Windows, or under the jre, jre8, jre8_x64, yajsw, lib or
     * key folder of the working directory. The joins use Windows backslashes, and the prefix test
     * is FileUtil.isPathPrefix.
     */
    private static boolean isSystemPath(String file) {
        if (FileUtil.isPathPrefix("C:\\Windows", file)) return true;
        String cgate = System.getProperty("user.dir");
        if (FileUtil.isPathPrefix(cgate + "\\jre", file)) return true;
        if (FileUtil.isPathPrefix(cgate + "\\jre8", file)) return true;
        if (FileUtil.isPathPrefix(cgate + "\\jre8_x64", file)) return true;
        if (FileUtil.isPathPrefix(cgate + "\\yajsw", file)) return true;
        if (FileUtil.isPathPrefix(cgate + "\\lib", file)) return true;
        if (FileUtil.isPathPrefix(cgate + "\\key", file)) return true;
        return false;
    }
}
