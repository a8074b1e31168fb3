/*
 * CGateManager builds the server's top-level state and starts its services. The constructor
 * creates a set of named configuration properties, each with a getter object that is handed this
 * manager, and registers the manager as component "cgate". startServices then brings the process
 * up in a fixed order: global initialisation, event output, startup work, the console, the startup
 * log message and command registration. It then starts the background service threads in the
 * supplied thread group and loads the optional cgroups and scenes. Most steps are switched by
 * GlobalConfig strings compared case-insensitively with "yes". getDebugStrings joins serial-port,
 * task-manager and per-thread stack dumps for diagnostics.
 */
package com.brinono.cgate;

import com.brinono.cgate.config.ConfigException;
import com.brinono.cgate.debug.DebugStrings;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.SysEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import org.clapper.util.io.IOExceptionExt;
import org.clapper.util.io.RollingFileWriter;

import unnamed.ComponentRegistry;
import unnamed.BaseObject;
import unnamed.ConfigChangeServer;
import unnamed.EventLogSetup;
import unnamed.FileEventSink;
import unnamed.EventFilePrinter;
import unnamed.EventServer;
import unnamed.EventWriter;
import unnamed.EventSocketClient;
import unnamed.ConfigRegistry;
import unnamed.SceneManager;
import unnamed.SceneLoader;
import unnamed.Startup;
import unnamed.ConfigProperty;
import unnamed.Initializer;
import unnamed.HeartbeatJob;
import unnamed.LoadChangeServer;
import unnamed.VmModule;
import unnamed.BooleanConfigProperty;
import unnamed.IntegerSetting;
import unnamed.ProjectXmlToSqlJob;
import unnamed.FileUtil;
import unnamed.TagDatabaseService;
import unnamed.AppInfo;
import unnamed.CGroupSet;
import unnamed.VersionGetter;
import unnamed.ConfigSource;
import unnamed.LogFreeSpaceGetter;
import unnamed.ProjectFreeSpaceGetter;
import unnamed.IpAddressGetter;
import unnamed.PrereleaseFlagGetter;
import unnamed.ServerModeFlagGetter;
import unnamed.GlobalConfig;
import unnamed.ThreadCountGetter;
import unnamed.DatabaseVersionGetter;
import unnamed.KCountGetter;
import unnamed.MemoryFreeGetter;
import unnamed.SerialPortRegistry;
import unnamed.MemoryUsedGetter;
import unnamed.ParsedUnitSpec;
import unnamed.MemoryTotalGetter;
import unnamed.TaskManager;
import unnamed.MemoryMaximumGetter;
import unnamed.WriteUnitParamsCommand;
import unnamed.TerminateRampCommand;
import unnamed.TestResponseCommand;
import unnamed.NetworkDumpCommand;
import unnamed.NetworkXmlCommand;
import unnamed.NetworkXmlStatusCommand;
import unnamed.NetworkValueCommand;
import unnamed.DoCommand;
import unnamed.GetStateCommand;
import unnamed.GetStatusCommand;
import unnamed.IdCommand;
import unnamed.NewCommand;
import unnamed.OffCommand;
import unnamed.OnCommand;
import unnamed.RampCommand;
import unnamed.RecallCommand;
import unnamed.SaveToNvmCommand;
import unnamed.SceneCommand;
import unnamed.SendCommand;
import unnamed.SetCommand;
import unnamed.GetCommand;
import unnamed.ComputerNameGetter;
import unnamed.ConfigItem;
import unnamed.CommandSession;
import unnamed.ConsoleRegistry;
import unnamed.CommandRegistry;
import unnamed.JavaArgumentsGetter;
import unnamed.ProjectManager;
import unnamed.Debuggable;
import unnamed.DebugCommand;
import unnamed.DaliCommand;
import unnamed.NetOpenCommand;
import unnamed.NetCloseCommand;
import unnamed.LockCommand;
import unnamed.UnlockCommand;
import unnamed.GetKfiCommand;
import unnamed.SetOptionCommand;
import com.brinono.cgate.cbus.app.enablecontrol.CBusEnableControlApplication;
import com.brinono.cgate.cbus.app.temperature.CBusTemperatureBroadcastApplication;
import com.brinono.cgate.cbus.app.triggercontrol.CBusTriggerControlApplication;

// CGateManager - This is the top level manager of the whole of the C*gate
//                Java server process.

public class CGateManager extends BaseObject implements Debuggable
{
    private ConfigSource configSource;

    // Top level managers

    CGroupSet    cgroups;

    /**
     * Stays null unless "use-scenes" is "yes" and the startup projects finished loading; its
     * threads vector collects one SceneManager thread per scene subdirectory.
     */
    SceneLoader  scenes;

    /**
     * Created only when event-mode is anything but "socket", so at most one of eventServer and
     * eventSocket is set.
     */
    private EventServer       eventServer;

    private Thread            eventServerThread;

    /**
     * Set only in "socket" event mode, where this process connects out as a client instead of
     * listening.
     */
    private EventSocketClient eventSocket;

    /**
     * Read from "event-mode" with default "server"; only a case-insensitive "socket" picks the
     * client path, any other text picks the server.
     */
    private String            eventMode;

    /**
     * Null unless heartbeatTime is positive.
     */
    private HeartbeatJob      heartbeat;

    /**
     * Parsed from "heartbeat-time"; a missing, zero, negative or unparsable value leaves the
     * heartbeat off.
     */
    private int               heartbeatTime;

    /**
     * Both load-change fields stay null unless "use-load-change-port" is "yes".
     */
    private LoadChangeServer  loadChangeServer;

    private Thread            loadChangeThread;

    /**
     * Both config-change fields stay null unless "use-config-change-port" is "yes".
     */
    private ConfigChangeServer configChangeServer;

    private Thread            configChangeThread;

    /**
     * Null when "use-tags" is anything other than "yes"; otherwise runs on tagThread.
     */
    TagDatabaseService        tagManager;

    Thread                    tagThread;

    /**
     * Replaced each time startXmlToSqlJob starts a new run; the thread field is what that method
     * checks to avoid running two jobs at once.
     */
    private ProjectXmlToSqlJob xmlToSqlJob;

    private Thread            xmlToSqlThread;

    /**
     * Assigned at the top of startServices; the service threads created with it only join this
     * group because it is set before they are built.
     */
    ThreadGroup               threadGroup;

    /**
     * Always started by startServices; loadScenes waits on its startup projects before building
     * scenes.
     */
    ProjectManager            projectController;

    Thread                    projectThread;

    /**
     * The command session bound to standard input and output, built by configureConsole.
     */
    CommandSession            console      = null;

    /**
     * Captured once in the constructor; the memory getters below read from it.
     */
    public Runtime            runtime;

    /**
     * Read and written only through isEnabled and setEnabled; nothing here starts or stops
     * services from it.
     */
    public Boolean            enabled      = false;

    public boolean            ronlyMode;

    /**
     * Its attributes are written as the "dump vm:" lines in dumpConfiguration.
     */
    private VmModule          vmProperties = new VmModule();

    /**
     * Field initialisers, including version, run before this body, so version already exists when
     * it is added first to attributes.
     */
    public CGateManager ()
    {
        // Register Attributes
        this.attributes.add(this.version);

        // Each property gets a getter object constructed with this manager, so the getter can call
        // back into it; the last argument is that property's default value.
        this.databaseVersion = new ConfigProperty("DatabaseVersion", "Tag Database Version Number", 2, 8,
                new DatabaseVersionGetter(this), "unknown");
        this.attributes.add(this.databaseVersion);

        // Unlike the others this one passes 7 as its third argument and "?" as its default.
        this.kCount = new ConfigProperty("KCount", "KCount", 7, 8, new KCountGetter(this), "?");
        this.attributes.add(this.kCount);

        this.memoryFree = new ConfigProperty("MemoryFree", "Free memory in bytes", 2, 8, new MemoryFreeGetter(this),
                "unknown");
        this.attributes.add(this.memoryFree);

        this.memoryUsed = new ConfigProperty("MemoryUsed", "Used memory in bytes", 2, 8,
                new MemoryUsedGetter(this), "unknown");
        this.attributes.add(this.memoryUsed);

        this.memoryTotal = new ConfigProperty("MemoryTotal", "Available memory in bytes", 2, 8,
                new MemoryTotalGetter(this), "unknown");
        this.attributes.add(this.memoryTotal);

        this.memoryMaximum = new ConfigProperty("MemoryMaximum", "Limit of available memory in bytes", 2, 8,
                new MemoryMaximumGetter(this), "unknown");
        this.attributes.add(this.memoryMaximum);

        this.computerName = new ConfigProperty("ComputerName", "Name of the Computer", 2, 8,
                new ComputerNameGetter(this), "unknown");
        this.attributes.add(this.computerName);

        this.javaArguments = new ConfigProperty("JavaArguments", "Command line arguments passed to the Java VM", 2,
                8, new JavaArgumentsGetter(this), "unknown");
        this.attributes.add(this.javaArguments);

        this.logFreeSpace = new ConfigProperty("LogFreeSpace", "Free space in the log directory", 2, 8,
                new LogFreeSpaceGetter(this), "unknown");
        this.attributes.add(this.logFreeSpace);

        this.projectFreeSpace = new ConfigProperty("ProjectFreeSpace", "Free space in the project directory", 2, 8,
                new ProjectFreeSpaceGetter(this), "unknown");
        this.attributes.add(this.projectFreeSpace);

        this.ipAddress = new ConfigProperty("IPAddress", "IP address of the C-Gate server", 2, 8,
                new IpAddressGetter(this), "unknown");
        this.attributes.add(this.ipAddress);

        // The two flag properties default to false rather than "unknown".
        this.isPrerelease = new BooleanConfigProperty("IsPrerelease", "The prerelease compile flag is set", 2, 8,
                new PrereleaseFlagGetter(this), false);
        this.attributes.add(this.isPrerelease);

        this.serverMode = new BooleanConfigProperty("ServerMode", "The ServerMode compile flag is set", 2, 8,
                new ServerModeFlagGetter(this), false);
        this.attributes.add(this.serverMode);

        // An integer setting, defaulting to 0, backed by a getter that is handed this manager.
        this.threads = new IntegerSetting("Threads", "Number of active threads in this application", 2, 8,
                new ThreadCountGetter(this), 0);
        this.attributes.add(this.threads);

        // Registers this instance under the name "cgate" in the shared component registry.
        ComponentRegistry.register("cgate", this);
        // The signature named here is the source given to the SysEvent.log calls in
        // startMessageLogging.
        this.signature.setName("cgate", null, false);
        // Must be set before any memory getter is used, since getFreeMemory and the others
        // dereference it.
        this.runtime = Runtime.getRuntime();
    }


    // Instantiate each of the protocol and service objects.

    public final void startServices(ThreadGroup group) {
        // Global initialisation runs before anything else, including the event output that later
        // steps log through.
        Initializer.initialize();

        // Must come before startEventOutput, which creates the event server thread in this group.
        this.threadGroup = group;

        // Event output is set up before Startup.run and the logging steps, so their events already
        // have a file listener or event server.
        this.startEventOutput();

        Startup.run();

        // The console is registered before the startup message is logged and before commands exist
        // to be run on it.
        this.configureConsole();

        this.startMessageLogging();

        this.registerCommands();

        this.startTagManager();

        this.startXmlToSqlJob();

        this.startLoadChangeServer();

        this.startConfigChangeServer();

        // The project controller starts before loadScenes, which blocks until the startup projects
        // are loaded.
        this.startProjectController();

        this.startTaskManager();

        this.loadCGroups();

        this.loadScenes();

        // The dump runs last so every attribute and config item set up above is present; it is on
        // unless "event-file.startup-dump" is something other than "yes".
        if (GlobalConfig.get("event-file.startup-dump", "yes").equalsIgnoreCase("yes")) {
            this.dumpConfiguration();
        }
    }

    private void configureConsole() {
        // Any value other than "yes" makes the session accept no commands; the flag is passed to
        // CommandSession.
        boolean enableCommands = GlobalConfig.get("console.enable-commands", "yes").equalsIgnoreCase("yes");

        // The session reads commands from standard input and writes to standard output; "e+s0c0"
        // is passed through unchanged.
        this.console = new CommandSession(System.in, System.out, "e+s0c0", enableCommands);

        if (this.console != null) {
            // Tagged "Console", stamped with its connect time and put in the console registry with
            // the other sessions.
            this.console.tag = "Console";
            this.console.recordConnectTime();
            ConsoleRegistry.register(this.console);
        }

    }

    private void startMessageLogging() {
        // Logs event 800 at level 5 under this manager's signature with empty text.
        SysEvent.log(5, 800, this.signature, "");

        // A message left pending from earlier is logged afterwards as event 807 at level 6.
        if (SysEvent.getPendingMessage() != "") {
            SysEvent.log(6, 807, this.signature, SysEvent.getPendingMessage());
        }

    }

    /**
     * Binds each command name to a handler object in the shared registry; one instance can serve
     * several names.
     */
    private void registerCommands()
    {
        // Control commands
        CommandRegistry.register("ci",                 new NetworkValueCommand());
        CommandRegistry.register("do",                 new DoCommand());
        CommandRegistry.register("getstate",           new GetStateCommand());
        CommandRegistry.register("getstatus",          new GetStatusCommand());
        CommandRegistry.register("id",                 new IdCommand());
        CommandRegistry.register("new",                new NewCommand());
        CommandRegistry.register("off",                new OffCommand());
        CommandRegistry.register("on",                 new OnCommand());
        CommandRegistry.register("ramp",               new RampCommand());
        CommandRegistry.register("terminateramp",      new TerminateRampCommand());
        CommandRegistry.register("recall",             new RecallCommand());
        CommandRegistry.register("send",               new SendCommand());
        CommandRegistry.register("set",                new SetCommand());
        CommandRegistry.register("save_to_nvm",        new SaveToNvmCommand());
        CommandRegistry.register("lock",               new LockCommand());
        CommandRegistry.register("unlock",             new UnlockCommand());
        CommandRegistry.register("getkfi",             new GetKfiCommand());

        // Config commands
        GetCommand getConf = new GetCommand();
        // "get" and "show" share one GetCommand instance.
        CommandRegistry.register("get",          getConf);    // Alias
        CommandRegistry.register("show",         getConf);    // Alias
        CommandRegistry.register("store",        new WriteUnitParamsCommand());
        CommandRegistry.register("setoption",    new SetOptionCommand());

        // Information commands
        NetworkDumpCommand networkDump = new NetworkDumpCommand();
        // "tree" and "report" are the same NetworkDumpCommand instance.
        CommandRegistry.register("tree",         networkDump);
        CommandRegistry.register("report",       networkDump);  // Synonym
        CommandRegistry.register("scene",        new SceneCommand());
        CommandRegistry.register("test_response",new TestResponseCommand());
        CommandRegistry.register("treexml",      new NetworkXmlCommand());
        CommandRegistry.register("treexmldetail",new NetworkXmlStatusCommand());
        CommandRegistry.register("debug",        new DebugCommand());
        // These application classes and DaliCommand register their own command names.
        CBusTriggerControlApplication.registerCommands();
        CBusEnableControlApplication.registerCommands();
        CBusTemperatureBroadcastApplication.registerCommands();
        DaliCommand.register();
        // Command names may contain a space, as "net open" and "net close" do.
        CommandRegistry.register("net open",     new NetOpenCommand());
        CommandRegistry.register("net close",    new NetCloseCommand());

    }

    // ================================================================
    //  Service Thread Instantiation
    // ================================================================

    private void loadCGroups() {
        // Off by default: anything but "yes" returns and leaves cgroups null.
        if (!GlobalConfig.get("use-cgroups", "no").equalsIgnoreCase("yes")) {
            return;
        }

        this.cgroups = new CGroupSet();
        // The file name defaults to "Cgroups.txt", a relative path.
        this.cgroups.load(GlobalConfig.get("cgroups-file", "Cgroups.txt"));
    }

    private void loadScenes() {
        if (!GlobalConfig.get("use-scenes", "no").equalsIgnoreCase("yes")) {
            return;
        }

        // Scenes bind their play and record groups as they load, so the networks of the startup
        // projects must exist first.
        try {
            // If the wait is interrupted the method returns before creating the loader, so scenes
            // stays null.
            ProjectManager.awaitStartupProjects();
        } catch (InterruptedException ex) {
            return;
        }

        // Created before the directory check so its signature can label the log event below.
        this.scenes = new SceneLoader();

        // The base directory defaults to the relative path "scene".
        File scenesDir = new File(GlobalConfig.get("scene-base", "scene"));

        if (!scenesDir.isDirectory()) {
            {
                // A missing base directory logs event 967 at level 1 and no scenes are loaded.
                SysEvent.log(1, 967, this.scenes.signature, "Scene directory not found: " + scenesDir.toString());
            }

            return;
        }

        // File.list returns null when the directory cannot be read, in which case nothing is
        // loaded.
        String[] children = scenesDir.list();

        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                String filename = children[i];
                File sceneDir = new File(scenesDir, filename);

                // Only subdirectories become scenes; plain files in the base directory are
                // ignored.
                if (sceneDir.isDirectory()) {
                    final SceneManager service = new SceneManager(sceneDir);
                    // Built without a thread group, so this thread joins the calling thread's
                    // group rather than threadGroup.
                    final Thread thread = new Thread(service, "SceneManager");

                    thread.start();
                    // Kept in the loader's threads vector after it has started.
                    this.scenes.threads.addElement(thread);
                }
            }
        }

    }

    /**
     * The file-logging branch runs only when "use-event-file" is "old"; the default "yes" skips
     * it.
     */
    void startEventOutput() {
        if (GlobalConfig.get("use-event-file", "yes").equalsIgnoreCase("old")) {
            new EventLogSetup();

            String eventFileName = GlobalConfig.get("event-filename", "event.log");
            int splitSize = 0;
            int splitCount = 0;

            // Splitting is off unless "event-file.split" is "yes".
            boolean split = GlobalConfig.get("event-file.split", "no").equalsIgnoreCase("yes");
            // The rolling pattern inserts "${n}" before the extension, so "event.log" becomes base
            // name + "${n}" + ".log".
            String pattern = ParsedUnitSpec.baseName(eventFileName) + "${n}"
                    + new String(eventFileName.substring(ParsedUnitSpec.baseName(eventFileName).length(), eventFileName.length()));

            // For example split-size 1000 with split-count 0 or unparsable resets splitSize to 0;
            // an unparsable split-size is 0 and the count is never read.
            if (split) {
                try {
                    splitSize = Integer.parseInt(GlobalConfig.get("event-file.split-size", "0"));
                } catch (NumberFormatException ex) {
                    splitSize = 0;
                }

                if (splitSize != 0) {
                    try {
                        splitCount = Integer.parseInt(GlobalConfig.get("event-file.split-count", "0"));
                    } catch (NumberFormatException ex) {
                        splitCount = 0;
                    }

                    if (splitCount == 0) {
                        splitSize = 0;
                    }
                }
            }

            PrintWriter eventWriter = null;

            try {
                // Any IOExceptionExt from the rolling writer is printed to standard error and
                // eventWriter stays null.
                eventWriter = new RollingFileWriter(pattern, null, splitSize, splitCount);
            } catch (IOExceptionExt ex) {
                System.err.print("Error initialising rolling event file " + pattern + " : " + ex.getMessages( false, null ));
                System.err.flush();
            }

            // If the rolling writer failed, a plain writer is tried on the configured name itself
            // instead of the pattern.
            if (eventWriter == null) {
                try {
                    eventWriter = new PrintWriter(new FileWriter(eventFileName));
                } catch (IOException ex) {
                    // Cannot open event file.  Write to STDERR.

                    System.err.println("Error initialising event file " + eventFileName + " : " + ex.getMessage());
                    System.err.flush();
                }
            }

            // When both writers fail no file listener is added, and events still go to the socket
            // or event server set up below.
            if (eventWriter != null) {
                int bufferSize = 0;

                // The message shows the configured name even when the rolling pattern is in use.
                System.out.println("Logging to file: " + eventFileName);
                EventWriter fileSink = new FileEventSink(eventWriter, "EventFile");
                SysEvent.addListener(fileSink);

                try {
                    // Defaults to 2000 when missing or unparsable, and is applied after the
                    // listener is registered.
                    bufferSize = Integer.parseInt(GlobalConfig.get("event-file.buffer-size", "2000"));
                } catch (NumberFormatException ex) {
                    bufferSize = 2000;
                }

                fileSink.bufferSize = bufferSize;
            }

        }

        // This part runs whether or not file logging was set up.
        this.eventMode = GlobalConfig.get("event-mode", "server");

        String eventHost = GlobalConfig.get("event-host", "localhost");

        int eventPort = 0;

        try {
            // Defaults to 20024; any parse failure gives 0.
            eventPort = Integer.parseInt(GlobalConfig.get("event-port", "20024"));
        } catch (Exception ex) {
            eventPort = 0;
        }

        if (this.eventMode.equalsIgnoreCase("socket")) {
            this.eventSocket = new EventSocketClient();
            this.eventSocket.connect(eventHost, eventPort);
        } else {
            this.eventServer = new EventServer(eventPort, false);
            this.eventServerThread = new Thread(this.threadGroup, this.eventServer, "eventserver");
            this.eventServerThread.start();
        }

        // Defaults to empty, so a printer is opened only when "event-printer" names a file.
        String eventFile = GlobalConfig.get("event-printer", "");

        if (eventFile != null && eventFile.length() != 0) {
            EventFilePrinter printer = new EventFilePrinter();
            printer.open(eventFile);
        }

        try {
            // Any parse failure leaves the heartbeat off.
            this.heartbeatTime = Integer.parseInt(GlobalConfig.get("heartbeat-time", "0"));
        } catch (Exception ex) {
            this.heartbeatTime = 0;
        }

        if (this.heartbeatTime > 0) {
            this.heartbeat = new HeartbeatJob(this.heartbeatTime);
            this.heartbeat.start();
        }

    }

    /**
     * Off unless "use-load-change-port" is "yes"; an unparsable port falls back to 20025, not to 0
     * as for the event port.
     */
    void startLoadChangeServer() {
        if (GlobalConfig.get("use-load-change-port", "no").equalsIgnoreCase("yes")) {
            int port = 0;

            try {
                port = Integer.parseInt(GlobalConfig.get("load-change-port", "20025"));
            } catch (NumberFormatException ex) {
                port = 20025;
            }

            this.loadChangeServer = new LoadChangeServer(port, false);
            this.loadChangeThread = new Thread(this.threadGroup, this.loadChangeServer, "LoadChangeServer");
            this.loadChangeThread.start();
        }

    }

    /**
     * Same pattern as the load-change server, with default and fallback port 20026.
     */
    void startConfigChangeServer() {
        if (GlobalConfig.get("use-config-change-port", "no").equalsIgnoreCase("yes")) {
            int port = 0;

            try {
                port = Integer.parseInt(GlobalConfig.get("config-change-port", "20026"));
            } catch (NumberFormatException ex) {
                port = 20026;
            }

            this.configChangeServer = new ConfigChangeServer(port, false);
            this.configChangeThread = new Thread(this.threadGroup, this.configChangeServer, "ConfigChangeServer");
            this.configChangeThread.start();
        }

    }

    /**
     * On by default; only a value other than "yes" for "use-tags" skips it.
     */
    private void startTagManager()
    {
        // Start up the Tag Manager

        if( GlobalConfig.get("use-tags", "yes").equalsIgnoreCase("yes") )
        {
            this.tagManager = new TagDatabaseService();
            this.tagThread  = new Thread(this.threadGroup, this.tagManager, "TagManager");
            this.tagThread.start();
        }
    }

    public final void startXmlToSqlJob()
    {
        // Public and callable again after startup; the job is on unless the setting is something
        // other than "yes".
        if( GlobalConfig.get("enable-xml-to-sql-background-job", "yes").equalsIgnoreCase("yes") )
        {
            // The first call finds no thread and starts one; a later call while it is alive does
            // nothing; after it ends, a new job and thread replace both fields.
            if( this.xmlToSqlThread == null || this.xmlToSqlThread.isAlive() == false )
            {
               this.xmlToSqlJob    = new ProjectXmlToSqlJob();
               this.xmlToSqlThread = new Thread(this.threadGroup, this.xmlToSqlJob, "XmlToSqlTransformJob");
               this.xmlToSqlThread.start();
            }
        }
    }

    private void startProjectController()
    {
        // Started on every startServices call with no config switch.
        this.projectController = new ProjectManager();
        this.projectThread     = new Thread(this.threadGroup, this.projectController, "ProjectController");
        this.projectThread.start();
    }

    /**
     * Start up the task manager.
     */
    private void startTaskManager()
    {
        // Given the service thread group.
        TaskManager.start( this.threadGroup );
    }

    /**
     * Logs three groups of lines, each as event 300 at level 5 with no signature: this manager's
     * attributes, the VM attributes, then config items.
     */
    void dumpConfiguration() {
        String dump = "";
        String value = "";

        for (Enumeration e = this.attributes.getKeyEnumeration(); e.hasMoreElements();) {
            final String key = (String) e.nextElement();

            try {
                // An exception on one key is ignored, so the rest of the dump still runs.
                value = getAttribute(key, new AccessContext(0x4));
                dump = "dump cgate: " + key + "=" + value;
                SysEvent.log(5, 300, null, dump);
            } catch (Exception ex) {}
        }

        for (Enumeration e = this.vmProperties.attributes.getKeyEnumeration(); e.hasMoreElements();) {
            final String key = (String) e.nextElement();

            try {
                value = this.vmProperties.getAttribute(key, new AccessContext(0x4));
                dump = "dump vm: " + key + "=" + value;
                SysEvent.log(5, 300, null, dump);
            } catch (Exception ex) {}
        }

        Iterator<String> iter;
        iter = null;
        // A null name iterator skips the config section.
        iter = ConfigRegistry.instance.getNames();

        if (iter != null) {
            while (iter.hasNext()) {
                final String key = iter.next();

                try {
                    final ConfigItem configObject = ConfigRegistry.instance.getItem(key);

                    // Only items that hold a value are dumped; the text comes from GlobalConfig,
                    // with null shown as empty.
                    if (configObject.hasValue()) {
                        value = GlobalConfig.get(key, null);

                        if (value == null) {
                            value = "";
                        }

                        dump = "dump config: " + key + "=" + value;
                        SysEvent.log(5, 300, null, dump);
                    }

                    // Each item fetched from the registry is released after use.
                    configObject.release();
                } catch (ConfigException ex) {}
            }
        }

    }

    // Get the system description from the Appinfo class

    private static String getSystemDescription() {
        return AppInfo.getDescription();
    }

    // Get the system id from the Appinfo class

    private static String getSystemId() {
        return String.valueOf(AppInfo.getId());
    }

    //================================================================
    // Get the basic information and handle exceptions.
    //================================================================

    public static String getComputerName() {
        // Reads the COMPUTERNAME environment variable; where it is not set the result is null.
        Map<String, String> env = System.getenv();
        return env.get("COMPUTERNAME");
    }

    public static String getIpAddress() {
        String ipAddress = "unknown";

        try {
            // Any failure resolving the local host leaves the result "unknown".
            InetAddress addr = InetAddress.getLocalHost();
            ipAddress = addr.getHostAddress();
        } catch (Exception ex) {}

        return ipAddress;
    }

    public final String getFreeMemory() {
        // The memory getters return byte counts from the shared Runtime as decimal strings.
        return String.valueOf(runtime.freeMemory());
    }

    public final String getMaxMemory() {
        return String.valueOf(runtime.maxMemory());
    }

    public final String getTotalMemory() {
        return String.valueOf(runtime.totalMemory());
    }

    public final String getUsedMemory() {
        // For example totalMemory 268435456 and freeMemory 104857600 give "163577856".
        return String.valueOf(runtime.totalMemory() - runtime.freeMemory());
    }

    public static String getEventFileSize() {
        String key = "event-filename";
        // The configured file name, not a size, is what gets passed to FileUtil.fileSize below.
        String value = GlobalConfig.get(key, null);

        key = value;
        value = "";

        final Long size = FileUtil.fileSize(key);

        value = size.toString();

        if (value == null) {
            value = "";
        }

        // A size of 0 is reported as an empty string, the same as no value.
        if (value.equals("0")) {
            value = "";
        }

        return value;
    }

    //************************************************************************//

    // Setup the configuration values of the C-gate manager.

    public ConfigProperty version = new ConfigProperty("Version",
            "C-Gate Version Number",
            2,
            8,
            new VersionGetter(this),
            "unknown");

    public ConfigProperty databaseVersion;

    public ConfigProperty kCount;

    public ConfigProperty memoryFree;

    public ConfigProperty memoryUsed;

    public ConfigProperty memoryTotal;

    public ConfigProperty memoryMaximum;

    public ConfigProperty computerName;

    public ConfigProperty javaArguments;

    public ConfigProperty logFreeSpace;

    public ConfigProperty projectFreeSpace;

    public ConfigProperty ipAddress;

    public BooleanConfigProperty isPrerelease;

    public BooleanConfigProperty serverMode;

    public IntegerSetting threads;

    // Return the current status of the manager object.

    public final boolean isEnabled() {
        // Unboxes the Boolean field.
        return this.enabled;
    }

    // Set the enabled status of the Application Object

    public final void setEnabled(Boolean flag) {
        this.enabled = flag;
    }

    public static int getThreadCount() {
        // Counts live threads as the number of entries in the stack-trace map.
        return Thread.getAllStackTraces().size();
    }

    /**
     * Builds one line per thread with id, name, state and, when present, its group, followed by
     * its stack frames numbered from 1.
     */
    private DebugStrings threadDump() {
        DebugStrings dbg = new DebugStrings();

        dbg.add("Threads active: " + Integer.toString(CGateManager.getThreadCount()));

        Iterator<Thread> threadIter = Thread.getAllStackTraces().keySet().iterator();

        while (threadIter.hasNext()) {
            int frame = 0;
            Thread thread = threadIter.next();
            String text = "  Thread ID=" + thread.getId() + " Name=" + thread.getName() + " State=" + thread.getState().toString();
            ThreadGroup group = thread.getThreadGroup();

            // A thread that has already terminated has no group, so the group part is left off.
            if (group != null) {
                text += " Group=" + thread.getThreadGroup().toString();
            }

            dbg.add(text);

            for (StackTraceElement elem : thread.getStackTrace()) {
                frame++;
                text = "    " + frame + ": Class=" + elem.getClassName() + " File=" + elem.getFileName() + " Line=" + elem.getLineNumber() + " Method=" + elem.getMethodName();
                dbg.add(text);
            }

        }

        return dbg;
    }

    // Return a debugging strings object.

    @Override
    public final DebugStrings getDebugStrings() {
        // Order of the output: serial-port registry, then the task manager, then the thread dump.
        DebugStrings dbg = new DebugStrings();

        // Dump the debug registry, task manager and threads.

        dbg.addAll(SerialPortRegistry.getInstance().getDebugStrings());

        dbg.addAll(TaskManager.getInstance().getDebugStrings());

        final DebugStrings threads = this.threadDump();

        dbg.addAll(threads);

        return dbg;
    }




}
