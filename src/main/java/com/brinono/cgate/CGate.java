/*
 * Entry point that checks the Java version, reads the command line, loads or recreates the
 * configuration file, sets the global event level, then starts a CommandServer thread and the
 * CGateManager services in one shared thread group. The order matters: the configuration is loaded
 * before the event level is read and before any service starts, and the manager's mode flag is set
 * before startServices runs. The main thread then blocks on the command server thread, so the
 * process keeps running for as long as that thread does.
 */
package com.brinono.cgate;

import com.brinono.cgate.config.ConfigException;
import com.brinono.cgate.config.ConfigFileNotFoundException;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import unnamed.AppThreadGroup;
import unnamed.ConfigRegistry;
import unnamed.SceneLoader;
import unnamed.Startup;
import unnamed.ShutdownHandler;
import unnamed.Initializer;
import unnamed.MethodResult;
import unnamed.TagDatabaseService;
import unnamed.AppInfo;
import unnamed.CGroupSet;
import unnamed.GlobalConfig;
import unnamed.PatchInfo;
import unnamed.TaskManager;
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
import unnamed.CommandSession;
import unnamed.ConsoleRegistry;
import unnamed.CommandServer;
import unnamed.CommandRegistry;
import unnamed.ProjectManager;
import unnamed.DebugCommand;
import unnamed.SysGroup;
import unnamed.ShutdownHook;

public class CGate {

	/**
	 * Built with false and run on its own thread; main joins that thread to stay alive.
	 */
	private static CommandServer commandServer;
    /**
     * Public and static so other code can reach the running manager; it is assigned once in main,
     * after the command server thread has started.
     */
    public static CGateManager manager;
    /**
     * Created after the JVM shutdown hook is registered and invoked from main when the join is
     * interrupted.
     */
    private static ShutdownHandler shutdownHandler;
    private static SysGroup sysGroup;

	public static void main(String[] args) {
		// args[0] can be the name of the configuration file to use
		String configFileName = "C-GateConfig.txt";
		
		ConfigRegistry.instance.initialise();
		Boolean serverMode = false;

		AppThreadGroup threadGroup = new AppThreadGroup("CGateThreadGroup");

		AppInfo.initialise();
		
		String requiredVersion = "1.4.2";
		String jVersion = System.getProperty("java.version");

		// The version check compares strings character by character, not numerically; a result at
		// or below "1.4.2" ends the process with status 3 unless AppInfo.ignoreJavaVersion()
		// returns true.
		if((jVersion.compareTo(requiredVersion)) <= 0 && !AppInfo.ignoreJavaVersion())
		{
			System.err.println("Java Version " + requiredVersion + " or later required for C-Gate operation.");
			System.err.println("You must install a later version of Java to operate C-Gate.");
			System.exit(3);
		}
		
		// Parse command line options using the Apache CLI parser.
		 
		final Options  options= new Options(); 
		// Four options are accepted, and only "config" takes a value.
		options.addOption("h", "help", false, "prints this message");
		options.addOption("pv", "patchversion", false, "prints the patch version");
		options.addOption("s", "servermode", false, "ignores shutdown attempts");
		options.addOption("c", "config", true, "specify config file to use");
		final CommandLineParser parser = new DefaultParser();
		 
		try {
		    // Help exits with status 1, and patchversion exits with the patch version number
		    // itself as the status, after SysEvent output has been turned off.
		    final CommandLine result=  parser.parse(options, args);
		    if (result.hasOption("h")) {
		      final HelpFormatter formatter = new HelpFormatter();
		      formatter.printHelp("java -jar [JAVA_OPTIONS] CGate.jar [OPTIONS]", options);
		      System.exit(1);
		    }
		    if(result.hasOption("patchversion"))
		    {
		    	SysEvent.setOutputEnabled(false);
		    	System.exit(PatchInfo.getPatchVersion());
		    }
		    if(result.hasOption("servermode"))
		    {
		    	serverMode = true;
		    }
		    // "-c file" together with any positional argument is rejected; without -c, one
		    // positional argument names the config file and two or more are rejected; every
		    // rejection prints the help text and exits with status 1, for example "-c a.txt
		    // b.txt".
		    if(result.hasOption("config"))
		    {
		    	configFileName = result.getOptionValue("config");
		    	if(result.getArgs().length > 0)
		    		throw new ParseException("");
		    }
		    else if(result.getArgs().length == 1)
		    {
		    	configFileName = result.getArgs()[0];
		    }
		    else if(result.getArgs().length >= 2)
		    {
		    	throw new ParseException("");
		    }
		}
		catch(final ParseException exp) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java -jar [JAVA_OPTIONS] CGate.jar [OPTIONS]", options);
		    System.exit(1);
		}
		
		System.out.println("Schneider Electric C-Gate(TM) " + AppInfo.getVersion());

		new SysGroup(threadGroup);

		// The hook is registered before the config is loaded, so it also runs if the JVM exits
		// during any later startup step.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
		shutdownHandler = new ShutdownHandler();

		// initialise the configuration file
		try
		{
			// Problems listed in the returned MethodResult are only printed; startup continues
			// with whatever was loaded.
			MethodResult exception = ConfigRegistry.instance.load(configFileName, false, false);
	    	for(Object badVar : exception.errors)
	    		System.out.println("Error in configuration file: " + (String) badVar);

		}

		catch(ConfigFileNotFoundException cfnfe)
		{
	    	// A missing file is replaced by a default one under the same name; if that write
	    	// fails, only an error is printed and startup continues.
	    	System.out.println("Config file not found.");
	    	// Write a default config file and continue.
	    	try
	    	{
	    		ConfigRegistry.instance.writeDefault(configFileName);
	    		System.out.println("Created new configuration file: " + configFileName);
	    	}
	    	catch(ConfigException ce2)
	    	{
	        	System.err.println("Error: Could not create new configuration file: " + configFileName + "(" + ce2.getMessage() + ")");
	    	}
		}
		catch(ConfigException ce)
		{
			// Any other ConfigException overwrites the existing file with defaults, so the
			// contents of the faulty file are lost.
			try
			{
				System.out.println("Error in configuration file: " + ce.getMessage());

				// overwrite it with a default config file
		    	ConfigRegistry.instance.writeDefault(configFileName);
		    	System.out.println("Created new configuration file: " + configFileName);

			}

	    catch(ConfigException ce2)
	    {
	    	System.err.println("Error: Could not create new configuration file: " + configFileName + "(" + ce2.getMessage() + ")");
	    }

	    
	    }
		// Set global-level
	    int eventLevel = Integer.parseInt(GlobalConfig.get("global-event-level", "5"));
	    // The level is read from configuration after it has been loaded, with "5" as the default;
	    // text that is not an integer makes parseInt throw NumberFormatException out of main.
	    ObjectSignature.setGlobalLevel(eventLevel);
	    
		commandServer = new CommandServer(false);
		Thread commandServerThread = new Thread(threadGroup, commandServer, "CommandServer");
		commandServerThread.start();

		// --------------------------------------------------------- //
		// Main server starts here                              BEGIN//
		// --------------------------------------------------------- //

		// CGate object
		manager = new CGateManager();
		// The servermode flag becomes the manager's ronlyMode before startServices() runs.
		manager.ronlyMode = serverMode;

		// The services share threadGroup with the command server thread.
		manager.startServices(threadGroup);


		System.out.println("C-Gate is running.");

		// --------------------------------------------------------- //
		// Wait for the Main Thread to be interrupted           NEXT //
		// --------------------------------------------------------- //
		
		try
		{
			// wait for the command server thread to end
			commandServerThread.join();
		}
		catch(InterruptedException ex)
		{
			// An interrupt during the join starts shutdown through the handler before the message
			// is printed.
			shutdownHandler.shutdown(900);
			System.out.println("Main thread Interrupted");
		}

	}
	
	public static void reset()
	{
	}
	
	
}
