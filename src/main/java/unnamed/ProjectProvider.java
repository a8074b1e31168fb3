/*
 * Declares the operations a project store offers. These are naming its kind and location,
 * creating, opening and saving Project objects, and listing names. They also cover copying,
 * renaming, deleting, archiving and restoring projects by name, with an action log passed in.
 * Failures surface as ProjectException. Rename and delete also return a boolean result.
 */
package unnamed;

import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;

import java.util.ArrayList;

/**
 * A store that creates, loads, saves and manages projects.
 */
public interface ProjectProvider
{
    String getType();

    String getLocation();

    Project createProject(String name) throws ProjectException;

    void openProject(Project project) throws ProjectException;

    void saveProject(Project project) throws ProjectException;

    ArrayList<String> listProjectNames() throws ProjectException;

    void copyProject(String oldName, String newName, ActionLog log) throws ProjectException;

    boolean renameProject(String oldName, String newName, ActionLog log) throws ProjectException;

    boolean deleteProject(String name, ActionLog log) throws ProjectException;

    void archiveProject(String name, String archiveName, ActionLog log) throws ProjectException;

    void restoreProject(String name, String archiveName, ActionLog log) throws ProjectException;

    boolean isValidName(String name);
}
