/*
 * Manages projects kept as files on the local disk. Open and save accept only CBusProjectFile
 * objects: they turn the project's file name, or else its name, into a URL, then pass that URL and
 * the project to its tag database. Listing, copying, renaming, deleting, archiving and restoring
 * work on plain files found through ProjectPaths, rooted at its root directory. Archive paths are
 * resolved against a configured archive directory, and certain system directories are refused. The
 * two private load and save methods are synchronized, so opens and saves on one provider run one
 * at a time.
 */
package unnamed;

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

/**
 * Provide base function for managing CBusProjects on the local filesystem.
 */
public final class FileProjectProvider implements ProjectProvider {
	
    /**
     * The location path of the underlying filesystem, on which projects are managed
     */
    public String location;
    
    /**
     * extension for project file
     */
	private static String extension = "xml";

	/**
	 * Creates the project provider with the specified location.
	 * @param location the location path
	 */
    public FileProjectProvider(String location) {
    	// The path is stored as given and only getLocation reads it; listing and path resolution
    	// use ProjectPaths' root directory instead.
    	this.location = location;
    }

    @Override
    public final String getType() {
        return "file";
    }

    @Override
    public final String getLocation() {
        return this.location;
    }
    
    @Override
    public final Project createProject(String Name) {
    	// Nothing is read from disk here; the project only gets a tag database when it is passed
    	// to openProject.
    	return new CBusProjectFile(Name);
    }

    @Override
    public final void openProject(Project project) throws ProjectException {
   		loadProjectFile(project);
    }
    
    private synchronized void loadProjectFile(Project project) throws ProjectException {
    	// Any other Project type is rejected before the cast, so the cast cannot throw
    	// ClassCastException.
    	if (!(project instanceof CBusProjectFile)) throw new ProjectException("Invalid type.  Must be a file-based project.");

        CBusProjectFile projectFile = (CBusProjectFile) project;
        String fileName = projectFile.fileName;

    	// An existing database is reused, so reopening a project loads into the same object; a
    	// fresh CBusTagDatabase is made only when there is none.
    	TagDatabase db = projectFile.getTagDatabase();
    	if (db == null){
        	db = new CBusTagDatabase();
    	}
    	db.signature = projectFile.signature;
        URL url = null;
        db.projectAddress = projectFile.name;
        // An explicit fileName must be a full URL string, such as "file:/data/p.xml"; a bare path
        // with no scheme makes new URL throw and is reported as a parse error. Without a fileName,
        // the name is resolved to a canonical file and turned into a file: URL.
        if (fileName!=null){
        	try {
        		url  = new URL(fileName);
			} catch (MalformedURLException e3) {
				throw new ProjectException("Can't parse filename: "+fileName);
			}
        } else {
        	try {
				url = (resolveProjectFile(projectFile.name)).toURI().toURL();
			} catch (Exception e3) {
				throw new ProjectException("Can't access file: "+e3.getMessage());
			}
        }

        try {
            db.loadFromFileWithUrl(projectFile.name,url);
            db.setSignature(projectFile.signature);
        } catch (TagException e2) {
        	throw new ProjectException(e2.getMessage());
        }
        
        // fileName is written back unchanged, so it stays null when the URL came from the name,
        // and later opens resolve from the name again.
        projectFile.fileName = fileName;
        projectFile.setTagDatabase(db);
        projectFile.refresh();
        // A load that leaves the installation without a project fails here, before any network
        // configs are read.
        if (projectFile.getTagDatabase().getInstallation().getProject()==null){
        	throw new ProjectException("Error loading project: "+projectFile.name);
        }
        try{
        	// Network configs are loaded last because they need the installation's project checked
        	// just above.
        	projectFile.getTagDatabase().loadNetworkConfigs(projectFile.getTagDatabase().getInstallation().getProject(), projectFile);
        }catch (TagException e2) {
        	throw new ProjectException("Error loading network configs: "+e2.getMessage());
        }
    }

    @Override
    public final void saveProject(Project project) throws ProjectException {
		this.saveProjectFile(project);
    }

    /**
     * Uses the same type check as loadProjectFile and shares its monitor, since both are
     * synchronized on this provider.
     */
    private synchronized void saveProjectFile(Project project) throws ProjectException  {
        if (!(project instanceof CBusProjectFile)) throw new ProjectException("Invalid type.  Must be a file-based project.");
        
        CBusProjectFile projectFile = (CBusProjectFile) project;

        URL url = null;
        try {
        	// A blank or whitespace-only fileName counts as absent and falls back to name-based
        	// resolution. Any failure in this block, including the ProjectException thrown inside
        	// it, is caught below and becomes ProjectNameInvalidException.
        	if (projectFile.fileName!=null && projectFile.fileName.trim().length()>0){
	        	try {
	        		url  = new URL(projectFile.fileName);
				} catch (MalformedURLException e3) {
					throw new ProjectException("Project has an filename");
				}
        	} else {
            	url = (resolveProjectFile(projectFile.name)).toURI().toURL();
        	}
        } catch (Exception e3) {
        	throw new ProjectNameInvalidException("Invalid filename");
        }
        try {
            // The database check comes after URL resolution, so a bad filename is reported before
            // a missing database.
            if(projectFile.getTagDatabase()==null)
            	throw new ProjectException("No project database to save");
        	projectFile.saveConfig();
            projectFile.getTagDatabase().loadFromUrl(url);
        } catch (TagException e2) {
        	throw new ProjectException(e2.getMessage());
        }
    }
    
    private File resolveProjectFile(String name) throws IOException {
        // The canonical form removes ".." segments and resolves symbolic links, so paths built in
        // different ways compare equal.
        return ProjectPaths.getProjectFile(name).getCanonicalFile();
    }
    
    private File resolveArchiveFile(String name) throws IOException {
        // The file takes the base name of the given name and sits in the directory ProjectPaths
        // picks for that name under the root directory.
        return new File(new ProjectPaths(getDefaultDirectory()).idealDirFor(name), ProjectPaths.baseName(name)).getCanonicalFile();
    }
    
    private File resolvePath(String filename) throws IOException{
    	// An absolute filename is kept as it is. A relative one such as "backup/a.xml" becomes
    	// archive-dir/backup/a.xml. Canonicalising resolves "../" segments before isRestrictedPath
    	// checks the result.
    	File file = new File(filename);
    	if (!file.isAbsolute()){
    		file = new File(this.getArchiveDirectory(), filename);
    	}
    	return file.getCanonicalFile();
    }
    
    private File resolveDirectory(String name, boolean dedicated){
        return new ProjectPaths(getDefaultDirectory()).directoryFor(name, dedicated);
    }
    
    private boolean isDedicatedDirectory(String name){
        return new ProjectPaths(getDefaultDirectory()).isDedicated(name);
    }
    
    private static String getDefaultDirectory(){
    	return ProjectPaths.getRootDirectory();
    }
    
    private static String getArchiveDirectory(){
    	// The configured value is used when present; otherwise the CGATE_HOME environment variable
    	// followed by "/Projects/archived/".
    	return GlobalConfig.get("project.default.archive-dir", System.getenv("CGATE_HOME")+"/Projects/archived/");
    }
 
    @Override
    public final ArrayList<String> listProjectNames() throws ProjectException {
    	try {
			// The names come from HashMap keys, so their order is not sorted or stable.
			return new ArrayList<String>(this.listProjects(null).keySet());
		} catch (FileNotFoundException e) {
			throw new ProjectException("FileNotFoundException: "+e.getMessage());
		} catch (IOException e) {
			throw new ProjectException("IOException: "+e.getMessage());
		}
    }
    
    public final HashMap<String, File> listProjects() throws ProjectException{
    	try {
			return this.listProjects(null);
		} catch (FileNotFoundException e) {
			throw new ProjectException("FileNotFoundException: "+e.getMessage());
		} catch (IOException e) {
			throw new ProjectException("IOException: "+e.getMessage());
		}
    }
    
    /**
     * A null or blank location means the root directory, and "archived" in any letter case means
     * the archive directory. Any other value is used as a directory path. Both public callers pass
     * null.
     */
    private HashMap<String, File> listProjects(String location) throws FileNotFoundException, IOException{
        String temp = "";
        if(location != null) {
            if(location.equalsIgnoreCase("archived")) {
                temp = getArchiveDirectory();
            } else {
            	temp = location;
            }
        }
        if(temp.trim().isEmpty())
            temp = this.getDefaultDirectory();
        
        ArrayList<File> files = new ProjectPaths(temp).listEntries();
        
        HashMap<String, File> names = new HashMap<String, File>();
        for(int i = 0; i < files.size(); i++) {
        	File file = files.get(i);
            // Each entry's file name is mapped to a project key, and keys that fail isValidName
            // are skipped. When two entries give the same key, the first one in listEntries order
            // is kept.
            String prjName = ProjectPaths.keyFor(file.getName());   
            if (this.isValidName(prjName)){
            	if(!names.containsKey(prjName)) {
            		names.put(prjName, file);
            	}
            }
        }
        return names;
    }
    
    private ArrayList<String> listNames(String location) throws FileNotFoundException, IOException{
    	return new ArrayList<String>(this.listProjects(null).keySet());
    }
    
    private static String toBaseName(String name){
    	return ProjectPaths.baseName(name);
    }
    
	@Override
	public final void copyProject(String oldFilename, String newFilename, ActionLog log) throws ProjectException {
		log.log("old filename="+ProjectPaths.baseName(oldFilename));
		log.log("new filename="+ProjectPaths.baseName(newFilename));
		try{
			// destFile holds the source project file and targetFile the copy, which is placed
			// under the root directory through resolveArchiveFile.
			File destFile = this.resolveProjectFile(oldFilename);
			File targetFile = this.resolveArchiveFile(newFilename);
			log.log("new project file="+targetFile.getAbsolutePath());
			log.log("old project file="+destFile.getAbsolutePath());
			// An existing target aborts the copy before any directory is created.
			if (targetFile.exists()) throw(new ProjectException("Destination project already exists"));
			File source = destFile.getParentFile();
			File dest = targetFile.getParentFile();
			// The parent directory is created only when it differs from the source's directory and
			// does not yet exist.
			if (!(dest.getAbsolutePath().equals(source.getAbsolutePath()))&&!dest.exists()){
				dest.mkdirs();
			}
    		DirtyChunkWriter.copyFile(destFile, targetFile, false, "tagdb.xml");
		} catch (Exception e) {
			throw new ProjectException(e.getMessage());
		}       
	}
	
	@Override
	public final boolean renameProject(String oldFilename, String newFilename, ActionLog log) throws ProjectException {
		log.log("old filename="+ProjectPaths.baseName(oldFilename));
        File destFile;
		try {
			destFile = this.resolveProjectFile(oldFilename);
		} catch (Exception e) {
			throw new ProjectException(e.getMessage());
		}
        // A project file that does not resolve or does not exist is reported as
        // ProjectNameInvalidException, before any directory lookup.
        if (destFile == null || !destFile.exists()) {
        	throw new ProjectNameInvalidException("Project not found");
        }
        
		try {
			File targetFile = this.resolveArchiveFile(newFilename);
			log.log("new project file="+targetFile.getAbsolutePath());
			log.log("proj file="+destFile.getAbsolutePath());
	        File sourceDir = this.resolveDirectory(oldFilename, false);
	        File dir = this.resolveDirectory(newFilename, true);
	        if(sourceDir==null){
	        	throw new ProjectException("Source project directory is missing.");
	        }
	        if(dir==null){
	        	throw new ProjectException("Destination project directory is missing.");
	        }

	        // A dedicated move is needed only when the old name has a dedicated directory and the
	        // directory for the new name differs from it.
	        boolean dedicatedMove = this.isDedicatedDirectory(oldFilename) && (!sourceDir.getAbsolutePath().equals(dir.getAbsolutePath())) && sourceDir!=null && dir!=null;
	        // An existing destination directory is refused before the file is renamed, so nothing
	        // changes in that case.
	        if (dedicatedMove && dir.exists()){
		        throw new ProjectException("A dedicated directory already exists by this name.");
		    }
	        String fileName = targetFile.getName();
	        // The file keeps its current parent directory and takes only its new name from
	        // targetFile; the return value reflects this rename alone.
	        boolean success = destFile.renameTo(new File(destFile.getParentFile(), fileName));
            System.gc();

            // A failed directory rename throws, but the file rename above has already happened and
            // is not undone.
            if(dedicatedMove && !(sourceDir.renameTo(dir))) {
            	throw new ProjectException("The dedicated directory rename failed.");
            }

			return success;
		} catch (Exception e3) {
			throw new ProjectException(e3.getMessage());
		}
	}

    
    private File deleteFile(String name) throws ProjectException{
        try {
        	File targetFile = this.resolveProjectFile(name);
			// Returns null when delete returns false, for example when the file is missing;
			// resolution errors become ProjectException.
			if(!(targetFile.delete()))
				return null;
			else
	            return targetFile;
		} catch (Exception e3) {
			throw new ProjectException(e3.getMessage());
		}
    }

	@Override
	public final boolean deleteProject(String filename, ActionLog log) throws ProjectException {
		// log may be null here, while the other operations call it directly.
		if (log!=null) log.log("filename="+ProjectPaths.baseName(filename));
        File projFile = null;
        if((projFile = deleteFile(filename)) != null){
	        if (log!=null) log.log("proj file="+projFile.getAbsolutePath());
	        return true;
        } else {
        	return false;
        }
	}

	@Override
	public final void archiveProject(String filename, String targetFilename, ActionLog log) throws ProjectException {
		log.log("old filename="+ProjectPaths.baseName(filename));
		log.log("new filename="+targetFilename);
		try{
			File destFile = this.resolveProjectFile(filename);
			// The target may be absolute or relative to the archive directory. The copy is refused
			// when its canonical path lies under a restricted prefix.
			File targetFile = this.resolvePath(targetFilename);
			log.log("new project file="+targetFile.getAbsolutePath());
			log.log("old project file="+destFile.getAbsolutePath());
			if(isRestrictedPath(targetFile.getAbsolutePath())){
				throw new ProjectException("Illegal path " + targetFilename);
			}
            DirtyChunkWriter.copyFile(destFile, targetFile, false, "tagdb.xml");
		} catch (Exception e) {
			throw new ProjectException(e.getMessage());
		}
	}
	
	@Override
	public final void restoreProject(String filename, String targetFilename, ActionLog log) throws ProjectException {
		log.log("project filename="+ProjectPaths.baseName(filename));
		log.log("archive filename="+targetFilename);
		try{
			File destFile = this.resolveProjectFile(filename);
			// Uses the same path rules as archiveProject, but the copy runs the other way, from
			// the archive file onto the project file.
			File targetFile = this.resolvePath(targetFilename);
			log.log("restore from file="+targetFile.getAbsolutePath());
			log.log("project file="+destFile.getAbsolutePath());
			if(isRestrictedPath(targetFile.getAbsolutePath())){
				throw new ProjectException("Illegal path " + targetFilename);
			}
            DirtyChunkWriter.copyFile(targetFile, destFile, false, "tagdb.xml");
		} catch (Exception e) {
			throw new ProjectException(e.getMessage());
		}
	}

	@Override
	public final boolean isValidName(String name) {
		// listProjects also uses this check to filter the names it finds.
		return (ProjectNameValidator.isValid(name));
	}
	
	private static boolean isRestrictedPath(String path){
		// Returns true when the path lies under a listed Windows or Unix system directory, or
		// under certain subdirectories of the working directory. Those subdirectories are joined
		// with a backslash.
		if (FileUtil.isPathPrefix("C:\\Windows", path)) return true;
		if (FileUtil.isPathPrefix("/bin", path)) return true;
		if (FileUtil.isPathPrefix("/boot", path)) return true;
		if (FileUtil.isPathPrefix("/etc", path)) return true;
		if (FileUtil.isPathPrefix("/lib", path)) return true;
		if (FileUtil.isPathPrefix("/proc", path)) return true;
		if (FileUtil.isPathPrefix("/run", path)) return true;
		if (FileUtil.isPathPrefix("/sbin", path)) return true;
		if (FileUtil.isPathPrefix("/var", path)) return true;
		String userDir = System.getProperty("user.dir");
		if (FileUtil.isPathPrefix(userDir+"\\jre", path)) return true;
		if (FileUtil.isPathPrefix(userDir+"\\jre8", path)) return true;
		if (FileUtil.isPathPrefix(userDir+"\\jre8_x64", path)) return true;
		if (FileUtil.isPathPrefix(userDir+"\\yajsw", path)) return true;
		if (FileUtil.isPathPrefix(userDir+"\\lib", path)) return true;
		if (FileUtil.isPathPrefix(userDir+"\\key", path)) return true;
		return false;
	}

}
