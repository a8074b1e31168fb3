package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.project.ProjectNameInvalidException;
import com.brinono.cgate.project.ProjectNotLoadedException;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.SysEvent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/** A class that maintains a list of the currently loaded projects and
 *  provides other information for application use.
 */
public final class ProjectManager extends BaseObject implements Runnable {

    /** A string containing the name of the system project.
     */
    private static String defaultProjectName = "system";

    /** The table of known projects.
     */
    private static Hashtable<String, Project> projects = new Hashtable<String, Project>();

    /** The currently active project.
     */
    private static Project activeProject;

    /** The value gleaned from configuration to represent the default
     *  project.
     */
    private static String defaultProject = null;

    /** Any projects to load at startup.
     */
    private static String startProjects = null;

    /** The access context for project startup.
     */
    private static AccessContext startAccessContext = null;

    /** The object that tracks which access contexts hold each project.
     */
    public static ProjectAccessControl projectAccess = new ProjectAccessControl();

    /** The interval in seconds between event notifications about network status.
     */
    static int networkStateInterval = 0;

    /** The setting for the network state reporting interval.
     */
    IntegerSetting stateIntervalSetting = new IntegerSetting("NetStateInterval", "The interval between network status being output as an event",
            2, 3, new NetStateIntervalAttribute(this), 0, 0, Integer.MAX_VALUE);

    /** Counted down once the startup projects have been loaded (or have failed to load).
     */
    private static final CountDownLatch startupLoaded = new CountDownLatch(1);

    /** Waits until the startup projects have been loaded, so that their networks exist.
     */
    public static void awaitStartupProjects() throws InterruptedException {
        startupLoaded.await();
    }

    /** Constructs a ProjectManager
     */
    public ProjectManager() {

        attributes.add(stateIntervalSetting);
        ComponentRegistry.register("projects", this);
        signature.setName("projects", null, false);
    }

    /** The entrypoint for the thread that reads the project settings,
     *  loads the startup projects and then periodically reports the
     *  network states.
     */
    @Override
    public final void run() {
        // Names are upper-cased here because the projects table is keyed by upper-case names, so
        // configured names match lookups in any case.
        defaultProject = GlobalConfig.get("project.default", "system").toUpperCase(Locale.ENGLISH);
        startProjects = GlobalConfig.get("project.start", "").toUpperCase(Locale.ENGLISH);
        try {
            // A value that does not parse falls back to 0, which turns off the periodic network
            // state reports in the loop below.
            networkStateInterval = Integer.parseInt(GlobalConfig.get("network.state-interval", "0"));
        } catch (NumberFormatException nfe) {
            networkStateInterval = 0;
        }
        // Startup projects are loaded once, before the reporting loop, on this thread.
        try {
            loadStartupProjects();
        } finally {
            startupLoaded.countDown();
        }
        long nextReportTime = 0;
        long currentTime = 0;
        // This loop never ends; it polls every 500 ms, so a report can fire up to about half a
        // second after it is due.
        while (true) {
            if (networkStateInterval > 0) {
                currentTime = System.currentTimeMillis();
                // nextReportTime starts at 0, so the first pass with a positive interval reports
                // at once.
                if (currentTime >= nextReportTime) {
                    refreshNetworkStates();
                    // The long literal keeps the product in long range, so a large interval does
                    // not wrap int before it is added to the clock.
                    nextReportTime = currentTime + (networkStateInterval * 1000L);
                }
            }
            try {
                // An interrupt is swallowed, so this thread keeps running after one.
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                // nothing
            }
        }
    }

    /** Reports the state of all the known networks.
     */
    private static void refreshNetworkStates() {
        // getNetworks builds a new list, so reportState cannot disturb the iteration even if the
        // projects table changes.
        for (Iterator i = getNetworks().iterator(); i.hasNext();) {
            CBusBaseNetwork cni = (CBusBaseNetwork) i.next();
            if (cni != null)
                cni.logState();
        }
    }

    /** Reload all the project settings.
     */
    private static void reloadSettings() {
        // This repeats the reads in run(), including the fallback of a bad interval to 0.
        defaultProject = GlobalConfig.get("project.default", "system").toUpperCase(Locale.ENGLISH);
        startProjects = GlobalConfig.get("project.start", "").toUpperCase(Locale.ENGLISH);
        try {
            networkStateInterval = Integer.parseInt(GlobalConfig.get("network.state-interval", "0"));
        } catch (NumberFormatException nfe) {
            networkStateInterval = 0;
        }
    }

    /** Loads and starts the projects declared at startup.
     */
    private void loadStartupProjects() {
        if (startProjects == null)
            return;

        // The startup access context is built on first use and reused for every startup project.
        if (startAccessContext == null)
            startAccessContext = new AccessContext(4);
        // Tokens are split on whitespace, so "A B" loads two projects; an empty setting loads
        // none.
        for (StringTokenizer st = new StringTokenizer(startProjects); st.hasMoreTokens();) {
            String projectName = st.nextToken();
            String projectNameFixed = projectName.toUpperCase();
            try {
                loadProject(projectNameFixed, startAccessContext, true, false);
            } catch (ProjectException pe) {
                if (projectNameFixed.equals("SYSTEM"))
                    try {
                        Project p = ProjectStore.getInstance().provider.createProject(projectNameFixed);
                        projects.put("system".toUpperCase(), p);
                    } catch (ProjectException innerExc) {
                        ;
                    }
                SysEvent.log(4, 861, signature, "Unable to load project: " + projectNameFixed + " (" + pe.getMessage() + ")");
            }
            // The start is attempted even when the load failed; a project that is not in the table
            // then logs code 862 as well.
            try {
                startProject(projectNameFixed);
            } catch (ProjectException pe) {
                SysEvent.log(4, 862, signature, "Unable to start project: " + projectNameFixed + " (" + pe.getMessage() + ")");
            }

        }

    }

    /** Loads and then starts a project for an access context.
     * @param projectName the name of the project
     * @param accessContext the access context of the caller
     */
    private void openProject(String projectName, AccessContext accessContext) {
        // The same load-then-start sequence as loadStartupProjects, for a single name and the
        // caller's context.
        String projectNameFixed = projectName.toUpperCase();
        try {
            loadProject(projectNameFixed, accessContext, true, false);
        } catch (ProjectException pe) {
            if (projectNameFixed.equals("SYSTEM"))
                try {
                    Project p = ProjectStore.getInstance().provider.createProject(projectNameFixed);
                    projects.put("system".toUpperCase(), p);
                } catch (ProjectException innerExc) {
                    ;
                }
            SysEvent.log(4, 861, signature, "Unable to load project: " + projectNameFixed + " (" + pe.getMessage() + ")");
        }
        try {
            startProject(projectNameFixed);
        } catch (ProjectException pe) {
            SysEvent.log(4, 862, signature, "Unable to start project: " + projectNameFixed + " (" + pe.getMessage() + ")");
        }
    }

    /** Starts a project by name.
     *  @param name the name of the project to start
     *  @throws ProjectNameInvalidException if the name is invalid
     *  @throws ProjectNotLoadedException if the project is not loaded
     */
    public static void startProject(String name) throws ProjectNameInvalidException, ProjectNotLoadedException {
        // Upper-casing matches the table keys; a null name throws NullPointerException here.
        name = name.toUpperCase();
        Project p = getProject(name);
        // getProject throws rather than returning null, so this check is not normally reached.
        if (p == null)
            throw new ProjectNameInvalidException("Project not found");
        p.start();
    }

    /** Stops a project by name.
     *  @param name the name of the project to stop
     *  @throws ProjectNameInvalidException if the name is invalid
     *  @throws ProjectNotLoadedException if the project is not loaded
     */
    public static void stopProject(String name) throws ProjectNameInvalidException, ProjectNotLoadedException {
        name = name.toUpperCase();
        Project p = getProject(name);
        if (p == null)
            throw new ProjectNameInvalidException("Project not found");
        p.stop();
    }

    /** Loads a named project.
     *  @param name the case insensitive name of the project to load
     *  @param accessContext the description of the caller
     *  @param shouldOverride load again even if the project is in use
     *  @param shouldAbort throw if the project is in use and not
     *  overridden
     *  @throws ProjectException if the passed Project cannot be
     *  created or loaded
     */
    public static void loadProject(String name, AccessContext accessContext,
            boolean shouldOverride, boolean shouldAbort) throws ProjectException {
        String projectName = name.toUpperCase();
        Project project = null;
        try {
            // Any lookup failure other than an invalid name, such as not loaded, leaves project
            // null and lets a new one be created.
            project = getProject(projectName);
        } catch (ProjectNameInvalidException pnine) {
            throw new ProjectException("Invalid project name");
        } catch (ProjectException pe) {
            // just gobble it
        }
        // An in-use project that is not overridden only gains a grant for the caller and is not
        // loaded again.
        if (project != null &&
                projectAccess.isInUse(project, null) && !shouldOverride) {
            projectAccess.grant(accessContext, project);
            // The grant is made before the abort, so the caller holds access even when this
            // throws.
            if (shouldAbort)
                throw new ProjectException("Project already loaded.");
            return;
        }
        ProjectProvider provider = ProjectStore.getInstance().provider;
        if (project == null)
            project = provider.createProject(projectName);
        if (project == null)
            throw new ProjectException("Unable to create project");
        // An existing project is loaded again in place; it is put in the table only if its name is
        // absent, so the current entry stays.
        provider.openProject(project);
        if (!projects.containsKey(projectName.toUpperCase()))
            projects.put(projectName.toUpperCase(), project);
        // The caller is granted access after every successful load, so several contexts can hold
        // one project.
        projectAccess.grant(accessContext, project);
    }

    /** Removes a project permanently from the system.
     *  @param name the case insensitive name of the project to remove
     *  @throws ProjectException a project exception
     */
    public static void removeProject(String name) throws ProjectException {
        String nameUp = name.toUpperCase();
        Project p = getProject(nameUp);
        if (p == null)
            throw new ProjectNameInvalidException("Project not found");
        closeProject(p);
        ProjectProvider provider = ProjectStore.getInstance().provider;
        provider.deleteProject(p.name, null);
    }

    /** Closes and unloads the named Project.
     *  @param name the case insensitive name of the project to unload
     *  @throws ProjectException a project exception
     */
    public static void closeProjectByName(String name) throws ProjectException {
        // getProject throws when the name is unknown, so releaseProject never sees null from this
        // path.
        releaseProject(getProject(name.toUpperCase()), null, true, false);
    }

    /** Closes the named project for the given access context.
     * @param name the name of the project
     * @param context the access context of the caller
     * @param shouldShutdown shut the project down even if it is in use
     * @param shouldAbort throw if the project is in use and not shut down
     * @throws ProjectException if the shutdown or release fails
     */
    public static void closeProjectInContext(String name, AccessContext context,
            boolean shouldShutdown, boolean shouldAbort)
            throws ProjectException {
        releaseProject(getProject(name.toUpperCase()), context, shouldShutdown, shouldAbort);
    }

    /** Closes the given project. The shutdown is performed and the
     *  Project removed from the ProjectManager.
     * @param project the Project to close
     * @throws ProjectException if the Project is null or shutdown
     * cannot be completed
     */
    public static void closeProject(Project project) throws ProjectException {
        releaseProject(project, null, true, false);
    }

    /** Releases a Project from the ProjectManager.
     * @param p the Project to release
     * @param accessContext the context of the requester
     * @param shouldShutdown shut the project down even if it is in use
     * @param shouldAbort throw if the project is in use and not shut down
     * @throws ProjectException if the project is null or shutdown fails
     */
    private static void releaseProject(Project p, AccessContext accessContext,
            boolean shouldShutdown, boolean shouldAbort)
            throws ProjectException {
        if (p == null)
            throw new ProjectException("No project");

        // A project in use by another context and not forced only drops the caller's hold; it
        // stays loaded.
        if (p == null || (projectAccess.isInUse(p, accessContext) && !shouldShutdown)) {
            projectAccess.release(accessContext, p);
            if (shouldAbort)
                throw new ProjectException("Project is in use by another session.");
            return;
        }

        // Shutdown runs first; if it throws, the project stays in the table and registry.
        p.shutdown();
        // The key is upper-cased because the table is keyed by upper-case names.
        projects.remove(p.name.toUpperCase(Locale.ENGLISH));
        ComponentRegistry.unregister(p);

        // The release comes after removal, so access tracking is cleared only once the project is
        // gone.
        projectAccess.release(accessContext, p);
    }    

    /** Deletes the named project from the system.
     *  @param name the case insensitive name of the project to delete
     *  @throws ProjectException if the project cannot be found, closed
     *  or destroyed
     */
    private static void deleteProject(String name) throws ProjectException {
        try {
            // A stop failure is ignored, so deleting a project that is not running still
            // continues.
            stopProject(name);
        } catch (ProjectException pe) {
            // the project may not be running
        }
        name = name.toUpperCase();
        Project p = getProject(name);
        if (p != null && p.getConfigSource() != null) {
            ConfigSource source = p.getConfigSource();
            for (Iterator i = source.networks.iterator(); i.hasNext();) {
                CBusBaseNetwork cni = (CBusBaseNetwork) i.next();
                if (cni != null) {
                    // Each network leaves both the id map and the list, so neither one keeps a
                    // stale entry.
                    source.networksByName.remove(cni.name);
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // networks are dropped.
                    i.remove();
                    SysEvent.log(5, 743, cni.signature,
                            "Network deleted");
                    source.notifyNetworkChanged(cni);
                }
            }
        }
        // The project must be closed and out of the table before the provider destroys its
        // storage.
        closeProjectByName(name);
        ProjectProvider provider = ProjectStore.getInstance().provider;
        provider.deleteProject(name, null);
    }

    /** Gets a project by name.
     *  @param projectName the name of the project to get
     *  @return the project related to the passed String
     *  @throws ProjectNameInvalidException if the name is missing or
     *    could not be resolved to a proper name
     *  @throws ProjectNotLoadedException if no project of that name
     *    is loaded
     */
    public static Project getProject(String projectName)
            throws ProjectNameInvalidException, ProjectNotLoadedException {
        if (projectName == null || projectName.isEmpty())
            throw new ProjectNameInvalidException("No project specified");
        // The name is normalised and checked; null means it cannot be a project name.
        String name = ProjectNameValidator.validateName(projectName);
        if (name == null)
            throw new ProjectNameInvalidException("Invalid project name");
        Project p = projects.get(name);
        if (p == null)
            throw new ProjectNotLoadedException("Project not found");
        return p;
    }

    /** Gets the list of project names from the system.
     *  @return an ArrayList instance containing the project names
     */
    private static ArrayList<String> loadProjectNames() {
        try {
            ProjectProvider provider = ProjectStore.getInstance().provider;
            return (provider.listProjectNames());
        } catch (ProjectException pe) {
            return new ArrayList<String>();
        }
    }

    /** Gets the default project name.
     * @return the default project name
     */
    public static String getDefaultProjectName() {
        return defaultProject;
    }

    /** Gets the sorted names of the loaded projects.
     *  @return the project names as String[]
     */
    public static String[] getLoadedProjectNames() {
        // The TreeSet gives a sorted copy, so later changes to the table do not affect the result.
        TreeSet<String> projectSet = new TreeSet<String>(projects.keySet());
        Object[] nameList = projectSet.toArray();
        String[] result = new String[nameList.length];
        for (int i = 0; i < nameList.length; i++)
            result[i] = (String) nameList[i];
        return result;
    }

    /** Gets an array of currently known projects. The result is sorted
     *  by Project name.
     *  @return an array of all the currently loaded projects
     */
    public static ProjectInfo[] getProjectInfos() {
        Vector<ProjectInfo> v = new Vector<ProjectInfo>();
        TreeSet<String> projectSet = new TreeSet<String>(projects.keySet());
        Object[] nameList = projectSet.toArray();
        for (int i = 0; i < nameList.length; i++) {
            // A project closed since the snapshot is skipped, so the result can be shorter than
            // the name list.
            Project p = projects.get(((String) nameList[i]).toUpperCase());
            if (p != null)
                v.add(new ProjectInfo(p.name, Project.STATE_NAMES[p.state]));
        }
        ProjectInfo[] result = new ProjectInfo[v.size()];
        for (int i = 0; i < v.size(); i++)
            result[i] = v.get(i);
        return result;
    }

    /** Counts the total number of units in all the loaded Project
     *  instances.
     * @return the total unit count
     */
    private static int countUnits() {
        int result = 0;
        // Hashtable enumerations do not fail fast, but the total may mix states if projects change
        // during the count.
        for (Enumeration e = projects.elements(); e.hasMoreElements();) {
            Project p = (Project) e.nextElement();
            result += p.getUnitCount();
        }
        return result;
    }

    /** Adds a basic project to the system.
     *  @param name the case insensitive name of the project to create
     *  @throws ProjectException if the Project cannot be made or
     *  already exists
     */
    public synchronized static void addProject(String name) throws ProjectException {
        registerProject(name.toUpperCase());
    }

    /** Creates a temporary project from a passed base name. A
     *  sequential suffix from 1 to 999 will be added until the create
     *  operation succeeds. A successful outcome results in a Project
     *  back for use.
     *  @param baseName the base name that will have the sequence
     *   numeral added to make it unique
     *  @return a Project that is unique within the system
     *  @throws ProjectNameInvalidException if the base name cannot be
     *  used to make a valid project name
     *  @throws ProjectNotLoadedException if no free name is found or
     *  the created Project cannot be found
     */
    public synchronized static Project createTemporaryProject(String baseName)
            throws ProjectNameInvalidException, ProjectNotLoadedException {
        // Suffixes run 1 to 999; a name already taken raises ProjectException and the next number
        // is tried.
        int tries = 1;
        Project temporary = null;
        while (temporary == null) {
            if (tries > 999)
                throw new ProjectNotLoadedException("Unable to create temporary project");
            // For example, base "tmp" tries "TMP1", then "TMP2", and so on.
            String tempName = baseName.toUpperCase() + tries;
            // A name that fails validation throws at once rather than trying further suffixes.
            tempName = ProjectNameValidator.validateName(tempName);
            if (tempName == null)
                throw new ProjectNameInvalidException("Bad project name");
            try {
                registerProject(tempName);
            } catch (ProjectException pe) {
                tries++;
                continue;
            }
            temporary = projects.get(tempName.toUpperCase());
            if (temporary == null)
                throw new ProjectNotLoadedException("Project not found");
        }
        return temporary;
    }

    /** Creates a Project under the given name and adds it to the list.
     * @param name the name of the project
     * @throws ProjectException if a project of that name already exists
     */
    private synchronized static void registerProject(String name) throws ProjectException {
        // The check and put run under the class lock that addProject and createTemporaryProject
        // also hold.
        Project existing = projects.get(name);
        if (existing != null)
            throw new ProjectException("Project already exists");
        ProjectProvider provider = ProjectStore.getInstance().provider;
        Project project =
                provider.createProject(name);
        // A null result from the provider is silently ignored, and nothing is added.
        if (project != null) {
            // If another writer put the name first, that entry is restored and this call reports a
            // duplicate.
            Project old = projects.put(name, project);
            if (old != null) {
                projects.put(name, old);
                throw new ProjectException("Project already exists");
            }
            // The project is initialised only after it is in the table.
            project.initialise();
        }
    }

    /**
     * Get a list of networks for all projects.
     *
     * @return List of CBusBaseNetwork
     */
    public static List<CBusBaseNetwork> getNetworks() {
        ArrayList<CBusBaseNetwork> networks = new ArrayList<CBusBaseNetwork>();
        for (Enumeration e = projects.elements(); e.hasMoreElements();) {
            Project p = (Project) e.nextElement();
            networks.addAll(p.getNetworks());
        }
        return networks;
    }

    /** Gets the network state interval.
     * @return an int of the interval setting
     */
    private static int getNetworkStateInterval() {
        return networkStateInterval;
    }

    /** Sets the network state interval.
     * @param interval the number of seconds to elapse between
     * network state reports
     */
    private static void setNetworkStateInterval(int interval) {
        networkStateInterval = interval;
    }

    /** Applies the clock fix to all known networks, ignoring network
     *  errors.
     * @param response the command response
     */
    public static void applyToNetworks(Response response) {
        List<CBusBaseNetwork> networks = getNetworks();
        if (networks.size() > 0) {
            for (CBusBaseNetwork network : networks) {
                try {
                    // The network exception is dropped so one failing network does not stop the
                    // rest.
                    network.handleSyncCommand((ClockFixListener) null, 1);
                } catch (CBusNetworkException ex) {
                    // silence
                }
            }
        }
    }

}// class ProjectManager
