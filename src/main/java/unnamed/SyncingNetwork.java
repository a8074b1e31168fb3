package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.config.ConfigException;
import com.brinono.cgate.config.ConfigUnknownParameterException;
import com.brinono.cgate.config.ConfigValueNotDifferentException;
import com.brinono.cgate.debug.DebugStrings;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.CGateCalendar;

import java.util.Date;

/**
 * C-Bus network that synchronises its units and applications periodically (sync.interval).
 */
public class SyncingNetwork extends CBusBaseNetwork implements Runnable, ProjectHost, Debuggable
{
	/** Sync helper */
	private SyncHelper syncHelper = new SyncHelper(this);
	private boolean syncRunning;
	
	/**
	 * ConfigSource.createNetwork finds this constructor by reflection with the signature (Project,
	 * String, String, String, String). It passes the project, type, address, name and primary in
	 * that order, so this signature must not change.
	 */
	public SyncingNetwork(Project hP, String s, String s1, String s2, String s3)
	{
		super(hP, s, s1, s2, s3);
	}
	
	@Override
	public final void startSyncTimer()	
	{
		// Start the synchronization timer
		syncHelper.start();
	}

	@Override
	public final void stopSyncTimer()	
	{
		// Stop the synchronization timer
		syncHelper.stop();
	}

	/**	 
	  * Mark the network as not ready
	  * @param b not used
	 */
	@Override
	public final void markNotReady(boolean b)
	{
		// The flag is ignored. Every call clears ready.
		this.ready = false;
	}
	
	@Override
	public final boolean runSyncNow(ClockFixListener listener, boolean silent, int lockIndex)
	{
		// Runs through the helper, so a requested sync also moves the next timed sync.
		return syncHelper.runSyncNow(listener, silent, lockIndex);
	}

	/**
	 * Restarting does the same as startSyncTimer; no separate stop is issued first.
	 */
	@Override
	public final void restartSyncTimer()
	{
		// Start the synchronization timer
		syncHelper.start();
	}

	@Override
	public final long getPollIntervalMillis()
	{
		// The poll interval is fixed at one second, whatever the configuration says.
		return 1000L;
	}
	
	@Override
	protected final boolean scanUnits(AccessSession accessSession, ClockFixListener listener, boolean flag)
	{
		// The listener is not passed on; only the session and the flag reach the command handler.
		return this.syncHelper.commandHandler.scanUnits(accessSession, flag);
	}

	@Override
	public void sendMmiRequest(AccessSession accessSession)
	{
		// A new command for each request, with the session as its listener.
		MMICommand command = new MMICommand(this);
		command.listener = accessSession;
		command.setNetwork(this);
		try
		{
			// Any CBusCommandException is swallowed, so the caller cannot tell a failed request
			// from a successful one.
			command.send();
		}
		catch (CBusCommandException e)
		{
			// failures of the request are ignored
		}
	}
	
	@Override
	public final boolean discover(ClockFixListener listener)
	{
		// The listener is passed on here, unlike in scanUnits.
		return syncHelper.commandHandler.discover(listener);
	}

	/**
	 * Converts seconds to milliseconds in int arithmetic, e.g. 60 gives 60000. Values above
	 * 2147483 seconds overflow.
	 */
	public final int getSyncIntervalMillis()
	{
		// seconds to milliseconds
		return syncTime*1000;
	}

	public final Date getNextSyncTime()
	{
		// Now plus one interval, not the helper's scheduled time; it shares the int overflow.
		return new Date(System.currentTimeMillis() + getSyncIntervalMillis());
	}
	
	public final String getSyncFreePeriods()
	{
		// Returns an empty string when no sync-free periods are configured.
		return getSetting("sync.sync-free.periods", "");
	}
	
	@Override
	public final int getMaxUnits()
	{	
		return MAX_UNITS;
	}
	
	@Override
	public final void reset()
	{
		// Only delegates; sync scheduling is left untouched.
		super.reset();
	}
	
	@Override
	public final void attach(ClockFixListener listener) throws CBusNetworkException 
	{
		super.attach(listener);
		// Runs after the base attach, so sync scheduling only happens once attach has not thrown.
		scheduleSync();
	}

	/**
	 * Registers the sync helper with the task manager when sync is enabled, otherwise stops it.
	 */
	 private void scheduleSync() 
	 {
		 
		 // Each attach and mode change re-reads syncEnabled, so turning sync off stops the helper
		 // on the next such event.
		 if(syncEnabled){
			SyncHelper l = syncHelper;
			CGateCalendar calendar = new CGateCalendar();
			// lastSyncTime must be non-null here. A last sync in the past triggers an immediate
			// sync (delay 0), and the wake-up keeps the task manager from waiting out its current
			// sleep.
			if (l.lastSyncTime.getTime() < calendar.getTimeInMillis()) {
                // If lastSyncTime is not before now, neither the start nor the wake-up happens.
                // The helper is still added below.
                startSyncTimer();
                TaskManager.getInstance().wakeUp();
                }
			
			//Add the sync helper to the TaskManager 
			if (!TaskManager.getInstance().contains(syncHelper))
			{
				// The contains check keeps repeated attaches and mode changes from adding the
				// helper twice.
				TaskManager.getInstance().add(syncHelper);
			}
		 }
		 else
		 {
			 // The helper stays in the task manager; stop parks nextRunTime at Long.MAX_VALUE.
			 syncHelper.stop();
		 }
	 }

	@Override
	protected final void onModeChanged(int mode) 
	{
		// Only modes 1 and 2 re-evaluate sync. Every mode is still passed to the base class
		// afterwards.
		switch (mode) {
		case 1:
			scheduleSync();
			break;
		case 2:
			scheduleSync();
			break;
		}
		super.onModeChanged(mode);	
	}

	/**
	 * Looks up a property in the network's own settings first, then in the project.
	 * An item that is not enabled is treated as absent.
	 */
	@Override
	public final ConfigItem findProperty(String s)
	{
		ConfigItem result = null;
		// Without network settings, the project is asked directly.
		if (networkConfig != null)
		{
			try
			{
				// An unknown parameter in the network's own settings falls through to the project
				// lookup.
				result = networkConfig.get(s);
			}
			catch (ConfigUnknownParameterException e)
			{
			}
		}
		if (result == null)
		{
			// The project may find nothing, and then null is returned.
			result = project.findProperty(s);
		}
		// A disabled network-level item yields null without consulting the project, so it hides
		// any enabled project value.
		if ((result != null) && (!(result.isEnabled())))
		{
			result = null;
		}
		return result;
	}

	@Override
	public final void setProperty(String s, String s1)
		throws ConfigException
	{
		
		ConfigRegistry configRegistry = ConfigRegistry.instance;
		// Only names registered in the ConfigRegistry definitions can be set.
		ConfigItem p1 = configRegistry.definitions.get(s);
		// The name is checked before anything is read or stored.
		if (p1 == null)
		{
			throw new ConfigUnknownParameterException();
		}

		ConfigItem capsulated = null;

		// Without a network config nothing is stored and no exception is thrown.
		if (networkConfig != null)
		{
			try
			{
				capsulated = networkConfig.get(s);
			}
			catch (ConfigUnknownParameterException e)
			{
				capsulated = null;
			}

			// if the network's own copy is not found, copy the project's item
			if (capsulated == null)
			{
				// The project's item is the base of the network copy.
				capsulated = project.findProperty(s);

				if (capsulated == null)
				{
					// A registered name that the project lacks is refused rather than added.
					throw new ConfigException("Property name cannot be found in the project.");
				}

				// the value is unchanged from the project's item
				if (capsulated.value.equals(s1))
				{
					throw new ConfigValueNotDifferentException();
				}

				// The item returned by add receives the new value below.
				capsulated = networkConfig.add(capsulated);
			}
			// the value is unchanged from the network's own copy
			else if (capsulated.value.equals(s1))
			{
				throw new ConfigValueNotDifferentException();
			}

			capsulated.value = s1;
		}
	}
	
	@Override
	public final void removeProperty(String s) throws ConfigUnknownParameterException{
		// An unregistered name throws. A registered name with no network-level override is
		// silently ignored.
		ConfigRegistry configRegistry = ConfigRegistry.instance;
		ConfigItem p1 = configRegistry.definitions.get(s);

		if (p1 == null)
		{
			throw new ConfigUnknownParameterException();
		}
		else if (networkConfig != null)
		{
			try
			{
				networkConfig.remove(s);
			}
			catch (ConfigUnknownParameterException e)
			{
			}
		}
	}

	@Override
	protected final void onStateChange(int newState, int oldState) 
	{
		
	}
	
	@Override
	protected final void onStatusChange(int nnewStatus, int ooldStatus) 
	{
	}
	
		
	/**
	 * Collects debug information for this network.
	 */
	 @Override
	 public final DebugStrings getDebugStrings()
	 {
		DebugStrings retVal = new DebugStrings();
		// Port details are indented one level; sync helper lines are added as they come.
		retVal.add("Network: " + name);
		if (null != transmitter) {
			retVal.addAll(transmitter.getDebugStrings().indent(1));
		}
		if (null != statistics) {
			retVal.addAll(statistics.getDebugStrings().indent(1));
		}
		if (null != syncHelper) {
			retVal.addAll(syncHelper.getDebugStrings());
		}
		return retVal;
	}
	 
    /**
     * @return last sync time
     */
	@Override
	public final Date getLastSyncTime()
    {
        // Returns the helper's own Date object.
        return syncHelper.lastSyncTime;
    }

	@Override
	public final void setLastSyncTime(Date lastSyncTime)
    {
       // scheduleSync reads this Date, so it must not be null.
       syncHelper.setLastSyncTime(lastSyncTime);
    }

	/* Negative values are administrative commands, others a unit address */
	@Override
	public final boolean handleSyncCommand(ClockFixListener listener, int nUnitAddress) throws CBusNetworkException
    {     
		// Each call builds a new ClockFixer. The codes are: -1 reads clock units, -2 checks the
		// gateway clock, -3 enables the local gateway's clock, and 0 or above fixes the clock at
		// that unit. Any other negative value returns false.
		SyncingNetwork thisNetwork = this;
		// Built even for an unknown negative code, which then returns false.
		ClockFixer clockFixer = new ClockFixer(thisNetwork, listener);
        if (nUnitAddress == -1)
        {
        	clockFixer.getClockUnits(true);
        }
        else if (nUnitAddress == -2)
        {
        	clockFixer.checkGatewayClock(true);
        }
        // Enable the local Gateway as a clock
        else if (nUnitAddress == -3)
        {	
            CBusBaseNetwork cGateServer = clockFixer.getLocalNetwork();
            
            if (cGateServer == null)
            {
            	// A missing local network throws instead of returning false.
            	throw new CBusNetworkException("Local PCI Network is not available.");
            }
            
            // The local network's own unit address is the unit whose clock gets enabled.
            int nControlUnit = cGateServer.getPciAddress();

            clockFixer.setClockEnabled(nControlUnit, true);

            clockFixer.log("Gateway clock at address " + nControlUnit + " is now enabled.");
        }
        // Synchronise a specific clock
        else if (nUnitAddress >= 0)
        {	
        	clockFixer.fixClocks(nUnitAddress);	
        }
        else
        {
            return false;
        }	
        // Every handled code returns true, whatever the ClockFixer calls did.
        return true;
    }
}
