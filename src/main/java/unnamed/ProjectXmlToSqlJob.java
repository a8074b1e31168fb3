package unnamed;

import unnamed.ProjectPaths;
import com.brinono.cgate.sys.SysEvent;

import java.io.File;
import java.nio.file.Path;

/**
* Background job that converts project XML files to SQL. The XML files are
* backed up first and removed once the SQL file has been validated.
*/
public final class ProjectXmlToSqlJob extends BaseObject implements java.lang.Runnable {

    /**
     * Maps project name to how many times conversion was tried; any count above zero keeps the
     * project from being selected again during this run.
     */
    private java.util.HashMap<String,java.lang.Integer> attemptCounts;
    public java.lang.String currentProject;
    /**
     * Multiplied by 1000 to give the sleep in milliseconds between two conversions.
     */
    private static int delaySeconds = 1; // seconds before next iteration
    private static java.lang.String jobName = "XmlToSqlTransformJob";
    private static int retryLimit = 1;
    
    public ProjectXmlToSqlJob() {
        attemptCounts = new java.util.HashMap<String, java.lang.Integer>();
        currentProject = null;
        

        // register
        ComponentRegistry.register(jobName, this);
        
        // signature
        
        this.signature.setName(jobName, null, false);
    }

    /**
    * Converts the projects one after another until no project is left to convert.
    */
    @Override
    public final void run() {

        // Only the first folder provider is collected, so projects held by later folder providers
        // are never converted by this job.
        ProjectStore ps = ProjectStore.getInstance();
        
        java.util.ArrayList<FileProjectProvider> ph = new java.util.ArrayList<FileProjectProvider>();
        java.util.ArrayList<ProjectProvider> pl = ps.providers;
        // only the first folder provider is used
        for (ProjectProvider p : pl) {
            if (p instanceof FileProjectProvider) {
                ph.add((FileProjectProvider)p);
                break;
            }
        }

        // constant message
        logStatus("Waiting to start.");
        
        try {
            // Waits five seconds before the first selection; an interrupt only logs and the job
            // then starts at once.
            Thread.sleep(5000);
        } catch (java.lang.InterruptedException ex) {
            logStatus(ex.toString());
            logStatus("The slow start is interrupted.");
        }

        logStatus("Job started");
        logInfo("The job has started.");


        // Ends only when selectNextProject returns an empty string, which happens once every valid
        // project in the folder has a count above zero.
        while (true) {
            // select the next project with the most recently modified file

            currentProject = selectNextProject(ph, attemptCounts);
            // selectNextProject never returns null, so an empty string is the only stop signal.
            if (currentProject.length() > 0) {
            
                // count the attempts for this project
                if (attemptCounts.containsKey(currentProject)) {
                    attemptCounts.put(currentProject, attemptCounts.get(currentProject) + 1);
                } else {
                    attemptCounts.put(currentProject, 1);
                }

                logInfo("Start converting a project: " + currentProject);

                try {
                    
                    // back up the project files
                    java.util.ArrayList assets = backupProjectXml(currentProject);
                    // convert the XML file to SQL
                    convertXmlToSql(currentProject);
                    
                    // check that the SQL file is valid
                    validateSqlFile(currentProject);
                    
                    // the backed up files are removed at the end of the process
                    removeAssetFiles(assets);
                    logInfo("Successfully converted a project: " + currentProject);

                } catch (com.brinono.cgate.transform.TransformException ex) {
                    logStatus(ex.toString());
                    logInfo("Failed to convert a project: " + currentProject);
                    
                    // A failed project keeps a count of 1, which is still above zero, so it is not
                    // selected again in this run.
                    attemptCounts.put(currentProject, 1);

                }

                // Cleared so getCurrentProject reports no project while the job sleeps.
                currentProject = "";

                try {
                    // Uses a long multiplier so the millisecond value cannot overflow int, e.g. 1
                    // second gives 1000L.
                    Thread.sleep(delaySeconds * 1000L);
                } catch (java.lang.InterruptedException ex) {
                    logStatus(ex.toString());
                    logStatus("The delay between iterations is interruped.");
                }

            } else {
                // No project is selected
                logStatus("Job ended.");
                break;
            }

        }

        logInfo("The job has ended.");
    }
    
   /**
    * Selects the project whose file in the provider folders was modified most
    * recently. Projects that already have a recorded attempt and names that are
    * not valid project names are skipped.
    *
    * @param fileQueue     The project providers to search
    * @param attemptCounts The number of attempts for each project
    * @return The name of the selected project, or an empty string if none is found
    */
    private static java.lang.String selectNextProject(java.util.ArrayList<FileProjectProvider> fileQueue, 
            java.util.HashMap<String,Integer> attemptCounts) {
        
        // timestamp of the newest selected file
        long newestTimestamp = 0L;
        java.lang.String selectedProject = "";

        for(FileProjectProvider ph : fileQueue) {
            ProjectPaths dir = new ProjectPaths(ph.location);

            // Every file in the folder is checked, and each is turned into a project name before
            // the attempt and validity checks.
            java.util.ArrayList filesList = (java.util.ArrayList) dir.listEntries();
            // search all files in the folder for the project to convert
            for (int iFile = 0; iFile < filesList.size(); iFile++) {
                File singleFile = (File) filesList.get(iFile);
                String file = ProjectPaths.keyFor(singleFile.getName());

                // skip projects that have already been attempted
                if (attemptCounts.containsKey(file) && attemptCounts.get(file) > 0) {
                    continue;
                }

                // only valid project names are selected
                if (ProjectNameValidator.isValid(file)
                        && !file.equals(selectedProject)) {
                    // keep the most recently modified file
                    if (singleFile.lastModified() > newestTimestamp) {
                        // Strictly greater, so of two files with the same timestamp the one listed
                        // first is kept.
                        selectedProject = file;
                        newestTimestamp = singleFile.lastModified();
                    }
                }

            }

            // Stops at the first provider that yields a project, even if a later provider has a
            // newer file.
            if (selectedProject.length() > 0) break;
        }

        return selectedProject;
    }

    /**
     * Returns a list holding the first folder project provider.
     * @return list with the first folder project provider
     */
    private static java.util.ArrayList<FileProjectProvider> getFileProjectProviders() {
        ProjectStore ps = ProjectStore.getInstance();
        java.util.ArrayList<ProjectProvider> pl = ps.providers;
        java.util.ArrayList<FileProjectProvider> ph = new java.util.ArrayList<FileProjectProvider>();
        
        for (ProjectProvider p : pl) {
            if (p instanceof FileProjectProvider) {
                ph.add((FileProjectProvider)p);
                break;
            }
        }
        
        return ph;
    }
    
    /**
       * Backs up the project XML file, its .xml.old file and the eDLT asset files.
       *
       * @param project The name of the project
       * @return The files that were backed up; empty if an identical backup already exists.
       * @throws TransformException if the XML file cannot be found, the existing backup differs
       * or the files cannot be copied.
       */
    private java.util.ArrayList<File> backupProjectXml(java.lang.String project) throws com.brinono.cgate.transform.TransformException {
            
        // Create a list to keep track of the assets files to be removed
        java.util.ArrayList<File> assetFiles = new java.util.ArrayList<File>();
        logStatus("Started the backup process of the project XML file: " + currentProject);

        java.io.File projectXmlFile;
        java.io.File projectXmlOldFile;
        java.io.File projectFolder;
        java.io.File projectNameFolder;
        java.io.File backupFolder;
        java.io.File backupFile;

        try {

            projectXmlFile = ProjectPaths.findProjectFile(project);
            // The .xml.old file is expected next to the project XML file and is copied only if it
            // exists.
            projectXmlOldFile = new java.io.File(projectXmlFile.getParent(), project + ".xml.old");
            projectFolder = projectXmlFile.getParentFile();
            
            // create a directory with the project name
            projectNameFolder = new java.io.File(projectXmlFile.getParent()
                    + java.nio.file.FileSystems.getDefault().getSeparator() + project
                    + java.nio.file.FileSystems.getDefault().getSeparator());

            // If the directory does not exist
            if (!projectNameFolder.exists()) {
                // The project name folder receives the copied eDLT files and holds the backup
                // folder.
                projectNameFolder.mkdirs();
            }

            // create the backup directory inside the project name directory
            backupFolder = new java.io.File(projectXmlFile.getParent()
                    + java.nio.file.FileSystems.getDefault().getSeparator() + project
                    + java.nio.file.FileSystems.getDefault().getSeparator() + "XML Backup files"
                    + java.nio.file.FileSystems.getDefault().getSeparator());

            // If the directory does not exist
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }

            backupFile = new java.io.File(backupFolder, projectXmlFile.getName());
            // if a backup file with the same name exists, compare the two files to see if they are identical or not
            if (backupFile.exists()) {
                Path projectXml = java.nio.file.FileSystems.getDefault().getPath(projectXmlFile.getAbsolutePath());
                Path backupXml = java.nio.file.FileSystems.getDefault().getPath(backupFile.getAbsolutePath());
                // An existing backup is never overwritten: an identical one ends the backup with
                // an empty list, a different one fails the job for this project.
                boolean areIdentical = FileUtil.filesEqual(projectXml, backupXml);
 
                if (areIdentical) {
                    logStatus("An identical copy of XML file is found in the backup folder, skipped the backup process: " + project);
                    // The empty list means removeAssetFiles deletes nothing, so the project XML
                    // stays in place even after a successful conversion.
                    return assetFiles;
                } else {
                    throw new com.brinono.cgate.transform.TransformException("The XML files in project folder and backup folder are different, unable to create the backup of the project XML file: " + project);
                }
            }

        } catch (java.io.FileNotFoundException ex) {
            logStatus(ex.toString());
            throw new com.brinono.cgate.transform.TransformException("Unable to find the project XML file: " + project);
        } catch (java.io.IOException ex) {
            logStatus(ex.toString());
            throw new com.brinono.cgate.transform.TransformException("Unexpected exeception while creating the backup of the project XML file: " + project);
        } 

        try {

            // copy the XML, xml.old and eDLT files
            Path source = java.nio.file.FileSystems.getDefault().getPath(projectXmlFile.getAbsolutePath());
            Path target = java.nio.file.FileSystems.getDefault().getPath(backupFile.getAbsolutePath());
            java.nio.file.Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Each file is added only after its copy succeeds, so the list names only files that
            // have a copy and may later be deleted.
            assetFiles.add(projectXmlFile);
            if (projectXmlOldFile.exists()) {
                source = java.nio.file.FileSystems.getDefault().getPath(projectXmlOldFile.getAbsolutePath());
                target = java.nio.file.FileSystems.getDefault().getPath(backupFolder.getAbsolutePath() 
                        + java.nio.file.FileSystems.getDefault().getSeparator() + projectXmlOldFile.getName());
                java.nio.file.Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                assetFiles.add(projectXmlOldFile);
            } 
            
            // filter the file list and find the edlt file 
            java.io.File[] edltFiles = projectFolder.listFiles(new AssetFileFilter(this, project));

            // If the edlt file is found
            if (edltFiles != null) {
                for (int iFile = 0; iFile < edltFiles.length; iFile++) {
                    source = java.nio.file.FileSystems.getDefault().getPath(edltFiles[iFile].getAbsolutePath());
                    target = java.nio.file.FileSystems.getDefault().getPath(projectNameFolder.getAbsolutePath()   
                            + java.nio.file.FileSystems.getDefault().getSeparator() + edltFiles[iFile].getName());
                    // eDLT files go to the project name folder, not the backup folder, and replace
                    // any file of the same name.
                    java.nio.file.Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    assetFiles.add(edltFiles[iFile]);
                }
            } else {
                // listFiles returns null only when the folder cannot be listed; an empty match
                // gives an empty array and no error.
                throw new com.brinono.cgate.transform.TransformException("File not found");
            }

        } catch (java.io.IOException ex) {
            logStatus(ex.toString());
            throw new com.brinono.cgate.transform.TransformException("Unexpected exeception while creating the backup of the project XML, xml.old or eDLT assets file: " + project);
        } 

        logStatus("Created the backup of the project XML file: " + currentProject);

        return assetFiles;

    }

    /**
     * Converts a project from XML to SQL.
     *
     * @param project The name of the project
     * @throws TransformException if the conversion fails
     */
    private void convertXmlToSql(java.lang.String project) throws com.brinono.cgate.transform.TransformException {
               
        try {

            logStatus("Converting a project from XML to SQL: " + currentProject);
            // The project name is passed both as source and target.
            XmlToSqlConverter.convert(project, project);
            logStatus("Converted a project from XML to SQL: " + currentProject);

        } catch (com.brinono.cgate.transform.TransformException ex) {
            throw new com.brinono.cgate.transform.TransformException(ex.toString());
        }

    }

    /**
     * Checks that the converted project SQL file can be opened.
     *
     * @param project The name of the project
     * @throws TransformException if the project SQL file is invalid
     */
    private void validateSqlFile (java.lang.String project) throws com.brinono.cgate.transform.TransformException {
        try {

            try {

                // Opening the converted project is the validity test; any failure becomes a
                // TransformException so the asset files are kept.
                XmlToSqlConverter.openProject(project);

            } catch (java.io.FileNotFoundException e) {
                logStatus(e.toString());
                throw new com.brinono.cgate.transform.TransformException("Invalid project SQL file: " + project);
            } catch (java.lang.SecurityException e) {
                logStatus(e.toString());
                throw new com.brinono.cgate.transform.TransformException("Invalid project SQL file: " + project);
            } catch (com.brinono.cgate.project.ProjectException e) {
                logStatus(e.toString());
                throw new com.brinono.cgate.transform.TransformException("Invalid project SQL file: " + project);
            } catch (java.io.IOException e) {
                logStatus(e.toString());
                throw new com.brinono.cgate.transform.TransformException("Invalid project SQL file: " + project);
            } 

            logStatus("Valid project SQL file: " + project);

        } catch (com.brinono.cgate.transform.TransformException ex) {
            throw new com.brinono.cgate.transform.TransformException(ex.toString());
        }

    }

    /**
    * This method to remove the assets file
    *
    * @param assetFiles the list of assets file
    */
    private void removeAssetFiles (java.util.ArrayList<File> assetFiles) {

        // A failed delete is logged and the loop goes on, so some files may stay while others are
        // removed.
        for (File assetFile : assetFiles) {
            logStatus("Removing a project assets file: " + assetFile.getName());

            try {
                // Delete the file on the above path name
                java.nio.file.Files.delete(java.nio.file.FileSystems.getDefault().getPath(assetFile.getAbsolutePath()));
            } catch (java.io.IOException ex) {
                // log and go on with the next file
                logStatus("Unable to delete a project assets file: " + assetFile.getAbsolutePath());
            }
        }
    }
          
    /**
       * Publishes an info event of the transform job.
       * @param message the message to publish
    */
    private void logInfo(java.lang.String message) {
        SysEvent.log(5, 999, signature, message);
    }

    /**
      * Publish the messages during the transform job execution.
      * @param message message to be published
    */
    private void logStatus(java.lang.String message) {
        SysEvent.log(SysEvent.statusLevel, SysEvent.statusCode, signature, message);
    }

    /**
    * Returns the project currently being converted, or an empty string.
    */
    public final java.lang.String getCurrentProject() {
        
        // Null only before the job starts; later an empty string means no project is being
        // converted.
        if (currentProject == null)
            return "";

        return currentProject;
    }
}
