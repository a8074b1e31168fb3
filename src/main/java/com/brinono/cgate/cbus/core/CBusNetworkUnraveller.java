/*
 * Separates C-Bus units that share a unit address by readdressing them, using a per-address
 * UnitUnravelTable of serials and flags as the state that every step shares. unravelUnits takes
 * the network's operation lock, reads which addresses report in MMI, resets and configures the
 * local PCI, and clears the gateway address first through unravelGateways. It then starts an
 * address seeker at each pending address and passes each finished seeker's address to
 * unravelRecursive, which moves units by serial number and falls back to bruteForceUnravel when
 * serials are missing or a move fails. Each successful readdress is copied into the network's unit
 * array by moveUnitModel, and changed addresses are re-identified at the end. Local SAL in the PCI
 * is switched off for serial readdressing and restored afterwards, and static helpers load parsed
 * unit specification files.
 */
package com.brinono.cgate.cbus.core;

import com.brinono.cgate.cbus.dev.CBus2Bridge;
import com.brinono.cgate.cbus.dev.CBus2PCI;
import com.brinono.cgate.cbus.dev.CBus2PCILocalable;
import com.brinono.cgate.cbus.pp.PPException;
import com.brinono.cgate.sys.SysEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.Vector;

import unnamed.AddressSeeker;
import unnamed.BridgeUnit;
import unnamed.ChangeAdvice;
import unnamed.GlobalConfig;
import unnamed.ByteStringUtil;
import unnamed.MMICommand;
import unnamed.MMIResult;
import unnamed.MmiEntry;
import unnamed.AccessSession;
import unnamed.CBusStatusCommand;
import unnamed.Configurable;
import unnamed.ReaddressResult;
import unnamed.SerialNumber;
import unnamed.SerialReaddressCommand;
import unnamed.UnitMove;
import unnamed.UnitReaddresser;
import unnamed.ParsedUnitSpec;
import unnamed.UnitUnravelInfo;
import unnamed.UnitUnravelTable;
import unnamed.ClockFixListener;
import unnamed.UnravelResult;

/**
 * Readdresses the units of a C-Bus network so that units sharing a unit address
 * are separated onto addresses of their own.
 */
public class CBusNetworkUnraveller {

	// Members
	private boolean running;
	private boolean cancelled;
	/**
	 * Set from the argument of each unravelUnits call; when true, database addresses decide where
	 * serials go and disable the keep-the-last-unit rule in unravelRecursive.
	 */
	private boolean useDatabase;
	/**
	 * Read from UnitReaddresser in unravelGateways; together with a wireless PCI it turns on the
	 * state dumps in dumpState.
	 */
	private boolean debug;
	
	/**
	 * Created lazily by getTask and passed to every command, seeker and readdresser this class
	 * issues.
	 */
	private AccessSession task;
	/**
	 * Cache for getLocalNetwork; it stays null while no local network has been found, so each call
	 * searches again until one is.
	 */
	private CBusBaseNetwork localNetwork;
	private CBusBaseNetwork network;
	/**
	 * May be null, in which case progress goes only to the system event log and no wait notices
	 * are printed.
	 */
	private ClockFixListener listener;
	/**
	 * Time of the last line sent to the listener; -1 until then, which keeps pollCommandTimeout
	 * from printing wait notices.
	 */
	private Long commandStartTime;
	/**
	 * Runs the address seekers that collect the serial numbers answering at an address.
	 */
	private CBusUnitAddressSeekerBundle seekers;
	/**
	 * Per-address unravel state (serials, failed serials, settled, scanPending, keepClear and
	 * model flags) read and written by every unravel step.
	 */
	private UnitUnravelTable unitTable;
	
	/**
	 * Local SAL setting found in the PCI by disableLocalSal; restoreLocalSal writes it back.
	 */
	private boolean salWasEnabled;
	/**
	 * True between disableLocalSal and restoreLocalSal, so SAL is switched off at most once per
	 * run however many serial readdresses happen.
	 */
	private boolean salDisabled;
	
	/**
	 * Creates a new unraveller for the given network.
	 */
	public CBusNetworkUnraveller(CBusBaseNetwork cbusNetwork, ClockFixListener cbusListener) {
		super();
		this.useDatabase = false;
		this.debug = false;
		this.localNetwork = null;
		// -1 marks that nothing has been reported yet, so pollCommandTimeout stays silent.
		this.commandStartTime = -1L;
		this.unitTable = new UnitUnravelTable(this);
		this.salWasEnabled = false;
		this.salDisabled = false;
		// network must be assigned before getTask below, because the session name is built from
		// network.name.
		this.network = cbusNetwork;
		this.listener = cbusListener;
		
		// Creates the session now so it exists before any command runs; the seeker bundle is then
		// built on the same network.
		this.getTask();
		this.seekers = new CBusUnitAddressSeekerBundle(this.network);
	}
	
	/**
	 * Returns the same session on every call after the first, so all commands of one unraveller
	 * share it; for a network named "3" it is named "Network 3 Unravel".
	 */
	private AccessSession getTask() {
		if (this.task == null) {
			String taskName = "Network " + this.network.name + " Unravel";
			task = new AccessSession(taskName);
		}
		return task;
	}

	/**
	 * Called in every wait loop, each call costs about 20 ms of sleep. If a listener is set and
	 * 15000 ms have passed since the last reportUnravel, it prints a wait notice; that notice goes
	 * through reportUnravel and restarts the clock, so during a long wait a notice appears about
	 * every 15 seconds (roughly every 750 polls).
	 */
	private synchronized void pollCommandTimeout() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException ie) {
		}
		if (listener != null && commandStartTime >= 0 && System.currentTimeMillis() >= commandStartTime + 15000) {
			reportUnravel("Command still in progress, please wait.");
		}
	}
	
	/**
	 * Builds one progress line for a completed move; for example, a result with a serial moved
	 * from 12 to 200 reads "Unravel: Readdressed unit with serial number <text> from address 12
	 * (0x..) to address 200 (0x..).", and without a serial the serial part is left empty.
	 */
	private String describeReaddress(ReaddressResult result) {
		
		StringBuilder msg = new StringBuilder();
		msg.append("Unravel: Readdressed unit ");
		// A result flagged as having a serial but holding a null serial prints nothing after "with
		// serial number ".
		msg.append(result.hasSerial ? "with serial number " + (result.serial == null ? "" : result.serial.getText()) : "");
		msg.append(" from address ");
		msg.append(formatAddress(result.fromAddress));
		msg.append(" to address ");
		msg.append(formatAddress(result.toAddress));
		msg.append(".");
		
		return msg.toString();
	}
	
	/**
	 * Listener output is flushed right away so progress shows during long steps; the message is
	 * always logged as a system event, with or without a listener.
	 */
	private synchronized void reportUnravel(String msg) {
		if (listener != null) {
			// Stamping the time here is what restarts the 15-second wait-notice clock in
			// pollCommandTimeout.
			commandStartTime = System.currentTimeMillis();
			listener.println(msg);
			listener.flush();
		}
		SysEvent.log(7, 753, network.signature, msg);
	}
	
	/**
	 * Logs only to the system event log, so it neither reaches the listener nor resets the
	 * wait-notice clock.
	 */
	private synchronized void logEvent(String msg) {
		SysEvent.log(7, 753, network.signature, msg);
	}
	
	
	// Main unravel method
	public final void unravel(boolean useDB) throws CBusNetworkException {
		// A null unit list makes every address that reports in MMI pending for a scan.
		unravelUnits(null, useDB);
	}
	
	/**
	 * Unravels the whole network or only the addresses in units (null means all). The order is
	 * fixed: lock, flag system addresses, read MMI, reset and check the PCI, unravel the gateway,
	 * scan pending addresses, reread MMI, restore SAL, then re-identify changed addresses. Any
	 * failure throws CBusNetworkException; the lock is released in every case, but the model
	 * update only runs when the unravel finished without an exception.
	 */
	public final void unravelUnits(Vector<Integer> units, boolean useDB) throws CBusNetworkException {
		int totalUnits = 0;
		String retrievedUnits = null;
		
		// Lock the network for this unravel
		CBusBaseNetwork pciNetwork = network;
		// A non-null result from lock means another operation already holds the network, so this
		// run stops before changing anything.
		if (pciNetwork.operationLock.lock(network) != null) {
			reportUnravel("Unravel: FAILED - Operation already in progress.");
			throw new CBusNetworkException("Operation already in progress.");
		}
		try {
			// Stored in a field because unravelRecursive and unravelGateways read it deep in the
			// recursion.
			useDatabase = useDB;
			
			// Flag the system addresses 255, 1 and 0
			UnitUnravelInfo unitInfo = unitTable.get(255);
			if (unitInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
			// Addresses 255, 1 and 0 are marked as system units. Only 255 is kept clear, so
			// unravelUnit passes doNotReturnItem true there and no unit is left on it; address 1
			// is also checked for software burden before it is unravelled.
			unitInfo.systemUnit = true;
			unitInfo.keepClear = true;
			unitInfo = unitTable.get(1);
			if (unitInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
			unitInfo.systemUnit = true;
			unitInfo = unitTable.get(0);
			if (unitInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
			unitInfo.systemUnit = true;
			unitInfo = unitTable.get(1);
			if (unitInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
			unitInfo.checkSoftwareBurden = true;
		
			// Loading Unit Address Info
			if (useDatabase) {
				// Loaded before the MMI read so that database addresses are available to every
				// later lookup by serial.
				unitTable.loadDatabase(network);
			}
			
			// Retrieve MMI start-up information
			MMIResultMap mMIMap = readMmiMap();
			
			// Updating general unravel information
			for (int i = 0; i < CBusNetwork.MAX_UNITS; i++) {
				unitInfo = unitTable.get(i);  // getting the Information for the i-th Unit Address
				if (unitInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
				// Builds the unit count and a comma list of reporting addresses; for example, if
				// 1, 12 and 40 report and units holds only 12, totalUnits is 3, the list is "1,
				// 12, 40", and only address 12 gets scanPending.
				if (mMIMap.keySet().contains(i)) {
					++totalUnits;
					if (retrievedUnits == null) {
						retrievedUnits = Integer.toString(i);
					} else {
						retrievedUnits += ", " + Integer.toString(i);
					}
					unitInfo.mmiStatus.setData(mMIMap.get(i).getData());
					// The filter limits only which addresses are scanned; every reporting address
					// is still counted and has its MMI status recorded.
					if ((units == null) || (units.contains(i))) {
						unitInfo.scanPending = true;
					}
				} else {
					// Non-reporting addresses get MMI status 0 and are never scanned, which also
					// clears any scanPending left from an earlier run.
					unitInfo.mmiStatus.setData(0);
					unitInfo.scanPending = false;
				}
			}
			// With no reporting units the list line is printed with an empty list.
			if (retrievedUnits == null) retrievedUnits = ""; 
			reportUnravel("Unravel: Unit count: " + Integer.toString(totalUnits));
			reportUnravel("Unravel: Units at: " + retrievedUnits);

			logEvent("Unravel: initialising PCI...");
			// Find the local network - the nearest network in the path to the PC.
			pciNetwork = getLocalNetwork();
			// A non-local result can't drive the PCI, so the run stops here instead of sending
			// commands through it.
			if (pciNetwork == null || ! pciNetwork.isLocalNetwork()) 
				throw new CBusNetworkException("Could not locate local network.");			
	
			// Reset local PCI
			try {
				// Any reset failure is rethrown with a fixed message, so the original cause text
				// is not passed on.
				pciNetwork.resetPci(getTask());
			} catch (CBusNetworkException cEx) {
				throw new CBusNetworkException("PCI reset failed.");
			}
	
			// Get the PCI address
			int pciAddressInt = pciNetwork.getPciAddress();
			
			if (pciAddressInt < 0) 
				throw new CBusNetworkException("PCI address not known.");
			
			// The PCI is identified at its own address so that units[pciAddressInt] holds a unit
			// object that the checks below can inspect.
			if (! pciNetwork.identifyUnit(getTask(), pciAddressInt)) 
				throw new CBusNetworkException("Could not identify PCI unit.");
			if (pciNetwork.units[pciAddressInt] == null)
				throw new CBusNetworkException("No instance of a PCI unit exists.");               
			CBusUnit pciUnit = pciNetwork.units[pciAddressInt];
			// Local SAL can only be read and set through Configurable, which disableLocalSal,
			// setLocalSal and restoreLocalSal depend on.
			if (!(pciUnit instanceof Configurable)) 
				throw new CBusNetworkException("PCI unit class " + pciUnit.getClass().getName() +
						" does not implement PCILocal interface.");               
			logEvent("Unravel: Local PCI found at address " + pciAddressInt + " in network " +
					pciNetwork.name + ".");
			// The unit is refreshed after identification, before its SAL setting is changed.
			pciUnit.refreshUnit(getTask());
			
			// Only a PCI without v3 present gets local SAL turned on here; a failure is rethrown
			// with the same message.
			if (!pciNetwork.v3PciPresent) {
				Configurable uP = (Configurable) pciUnit;
				try {
					uP.setLocalSal(getTask(), true);
				} catch (CBusNetworkException cEx) {
					throw new CBusNetworkException(cEx.getMessage());  // re-throwing an exception
				}
			}
			
			// Unravelled only for a full run or when the filter includes the gateway address;
			// unravelGateways can move the PCI and update its address property, so this happens
			// before any other address is scanned.
			boolean enableGateway = false;
			try {
				// First unravel the gateway unit.
				enableGateway = (units == null) ? true : units.contains(network.getGatewayAddress()) ? true : false;
				if (enableGateway) {
					unravelGateways();
				}
				
				// Iterate through addresses and unravel units
				logEvent("Unravel: Scanning units...");
				// Counts only scanned addresses, so the "n of total" progress line can stop below
				// total when a filter is used.
				int unravelledCount = 0;
				for (int unitIndex = 0; unitIndex < CBusNetwork.MAX_UNITS; unitIndex++) {
					unitInfo = unitTable.get(unitIndex);  // getting the Information for the i-th Unit Address
					if (unitInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
					if (unitInfo.scanPending) {
						unravelledCount++;
						reportUnravel("Unravel: Scanning unit " + Integer.toString(unravelledCount) + " of " + Integer.toString(totalUnits) + " at address " + formatAddress(unitIndex) + ".");
						// Starts a seeker at this address; the 20 polls below give it about 400 ms
						// before the ready seekers are collected.
						seekers.startSeeker(unitIndex, getTask());
						for (int sleepIndex = 0; sleepIndex < 20; sleepIndex++) {
							pollCommandTimeout();
						}
						// Handles every seeker that nextReady returns, not just the one started
						// here, so earlier seekers are unravelled as soon as they finish; each is
						// waited on, unravelled and released before the next is taken.
						AddressSeeker aS = seekers.nextReady(unitTable);
						while (aS != null) {
							waitForSeeker(aS);								
							unravelUnit(unitTable.get(aS.getAddress()));
							seekers.release(aS);
							aS = seekers.nextReady(unitTable);
						}
						// Called once per scanned address after the ready seekers have been
						// drained.
						seekers.cleanUp();							
					}
				}
				
				// Wait for active seekers to complete
				while (seekers.hasActiveSeekers()) {
					// After handling a seeker only one poll (about 20 ms) is made before checking
					// again; with none ready, ten polls (about 200 ms) are made.
					int sleepX = 0;
					AddressSeeker aS = seekers.nextReady(unitTable);
					if (aS != null) {
						waitForSeeker(aS);
						unravelUnit(unitTable.get(aS.getAddress()));
						seekers.release(aS);
						seekers.cleanUp();
						sleepX = 1;
					} else {
						sleepX = 10;
					}
					for (int i = 0; i < sleepX; i++) {
						pollCommandTimeout();
					}
				}
				
				// Update the MMI status of every address after the moves.
				mMIMap = readMmiMap();
				for (int idx = 0; idx < CBusNetwork.MAX_UNITS; idx++) {
					// Addresses missing from the second MMI read get 0, so an address vacated by a
					// move is recorded as not reporting.
					byte mMIReport = 0;
					if (mMIMap.keySet().contains(idx)) {
						mMIReport = (byte) mMIMap.get(idx).getData();
					}
					unitInfo = unitTable.get(idx);  // getting the Information for the i-th Unit Address
					if (unitInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
					unitInfo.mmiStatus.setData(mMIReport);
					// The network's own MMI data and change advice are updated for every address,
					// not only those that changed.
					network.setMmiData(idx, mMIReport);
					network.unitChangeAdvice.unitUpdated(idx);
				}
				reportUnravel("Unravel: Complete.");
			} finally {
				// Runs even when gateway handling or scanning throws, so the PCI gets back the SAL
				// setting recorded before the first serial readdress.
				restoreLocalSal();
			}
	
	
			// Update the network model.
			updateNetworkModel();
		} finally {
			// Release the network
			pciNetwork = network;
			// pciNetwork was pointed at the local network earlier, so it is set back to network
			// first, which makes the unlock act on the same network that was locked.
			pciNetwork.operationLock.unlock(network);
		}
	}

	
	// Private methods
	private void disableLocalSal() {
		// Runs at most once until restoreLocalSal clears salDisabled; the flag is set first, so
		// the flag is set even when the network lookups below find nothing.
		if (this.salDisabled) return;
		
		this.salDisabled = true;
		// The earlier SAL state is recorded as on when there is no local network or the PCI unit
		// is not Configurable, as off when the PCI address is unknown, and otherwise is read from
		// the unit.
		CBusBaseNetwork pciNetwork = this.getLocalNetwork();
		if (pciNetwork != null) {
			// Get the PCI address
			int pciAddressInt = pciNetwork.getPciAddress();
			if (pciAddressInt < 0) {
				salWasEnabled = false;
			} else {
				if (!(pciNetwork.units[pciAddressInt] instanceof Configurable)) {
					salWasEnabled = true;
				} else {
					Configurable uP = (Configurable) pciNetwork.units[pciAddressInt];
					salWasEnabled = uP.isLocalSal();
				}
			}
		} else {
			salWasEnabled = true;
		}
		
		// SAL is only switched off when it was recorded as on, so a PCI that already had SAL off
		// gets no command.
		if (salWasEnabled) {
			logEvent("Unravel: turning off Local SAL in the PCI.");
			setLocalSal(false);
		}
	}

	/**
	 * Does nothing unless disableLocalSal ran; it writes back the recorded state and clears
	 * salDisabled, so the next serial readdress disables SAL again.
	 */
	private void restoreLocalSal() {
		if (this.salDisabled) {
			logEvent("Unravel: turning Local SAL in the PCI back on.");
			setLocalSal(salWasEnabled);
			salDisabled = false;
		}
	}
	
	/**
	 * Walks from this network through getParentNetwork until it reaches a network whose
	 * isLocalNetwork is true and caches the result. If the chain ends in null, it returns null
	 * without caching, so a later call searches again.
	 */
	private CBusBaseNetwork getLocalNetwork() {
		CBusBaseNetwork pciNetwork = null;
		if (localNetwork == null) {
			// Find the local network - the first one in the path to the PC.
			if (network.isLocalNetwork() ){
				pciNetwork = network;
			} else {
				CBusBaseNetwork checkNetwork = network;
				while (!checkNetwork.isLocalNetwork()) {
					logEvent("Unravel: finding near-side network for " + checkNetwork.name + ".");
					// Each step moves one network closer to the PC; the loop ends at the first
					// local network found.
					checkNetwork = checkNetwork.getParentNetwork();
					if (checkNetwork == null) {
						logEvent("Unravel: WARNING - Could not locate the local network!");
						return null;
					}
					logEvent("Unravel: traversing near-side network: " + checkNetwork.name);
				}
				pciNetwork = checkNetwork;
			}
			localNetwork = pciNetwork;
		}
		return localNetwork;
	}
	
	/**
	 * Runs the same PCI preparation that unravelUnits performs inline: locate the local network,
	 * reset the PCI, check its address, identify it, require Configurable, refresh it, and turn
	 * local SAL on unless v3 is present.
	 */
	private void resetAndLocatePci() throws CBusNetworkException {
			CBusBaseNetwork pciNetwork = getLocalNetwork();
		
			if (pciNetwork == null || ! pciNetwork.isLocalNetwork()) 
				throw new CBusNetworkException("Could not locate local network.");			
			// Reset local PCI
			try {
				pciNetwork.resetPci(getTask());
			} catch (CBusNetworkException cEx) {
				throw new CBusNetworkException("PCI reset failed.");
			}
	
			// Get the PCI address
			int pciAddressInt = pciNetwork.getPciAddress();
			
			if (pciAddressInt < 0) 
				throw new CBusNetworkException("PCI address not known.");
			
			if (! pciNetwork.identifyUnit(getTask(), pciAddressInt)) 
				throw new CBusNetworkException("Could not identify PCI unit.");
			if (pciNetwork.units[pciAddressInt] == null)
				throw new CBusNetworkException("No instance of a PCI unit exists.");               
			CBusUnit pciUnit = pciNetwork.units[pciAddressInt];
			if (!(pciUnit instanceof Configurable)) 
				throw new CBusNetworkException("PCI unit class " + pciUnit.getClass().getName() +
						" does not implement PCILocal interface.");               
			logEvent("Unravel: Local PCI found at address " + pciAddressInt + " in network " +
					pciNetwork.name + ".");
			pciUnit.refreshUnit(getTask());
			
			// When v3 is present the SAL setting of the PCI is left unchanged.
			if (pciNetwork.v3PciPresent) return;
			
			Configurable uP = (Configurable) pciUnit;
			try {
				uP.setLocalSal(getTask(), true);
			} catch (CBusNetworkException cEx) {
				throw new CBusNetworkException(cEx.getMessage());  // re-throwing an exception
			}
	}
	
	/**
	 * Applies the same rules as disableLocalSal: on without a local network or when the unit is
	 * not Configurable, off when the PCI address is unknown, otherwise the unit's own setting.
	 */
	private boolean isLocalSalEnabled() {
		boolean salEnabled = false;
		CBusBaseNetwork pciNetwork = this.getLocalNetwork();
		if (pciNetwork == null) {
			salEnabled = true;
		} else {
			// Get the PCI address
			int pciAddressInt = pciNetwork.getPciAddress();
			if (pciAddressInt < 0) {
				salEnabled = false;
			} else {
				if (!(pciNetwork.units[pciAddressInt] instanceof Configurable)) {
					salEnabled = true;
				} else {
					Configurable uP = (Configurable) pciNetwork.units[pciAddressInt];
					return uP.isLocalSal();
				}
			}
		}
		return salEnabled;
	}

	/**
	 * Returns true only when a Configurable PCI unit accepted the new setting; no local network,
	 * an unknown PCI address, a unit that is not Configurable, or a command exception all give
	 * false without throwing.
	 */
	private boolean setLocalSal(boolean enableSal) {
		CBusBaseNetwork pciNetwork = this.getLocalNetwork();
		if (pciNetwork == null) return false;
		// Get the PCI address
		int pciAddressInt = pciNetwork.getPciAddress();
		if (pciAddressInt < 0) {
			return false;
		}
		if (!(pciNetwork.units[pciAddressInt] instanceof Configurable)) {
			return false;
		} else {
			Configurable uP = (Configurable) pciNetwork.units[pciAddressInt];
			try {
				uP.setLocalSal(getTask(), enableSal);
			} catch (CBusNetworkException cEx) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Sends a parameter read with the value 16 to the address and waits up to 2000 ms. Any reply
	 * line whose first parsed value has bit 0x80 set counts as software burden.
	 */
	private boolean hasSoftwareBurden(int address) {
		CBusStatusCommand command = new CBusStatusCommand();
		command.listener = getTask();
		command.setNetwork(network);
		
		// Use a parameter read to see a specific parameter
		command.configure(address, 16);
		// Timeout.
		command.setTimeout(2000);
		
		try {
			// A send exception or an incomplete reply both give false, so an address that doesn't
			// answer is unravelled as usual.
			command.send();
		} catch (CBusCommandException cEx) {
			return false;  // no reply
		}

		if (!command.isComplete()) return false;  // no reply
	
		// Return values from the reply event.
		String[] responseLines = command.getLines();
		for (String responseLine : responseLines) {
			int[] data = command.parseInts(responseLine);
			if (data != null && data.length > 0) {
				// For example a first value of 0x83 has the bit and returns true, while 0x03 does
				// not and the next line is checked.
				if ((data[0] & 0x80) == 0x80) {
					// Software Burden
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Sends a parameter read with the value 4 to the address with a 2000 ms timeout and builds the
	 * serial number text from the reply. It returns null when the send fails, the reply is
	 * incomplete, or the first line does not parse to exactly 12 values.
	 */
	private String readSerialNumber(int address) {
		CBusStatusCommand command = new CBusStatusCommand();
		command.listener = getTask();
		command.setNetwork(network);
		
		// Use a parameter read to see a specific parameter
		command.configure(address, 4);
		// Timeout.
		command.setTimeout(2000);
		
		try {
			command.send();
		} catch (CBusCommandException cEx) {
			return null;  // no reply
		}

		if (!command.isComplete()) return null;  // no reply
	
		// Return values from the reply event.
		String serialNumber = "";
		int[] data = command.parseInts(command.getLine(0));
		if (data == null || data.length != 12) return null;
		// The serial is the hex text of the parsed values at positions 5 to 8, joined in that
		// order.
		for (int dataCount = 0; dataCount < 4; dataCount++) {
			serialNumber += ByteStringUtil.toHexByte(data[dataCount + 5]);
		}
		
		return serialNumber;
	}

	/**
	 * Clears the gateway address before the general scan. When the gateway is not obscuring other
	 * units and has a known target (the near-side network address for a bridge, or the database
	 * address of the PCI), it moves the gateway there, clearing the target first and carrying out
	 * any pending moves. Otherwise it moves only the top unit off the gateway address, updates the
	 * PCI address property to follow it, unravels whatever is left there, and then restores the
	 * top unit to the gateway address or to the near-side network address unless one of the checks
	 * below forbids it.
	 */
	private void unravelGateways() throws CBusNetworkException {
		reportUnravel("Unravel: Unravelling gateway units...");

		int bridgeAddress = -1;
		boolean doNotMove = false;
		// On a local network the gateway is the PCI; a version 3 PCI at address 1 is left in place
		// and the method returns at once.
		if (network.isLocalNetwork()) {
			// PC is talking directly on this Network.
			bridgeAddress = network.getPciAddress();
			if (bridgeAddress < 0) {				
				logEvent("Unravel: ERRROR - Could not identify PCI unit!");
				throw new CBusNetworkException("Could not identify PCI unit.");
			}
			logEvent("Unravel: PC Interface at address " + formatAddress(bridgeAddress));
			
			doNotMove = bridgeAddress == 1 && network.units[1] instanceof CBus2PCILocalable
					&& ((CBus2PCI) network.units[1]).isVersion3(getTask());

			// The debug flag is read here so that later dumpState calls know whether to dump.
			debug = new UnitReaddresser(network, null).isDebugEnabled();
			
			if (doNotMove) {
				logEvent("Unravel: WARNING - not moving v3 PCI due to potential software burden.");
				return;
			}
		} else {
			// On a remote network the gateway is the bridge; with no known bridge address, every
			// reporting address is identified and the last far-side BridgeUnit found is used.
			bridgeAddress = network.bridgeAddress;
			if (bridgeAddress == -1) {
				logEvent("Unravel: Searching for bridge units.");
				for (int i = 0; i < CBusNetwork.MAX_UNITS; i++) {
					UnitUnravelInfo unitInfo = unitTable.get(i);  // getting the Information for the i-th Unit Address
					if (unitInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
					if (unitInfo.mmiStatus.isReporting()) {
						network.identifyUnit(getTask(), i);
						if (network.units[i] instanceof BridgeUnit && ((BridgeUnit) network.units[i]).isFarSide()) {
							bridgeAddress = i;
						}
						// One poll per identified unit keeps the wait notice going during a long
						// search.
						pollCommandTimeout();
					}
				}
			}
			if (bridgeAddress == -1) {				
				logEvent("Unravel: ERRROR - Could not identify Bridge unit!");
				throw new CBusNetworkException("Could not identify Bridge unit.");
			}
			logEvent("Unravel: Bridge at address " + formatAddress(bridgeAddress));
			
			// A bridge at address 1 whose isBridgeType check passes is left in place, as the log
			// message states.
			doNotMove = bridgeAddress == 1 && network.units[1] instanceof BridgeUnit
					&& ((BridgeUnit) network.units[1]).isBridgeType(getTask());
			
			debug = new UnitReaddresser(network, null).isDebugEnabled();
			
			if (doNotMove) {
				logEvent("Unravel: WARNING - not moving v3 bridge due to potential software burden.");
				return;
			}
		}
		
		// The gateway counts as obscuring unless its status is known, it reports in MMI and its
		// MMI status shows no error.
		boolean gatewayIsObscuring = true;
		int dAddr = network.getGatewayAddress();
		if (dAddr < 0) {
			reportUnravel("Unravel: ERROR - Could not determine Gateway unit address!");
			throw new CBusNetworkException("Could not determine Gateway unit address.");			
		}
	
		if (network.isGatewayStatusKnown()) {
			UnitUnravelInfo unitInfo = unitTable.get(dAddr);
			if (unitInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
			
			if (unitInfo.mmiStatus.isReporting()) {  // gateway unit is reporting
				if (!unitInfo.mmiStatus.isError()) {
					reportUnravel("Unravel: Gateway Unit at address " + formatAddress(dAddr) +
							" is not obscuring any other units.");
					gatewayIsObscuring = false;
				} else {
					reportUnravel("Unravel: Gateway Unit at address " + formatAddress(dAddr) +
							" is obscuring other units.");
				}
			} else {
				reportUnravel("Unravel: WARNING - Gateway Unit at address " + formatAddress(dAddr) +
						" did not report in MMI!");
			}
		} else {
			reportUnravel("Unravel: Gateway Unit at address " + formatAddress(dAddr) +
					" may be obscuring other units.");
		}
		
		// Collects every result of this method; the results are merged here but not returned.
		UnravelResult unravelResult = new UnravelResult(this);
		
		UnitUnravelInfo gatewayInfo = unitTable.get(dAddr);
		if (gatewayInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
		// On a remote network the gateway entry is flagged as a gateway unit, which makes
		// unravelRecursive send it towards the near-side network address.
		if (!network.isLocalNetwork()) {
			gatewayInfo.gatewayUnit = true;
		}
		boolean isBridge = !network.isLocalNetwork() && gatewayInfo.gatewayUnit;
		
		if (!gatewayIsObscuring) {
			int targetAddress = -1;
			if (isBridge) {
				// The parent network's name is parsed as an integer and used as the bridge's
				// target address; it is only used when bridge readdressing is allowed.
				CBusBaseNetwork upLinkNetwork = network.getParentNetwork();
				if (upLinkNetwork != null) {
					logEvent("Unravel: Found near-side network at address " + Integer.parseInt(upLinkNetwork.name));
					if (network.isBridgeReaddressAllowed()) {
						targetAddress = Integer.parseInt(upLinkNetwork.name);
					} else {
						if (Integer.parseInt(upLinkNetwork.name) != gatewayInfo.address) logEvent("Unravel: WARNING - Not allowed to move bridge.  Check unravel.readress-bridge config option.");
					}
				} else {
					logEvent("Unravel: WARNING - Could not find near-side network for bridge!");
				}
			} else if (useDatabase) {
				// For a PCI, only the database can give a target; a missing serial or one reading
				// "FFFFFFFF" leaves the target unset.
				String serialNumber = readSerialNumber(gatewayInfo.address);
				if (serialNumber == null) {
					logEvent("Unravel: WARNING - Could not retrieve the serial number for the PCI!");
				} else {
					if ("FFFFFFFF".equals(serialNumber)) {
						logEvent("Unravel: WARNING - PCI does not have a unique serial number!");
					} else {
						SerialNumber bridgeSerial = new SerialNumber(serialNumber);
						int dbAddr = UnitUnravelTable.findDatabaseAddress(unitTable, bridgeSerial);
						// Only database addresses from 0 to 255 are used, and only when they
						// differ from the PCI's current address.
						if (dbAddr >= 0 && dbAddr <= 255) {
							logEvent("Unravel: Found PCI at address " + dbAddr + " in the database.");
							if (gatewayInfo.address != dbAddr) {
								targetAddress = dbAddr;
							}
						}
					}
				}
			}
			// With no target the gateway stays put and the method returns without the top-unit
			// fallback below.
			if (targetAddress == -1) {
				logEvent("Unravel: Gateway will not be moved.");
				return;
			}
			if (gatewayInfo.address == targetAddress) {
				logEvent("Unravel: Gateway is already at the appropriate address.");				
				return;
			}
	
			// ------------- Step 1 ----------------
			// Seek units at the gateway address and at the address we're moving the gateway to.
			
			logEvent("Unravel: Seeking at address " + formatAddress(gatewayInfo.address) + ".");
			// Both seekers are started before waiting on either, so the two addresses are searched
			// at the same time.
			AddressSeeker oS = seekers.startSeeker(gatewayInfo.address, getTask());
			logEvent("Unravel: Seeking at address " + formatAddress(targetAddress) + ".");
			AddressSeeker nS = seekers.startSeeker(targetAddress, getTask());
			waitForSeeker(oS);
			waitForSeeker(nS);
		
			// ------------- Step 2 ----------------
			// Unravel the new address to clear it.
	
			UnravelResult unraveledBridge = unravelRecursive(null, unitTable.get(targetAddress), true, false, false); 
			// Clearing the target with doNotReturnItem true leaves nothing at the target address,
			// so the gateway can move into it.
			unravelResult.merge(unraveledBridge);		
			seekers.release(nS);
	
			// ------------- Step 3 ----------------
			// Move the gateway unit
			boolean movePending = false;
			
			// Check to see if we produced a pending move to the destination address.
			if (unraveledBridge.pendingMoves.size() > 0) {
				// If clearing the target produced a pending move into the target itself, the
				// target is reserved for that unit and the gateway is not moved here.
				logEvent("Unravel: Checking pending movements.");
				for (UnitMove pendingMove : unraveledBridge.pendingMoves) {
					if (pendingMove.to.address == targetAddress) {
						movePending = true;
					}
				}
			}	   
			
			ReaddressResult result = null;
			if (! movePending) {
				ArrayList oSFL = oS.getSerials();
				// One serial at the gateway address allows a serial readdress, several stop the
				// move with a warning, and none falls back to an address readdress.
				if (oSFL.size() == 1) {
					// Readdress the unit with its serial number.
					SerialNumber serialNumber = (SerialNumber) oSFL.get(0);
					result = readdressSerial(serialNumber, gatewayInfo.address, targetAddress);
				} else if (oSFL.size() > 1) {
					logEvent("Unravel: WARNING - multiple serials returned at gateway address!");
				} else {
					result = readdressAddress(gatewayInfo.address, targetAddress, true); 
				}
				if (result != null && result.isSuccessful()) {
					int newPCIAddress = result.toAddress;
					reportUnravel(describeReaddress(result));
					// The old address is marked unsettled and no longer a gateway; the new address
					// takes the gateway flag only for a bridge and is marked settled so it is not
					// scanned again.
					gatewayInfo.scanPending = false;
					gatewayInfo.settled = false;
					gatewayInfo.gatewayUnit = false;
					UnitUnravelInfo newInfo = unitTable.get(newPCIAddress);
					if (newInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
					newInfo.gatewayUnit = isBridge;
					newInfo.scanPending = false;
					newInfo.settled = true;
					moveUnitModel(gatewayInfo.address, newPCIAddress);
					
					// When the PCI's address property no longer matches, it is updated and the
					// local network reloads the PCI.
					if (network.getPciAddress() != newPCIAddress) {
						logEvent("Unravel: Updating PCI address property to " + newPCIAddress);
						network.setPciAddress(newPCIAddress); 
						CBusBaseNetwork pciNetwork = getLocalNetwork();
						if (pciNetwork == null) {
							throw new CBusNetworkException("Unexpected error occurred when loading the local PCI network." );
						}
						pciNetwork.reloadPci(getTask());
					}
				}
			}
			// The gateway seeker is released here whether or not the move happened.
			seekers.release(oS);
	
			// ------------- Step 4 ----------------
			// Re-attempt the pending moves.
			if (movePending || (result != null && result.isSuccessful())) {
				// Pending moves are retried by serial only after the gateway has moved or a move
				// into the target was pending; any failure throws "Error restoring unit."
				if (unraveledBridge.pendingMoves.size() > 0) {
					logEvent("Unravel: Processing pending movements.");
					for (UnitMove pendingMove : unraveledBridge.pendingMoves) {
						ReaddressResult moveResult = readdressSerial(pendingMove.serial, pendingMove.from.address, pendingMove.to.address);
						if (moveResult != null && moveResult.isSuccessful()) {	
							reportUnravel(describeReaddress(moveResult));
							// The completed pending move is recorded on the same result as the
							// earlier moves.
							unraveledBridge.addMove(new UnitMove(this, pendingMove.from, pendingMove.to, pendingMove.serial));
							pendingMove.to.settled = true;
							pendingMove.to.scanPending = false;
							pendingMove.from.settled = false;
							pendingMove.from.scanPending = false;
							moveUnitModel(pendingMove.from.address, pendingMove.to.address);
							// The vacated source address is excluded from the final model update,
							// as only its destination holds the unit now.
							pendingMove.from.modelChanged = false;
							if (network.getPciAddress() != pendingMove.to.address) {
								logEvent("Unravel: Updating PCI address property to " + pendingMove.to.address);
								network.setPciAddress(pendingMove.to.address); 
								CBusBaseNetwork pciNetwork = getLocalNetwork();
								if (pciNetwork != null) {
									pciNetwork.reloadPci(getTask());				
								} else {
									throw new CBusNetworkException("Unexpected error occurred when loading the local PCI network." );
								}
							}
						} else {
							throw new CBusNetworkException("Error restoring unit.");
						}
					}
					// Pending moves are cleared after they are done so they are not handled a
					// second time.
					unraveledBridge.pendingMoves.clear();
				}
				// Returns after a successful or pending move; only a failed gateway readdress
				// falls through to the top-unit path below.
				return;
			}
			logEvent("Unravel: WARNING - failed to readdress gateway to the correct address!");
		}
	
		// Unravel the gateway address, stopping after the top unit has moved.
		UnravelResult topResult = unravelRecursive(null, gatewayInfo, true, true, false);
		// applyAddress is true in this call, so unravelRecursive returns after its first move and
		// the only recorded move is the top unit's.
		unravelResult.merge(topResult);
		UnitMove movedTopUnit = topResult.moves.size() > 0 ? topResult.moves.get(0) : null;
		// Without at least one move there is no top unit to follow, so this path throws.
		if (movedTopUnit == null) {
			throw new CBusNetworkException("Error unravelling top unit.");
		}
		reportUnravel("Unravel: Top unit was sent to " + formatAddress(movedTopUnit.to.address) + ".");
		logEvent("Unravel: Updating PCI address property to " + movedTopUnit.to.address);
		// The PCI address property follows the top unit, and the local network reloads the PCI at
		// its new address.
		network.setPciAddress(movedTopUnit.to.address);
		CBusBaseNetwork pciNetwork = getLocalNetwork();
		if (pciNetwork == null) {
			throw new CBusNetworkException("Unexpected error occurred when loading the local PCI network." );
		}
		pciNetwork.reloadPci(getTask());
		gatewayInfo.gatewayUnit = false;

		// Unravel the gateway address again if it is still occupied.
		boolean stillOccupied = true;
		// A wireless PCI can't trust the MMI read here, so the address is assumed still occupied
		// and searched again.
		if (!network.wirelessPci) {
			MMIResultMap addrToUnitSAL = readMmiMap();
			if (addrToUnitSAL.keySet().contains(gatewayInfo.address)) {					
				reportUnravel("Unravel: The unit address " + gatewayInfo.address + " is still occupied.");
			} else {
				stillOccupied = false;
				reportUnravel("Unravel: The unit address " + gatewayInfo.address + " is vacant.");
			}					
		} else {
			reportUnravel("Unravel: The unit address " + gatewayInfo.address + " may still be occupied (wireless).");					
		}
		// A new seek gathers the serials of what remains at the gateway address, and the address
		// is then fully cleared with doNotReturnItem true.
		if (stillOccupied) {
			logEvent("Unravel: Seeking again at address " + formatAddress(gatewayInfo.address) + ".");
			AddressSeeker newS = seekers.startSeeker(gatewayInfo.address, getTask());
			waitForSeeker(newS);
			seekers.release(newS);
			unravelResult.merge(unravelRecursive(null, gatewayInfo, true, false, false));
		} else {
			reportUnravel("Unravel: The unit address " + gatewayInfo.address + " is vacant.");
		}
		
		boolean restoreGateway = true;
		UnitUnravelInfo restoreInfo = gatewayInfo;
		CBusBaseNetwork upLinkNetwork;
		// For a bridge that may be readdressed, the restore target is the near-side network
		// address instead of the gateway address.
		if (isBridge && network.isBridgeReaddressAllowed() && (upLinkNetwork = network.getParentNetwork()) != null) {
			// If the top unit already landed on the near-side network address, it stays there.
			if (Integer.parseInt(upLinkNetwork.name) == movedTopUnit.to.address) {
				logEvent("Unravel: Not restoring gateway bridge back from " + formatAddress(movedTopUnit.to.address) + " as it's already at the right address.");
				restoreGateway = false;
			} else {
				// Clear the near-side network address so the top unit can be restored there.
				restoreInfo = unitTable.get(Integer.parseInt(upLinkNetwork.name));
				// The near-side address is searched and cleared so the top unit can be moved onto
				// it.
				if (restoreInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");

				logEvent("Unravel: Seeking at address " + formatAddress(restoreInfo.address) + ".");
				AddressSeeker newS = seekers.startSeeker(restoreInfo.address, getTask());
				waitForSeeker(newS);
				seekers.release(newS);
				unravelResult.merge(unravelRecursive(null, restoreInfo, true, false, false));
			}
		}
		
		// Do not restore a top unit known to the database if it is already at its database address.
		if (movedTopUnit.serial != null) {
			// A top unit whose database address equals where it now sits is not moved back.
			int topAddress = UnitUnravelTable.findDatabaseAddress(unitTable, movedTopUnit.serial);
			if (topAddress >= 0 && topAddress <= 255) {
				if (topAddress == movedTopUnit.to.address) {
					logEvent("Unravel: Not restoring top unit back from " + formatAddress(movedTopUnit.to.address) + 
							" as it's already at the right address.");
					restoreGateway = false;						
				}
			}
		}

		// And also not if the restore address needs to be kept clear.
		if (restoreInfo.keepClear) {
			// A keepClear restore address, such as 255 in unravelUnits, never receives the top
			// unit.
			logEvent("Unravel: Not restoring top unit back from " + formatAddress(movedTopUnit.to.address) + 
					" as " + formatAddress(restoreInfo.address) + " needs to be kept clear.");
			restoreGateway = false;						
		}

		// Nor if the restore address is still occupied.
		if (restoreGateway && !network.wirelessPci) {
			// The restore target is checked in MMI only for a wired PCI; an address that still
			// reports blocks the restore.
			MMIResultMap addrToUnitSAL = readMmiMap();
			if (addrToUnitSAL.keySet().contains(restoreInfo.address)) {
				logEvent("Unravel: top unit won't be restored to address " + restoreInfo.address + " because it is still occupied.");
				restoreGateway = false;
			}
		}

		if (restoreGateway) {
			logEvent("Unravel: Restoring top unit from " + formatAddress(movedTopUnit.to.address) + " to " +
					formatAddress(restoreInfo.address) + ".");
			// A failed restore, or one that lands anywhere other than the restore address, throws
			// after dumping state for debugging.
			ReaddressResult result = readdressSerial(movedTopUnit.serial, movedTopUnit.to.address, restoreInfo.address);
			if (result == null || !result.isSuccessful()) {
				dumpState(gatewayInfo.address);
				throw new CBusNetworkException("Error restoring top unit.");
			}
			if (result.toAddress != restoreInfo.address) {
				dumpState(gatewayInfo.address);
				dumpState(movedTopUnit.to.address);
				throw new CBusNetworkException("Error restoring top unit.");
			}
			// The restore address is settled and the top unit's temporary address is marked vacant
			// and unscanned.
			restoreInfo.settled = true;
			restoreInfo.scanPending = false;
			movedTopUnit.to.settled = false;
			movedTopUnit.to.scanPending = false;

			moveUnitModel(movedTopUnit.to.address, restoreInfo.address);
			// The temporary address is excluded from the final model update, as the unit has left
			// it.
			movedTopUnit.to.modelChanged = false;

			if (movedTopUnit.serial != null) {
				reportUnravel(describeReaddress(result));
			}
			reportUnravel("Unravel: Restored top unit to address " + formatAddress(restoreInfo.address) + ".");
			dumpState(gatewayInfo.address);
			
			// Only on a local network is the top unit the PCI, so only then does the PCI address
			// property follow it back.
			if (network.isLocalNetwork()) {
				logEvent("Unravel: Updating PCI address property to " + restoreInfo.address);
				network.setPciAddress(restoreInfo.address); 
				CBusBaseNetwork localPciNetwork = getLocalNetwork();
				if (localPciNetwork == null) {
					throw new CBusNetworkException("Unexpected error occurred when loading the local PCI network." );
				}
				localPciNetwork.reloadPci(getTask());
			}				
		}
		// Releases finished seekers left over from the searches above.
		seekers.cleanUp();
	}
	
	/**
	 * Dumps readdresser state only for a wireless PCI with debug enabled; otherwise it does
	 * nothing.
	 */
	private void dumpState(int address) {
		if (network.wirelessPci && debug) {
			UnitReaddresser uA = new UnitReaddresser(network, getTask());
			uA.dumpState(address);
		}
	}
	
	/**
	 * Polls (about 20 ms each) until the seeker completes or times out, then replaces the
	 * address's serial list with the seeker's serials, minus any serial that already failed to
	 * move from that address. A timed-out seeker still supplies whatever serials it has.
	 */
	private void waitForSeeker(AddressSeeker aS) {
		logEvent("Unravel DEBUG: Waiting for seeker at " + aS.getAddress());
		while (!aS.complete && ! aS.isTimedOut()) {
			pollCommandTimeout();
		}
		logEvent("Unravel DEBUG: Seeker finished at " + aS.getAddress());

		UnitUnravelInfo unitInfo = unitTable.get(aS.getAddress());
		if (unitInfo != null) {
			logEvent("Unravel DEBUG: unitInfo at " + unitInfo.address + 
					" has " + unitInfo.failedSerials.size() + " failed serials.");
			logEvent("Unravel DEBUG: unitInfo at " + unitInfo.address + " had " +
					unitInfo.serials.size() + " old serials.  Clearing...");
			// The old list is cleared first, so serials that no longer answer are dropped.
			unitInfo.serials.clear();
			ArrayList newSerials = aS.getSerials();
			logEvent("Unravel DEBUG: Seeker at " + aS.getAddress() + " has " + newSerials.size() + " new serials.");
			for (Object newSerial : newSerials) {
				SerialNumber serial = (SerialNumber) newSerial;
				// Skipping failed serials stops unravelRecursive from retrying a unit it could not
				// move; that unit is then left to the brute-force pass.
				if (!unitInfo.failedSerials.contains(serial)) {
					unitInfo.serials.add(serial);
				}
			}
			logEvent("Unravel DEBUG: unitInfo at " + unitInfo.address + " now has " + unitInfo.serials.size() + " new serials.");
		}                    
	}
	
	/**
	 * A null entry is rejected here, because seeker addresses are looked up in the table by the
	 * caller.
	 */
	private UnravelResult unravelUnit(UnitUnravelInfo unit) throws CBusNetworkException {
		if (unit == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
		// keepClear becomes doNotReturnItem, so a kept-clear address such as 255 ends with no unit
		// on it.
		UnravelResult unravelResult = unravelRecursive(null, unit, unit.keepClear, false, false);
		if ((unit.keepClear) && (network.getGatewayAddress() >= 0)) dumpState(unit.address);
		return unravelResult;
	}		
	
	/**
	 * Unravels the units at an address by moving each known serial number to another address.
	 * <p>
	 * Addresses already being unravelled further up the recursion are kept on a stack; a move
	 * towards one of them is recorded as a pending movement instead. If a unit cannot be moved
	 * by serial number, a brute-force unravel of the address is performed.
	 * 
	 * @param addressStack		- Addresses being unravelled further up the recursion.
	 * @param origin			- The address to unravel.
	 * @param doNotReturnItem	- If true, no unit is left at the origin address.
	 * @param applyAddress		- If true, return after the first unit has been moved.
	 * @param onUnitPort		- Passed on when looking for a free address.
	 * @return the moves made and the movements still pending.
	 * @throws CBusNetworkException if a free address can't be found or a unit can't be restored.
	 */
	private UnravelResult unravelRecursive(CBusNetworkUnraveller$UnitUnravelStack addressStack, UnitUnravelInfo origin, boolean doNotReturnItem, boolean applyAddress, 
			boolean onUnitPort) throws CBusNetworkException {
		// Each call has its own stack holding the addresses of all outer calls plus its origin, so
		// a nested call can tell when a destination is already being cleared further up.
		UnravelResult unravelResult = new UnravelResult(this);			
		CBusNetworkUnraveller$UnitUnravelStack localAS = new CBusNetworkUnraveller$UnitUnravelStack(this, addressStack);
				
		if (origin == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
		// Pushing the origin before any nested call is what lets a move back towards this address
		// be seen as a loop and deferred.
		localAS.add(origin.address);
		
		boolean firstPass = true;
		SerialNumber keepSerial = null;
		SerialNumber candidateSerial = null;
		UnitUnravelInfo returnUnit = null;
		SerialNumber returnSerial = null;
		
		// Clear the failed serials
		origin.failedSerials.clear();
		
		// An address with software burden is left alone, and an empty result is returned.
		if (origin.checkSoftwareBurden) {
			logEvent("Unravel: Checking for Software Burden at address " + formatAddress(origin.address) + ".");
			if (hasSoftwareBurden(origin.address)) {
				logEvent("Unravel: Software Burden found at address " + formatAddress(origin.address) + ".");
				reportUnravel("Unravel: WARNING - Cannot unravel address " + formatAddress(origin.address) + 
						" due to presence of Software Burden.");
				return unravelResult;				
			}
		}
		
		// With no serials known, only the brute-force pass can move anything.
		boolean bruteForce = origin.serials.size() == 0;
		boolean havePhysicalSerials = origin.serials.size() > 0;
		logEvent("Unravel: Beginning unravel of address " + formatAddress(origin.address) + ".");
		
		// Caps the serial passes at 30, so repeated re-seeks can't loop forever.
		int iTry = 30;
		while (havePhysicalSerials && iTry > 0) {
			iTry--;
			
	        logEvent("Unravel: Known serial numbers: " + origin.serialsToString());			
			for (SerialNumber curSerial : origin.serials) {					
				logEvent("Unravel: Unravelling serial " + curSerial.getText() + " at address " +
							formatAddress(origin.address) + ".");			
				// The code treats this serial value as a null serial: it is skipped and brute
				// force is requested for the address.
				if (curSerial.high.longValue() == 1048575L && curSerial.low.longValue() == 4095L) {
					logEvent("Unravel: Null serial found at address " + formatAddress(origin.address) + ".");
					bruteForce = true;
					continue;
				}
				
				UnitUnravelInfo destination = null;
				boolean unravelDestination = false;
				boolean returnLater = false;
				boolean deferMove = false;
				UnitUnravelInfo deferredDestination = null;
				
				// A gateway bridge unit goes to the address of its near-side network.
				boolean originIsBridge = !network.isLocalNetwork() && origin.gatewayUnit;
				// The gateway flag is cleared as soon as it is used, so later serials at this
				// address are not treated as the bridge.
				if (originIsBridge) {
					origin.gatewayUnit = false;
					if (network.isBridgeReaddressAllowed()) {
						CBusBaseNetwork upLinkNetwork = network.getParentNetwork();
						if (upLinkNetwork != null) {
							int upLinkAddress = Integer.parseInt(upLinkNetwork.name);
							logEvent("Unravel: Found near-side network at address " + upLinkAddress);
							// A bridge already on its near-side network address is moved off and
							// returned at the end, clearing the address under it.
							if (origin.address == upLinkAddress) {
								logEvent("Unravel: Flagging gateway unit to return to this address later.");                                       
								returnLater = true;
							} else {
								destination = unitTable.get(upLinkAddress);
								unravelDestination = true;
							}
						} else {
							logEvent("Unravel: WARNING - Could not find near-side network for bridge!");
						}
					}
				}

				// The last serial stays on the first pass only when nothing requires the address
				// to be cleared and no database is in use. For example, with serials A and B at 12
				// and no database, A goes to a free address, B becomes the candidate, and after
				// the pass B is reported as left in place.
				if (destination == null) {
					// Keep the last unit on this address if nothing else decides otherwise.
					if ((origin.serials.indexOf(curSerial) == origin.serials.size() - 1) &&
							(! doNotReturnItem) && 
							(! bruteForce) &&
							(! useDatabase) && 
							firstPass && 
							candidateSerial == null && 
							keepSerial == null) {
						destination = origin;
						candidateSerial = curSerial;
						logEvent("Unravel: Flagging unit to potentially remain at this address.");
					}
				}

				// Check if the unit is in the database
				if ((destination == null) && useDatabase) {
					// Only database addresses from 0 to 255 are used; other results leave the
					// destination to the free-address search.
					int dAddress = UnitUnravelTable.findDatabaseAddress(unitTable, curSerial);
					if (dAddress >= 0 && dAddress <= 255) {
						logEvent("Unravel: Found serial at address " + dAddress + " in the database.");
						if (origin.address == dAddress) {
							// A unit whose database address is this origin stays on the first pass
							// unless the address must be cleared; on a later pass it is moved away
							// and returned at the end.
							if (doNotReturnItem) {
								logEvent("Unravel: Cannot match database as directive is to clear this address.");							
							} else if (firstPass) {
								if (keepSerial == null) {
									destination = origin;
									keepSerial = curSerial;
									logEvent("Unravel: Flagging unit to remain at this address.");
								} else {
									logEvent("Unravel: Unexpected situation.  We already processed a unit with this serial.");
								}
							} else {
								logEvent("Unravel: Flagging unit to return to this address later.");
								returnLater = true;
							}
						} else {
							// A unit whose database address lies elsewhere is sent there after
							// that address has been cleared.
							destination = unitTable.get(dAddress);
							unravelDestination = true;
						}
					}
				} 

				// Clear the destination address first.
				if (destination != null && unravelDestination) {
					// A destination already on the stack would cycle, and a remote gateway bridge
					// is handled by unravelGateways. In both cases the unit goes to a free address
					// now, and a pending move to the real destination is recorded.
					if (localAS.contains(destination.address)) {
						logEvent("Unravel: WARNING - Infinite loop potential.  Resorting to pending movements to resolve.");
						deferMove = true;
						deferredDestination = destination;
						destination = null;
					} else if (!network.isLocalNetwork() && destination.gatewayUnit) {
						logEvent("Unravel: Bridge will not be moved - this will be handled elsewhere.");
						deferMove = true;
						deferredDestination = destination;
						destination = null;
					} else {
						// The destination is cleared with doNotReturnItem true before this unit
						// moves in, sharing this call's stack.
						unravelResult.merge(unravelRecursive(localAS, destination, true, false, onUnitPort));
					}
				}

				if (destination == null) {
					// A free address from the database is tried before any free address on the
					// network.
					destination = unitTable.findFreeDatabaseAddress(onUnitPort);
					if (destination == null) logEvent("Unravel: Unable to find a free address in both database and network.");
				}
				if (destination == null) {
					// Find a free address.
					destination = unitTable.findFreeAddress(onUnitPort);
					// With no free address at all, the run cannot continue and throws.
					if (destination == null) {
						logEvent("Unravel: Unable to find a free address.");
						throw new CBusNetworkException("Unable to find a free address.");
					}
				}
				
				// Move the unit
				if (destination != origin) {
					ReaddressResult result;
					// With one unit at the address, readdressSerial may move it by address; with
					// several, the serial-targeted command is used directly.
					if (origin.serials.size() == 1) {
						result = readdressSerial(curSerial, origin.address, destination.address);
					} else {
						result = readdressByCommand(curSerial, destination.address, origin.address);
					}
					if (result != null && result.isSuccessful()) {
						int newUnitAddress = result.toAddress;
						reportUnravel(describeReaddress(result));
						UnitUnravelInfo oUnitSt = unitTable.get(newUnitAddress);
						// The model follows the move before the table entry is checked.
						moveUnitModel(origin.address, newUnitAddress);
						if (oUnitSt == null) {
							throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
						}
						// The new address is settled and no longer pending, so the main scan won't
						// unravel it again.
						oUnitSt.settled = true;
						oUnitSt.scanPending = false;
						unravelResult.addMove(new UnitMove(this, origin, oUnitSt, curSerial));
						// In top-unit mode the first move ends the call; returns, deferrals and
						// brute force are all skipped.
						if (applyAddress) {
							return unravelResult;
						}
						// The first unit flagged to return is remembered; its keep or candidate
						// flags are dropped because it no longer sits at the origin.
						if (returnLater && returnUnit == null) {
							returnUnit = oUnitSt;
							returnSerial = curSerial;
							if (keepSerial != null && keepSerial.equals(curSerial)) {
								keepSerial = null;
							}
							if (candidateSerial != null && candidateSerial.equals(curSerial)) {
								candidateSerial = null;
							}
						}
						// The unit now sits on a free address; the pending move records where it
						// still has to go.
						if (deferMove) {
							logEvent("Unravel: Flagging a pending movement of unit from address " + 
									oUnitSt.address + " to address " + (deferredDestination == null ? "" : deferredDestination.address));
							unravelResult.pendingMoves.add(new UnitMove(this, oUnitSt, deferredDestination, curSerial));
						}
						// A successful move ends this serial's handling; only a failed move falls
						// through below.
						continue;
					}
					logEvent("Unravel: Unit at address " + formatAddress(origin.address) + " with " +
							"serial number " + curSerial.getText() + " failed to move to a new address.");						
					// Flag the serial as failed so it is not tried again
					origin.failedSerials.add(curSerial);
					// The failed serial is excluded from later passes, and the brute-force pass
					// afterwards handles what is left.
					bruteForce = true;
				}
			}
	
			// Another pass only happens if a re-seek finds serials or a kept unit has to be
			// processed again.
			havePhysicalSerials = false;
			
			// Seek the address again if many units answered or the network is wireless.
			boolean reseek = origin.serials.size() >= 6 && ! applyAddress;
			// A wireless network always re-seeks; a wired one only when six or more serials
			// answered and not in top-unit mode.
			if (network.wirelessPci) {
				reseek = true;
			}
			// A re-seek replaces the serial list, and another pass starts with whatever still
			// answers here.
			if (reseek) {
				AddressSeeker aUC = seekers.startSeeker(origin.address, getTask());
				waitForSeeker(aUC);
				havePhysicalSerials = origin.serials.size() > 0;
				seekers.release(aUC);
				continue;
			}
			
			// A candidate becomes the kept unit only when no database match already claimed the
			// address.
			origin.serials.clear();
			if (keepSerial == null && candidateSerial != null) {
				keepSerial = candidateSerial;
				candidateSerial = null;
			}
			if (keepSerial != null) {
				// The kept unit stays when the address need not be cleared and brute force is not
				// pending; otherwise it is queued for another pass with firstPass false, where the
				// rules above move it.
				if (! doNotReturnItem && ! bruteForce) {
					reportUnravel("Unravel: Unit at address " + formatAddress(origin.address) + " with " +
						"serial number " + keepSerial.getText() + " left in place.");
					origin.settled = true;
					continue;
				}
				origin.serials.add(keepSerial);
				havePhysicalSerials = true;
				firstPass = false;
			}
			// A candidate still set here also holds a database-kept unit; both are queued for the
			// next pass.
			if (candidateSerial != null) {
				origin.serials.add(candidateSerial);
				havePhysicalSerials = true;
				firstPass = false;
			}
		}
		
		// Brute force clears the address fully when a unit is to come back, so the returning unit
		// finds the address empty.
		if (bruteForce) {
			unravelResult.merge(bruteForceUnravel(origin, doNotReturnItem || returnUnit != null, applyAddress, onUnitPort));
		}
		// The unit that belongs here is moved back by serial after everything else has left; a
		// failure throws.
		if (returnUnit != null) {
			// Return the unit that belongs at this address.
			logEvent("Unravel: Returning unit at " + returnUnit.address + " back to " + origin.address);
			ReaddressResult result = readdressSerial(returnSerial, returnUnit.address, origin.address);
			if (result == null || !result.isSuccessful()) {
				throw new CBusNetworkException("Error restoring unit.");
			}
			reportUnravel(describeReaddress(result));
			origin.settled = true;
			origin.scanPending = false;
			returnUnit.settled = false;
			returnUnit.scanPending = false;
			moveUnitModel(returnUnit.address, origin.address);
			// The temporary address is excluded from the final model update, as the unit has left
			// it.
			returnUnit.modelChanged = false;
		}
		 
		// The lists are emptied so a later call on this address starts from a fresh seek.
		origin.failedSerials.clear();
		origin.serials.clear();
		return unravelResult;
	}

	/**
	 * Moves whatever answers at the origin to a free address by address readdress, then calls
	 * itself on that destination, and repeats on the origin until nothing more moves. It stops on
	 * "not moved" (status 2, origin settled), "no unit found" (status 1, flagged in the result) or
	 * any other failure. Each repeat takes another free address.
	 */
	private UnravelResult bruteForceUnravel(UnitUnravelInfo origin, boolean doNotReturnItem, boolean applyAddress, boolean onUnitPort) throws CBusNetworkException {
		UnravelResult unravelResult = new UnravelResult(this);			
 		
		// Readdress whatever answers at the origin address to a free address,
		// then repeat on the new address.
		logEvent("Unravel: performing brute-force unravel at address " + formatAddress(origin.address) + 
				" ( " + (doNotReturnItem ? "C " : "" + (applyAddress ? "1P " : "")) + ").");			
		
		// Find a free address.
		UnitUnravelInfo blindDestination = unitTable.findFreeAddress(onUnitPort);

		// No free address means nothing can be moved, so it throws.
		if (blindDestination == null) {
			logEvent("Unravel: Unable to find a free address.");
			throw new CBusNetworkException("Unable to find a free address.");
		}
		
		// Move the unit to the free address.
		ReaddressResult result = readdressAddress(origin.address, blindDestination.address, doNotReturnItem);
		// A null result is treated as a failure and throws.
		if (result == null) {
			throw new CBusNetworkException("The Readdress Result is empty.");
		}		
		if (result.status == 2) {
			logEvent("Unravel: Unit at address " + formatAddress(origin.address) + " was not moved.");			
			origin.settled = true;
			origin.scanPending = false;
			return unravelResult;
		}
		
		if (result.status == 1) {
			logEvent("Unravel: No unit was found at address " + formatAddress(origin.address));			
			unravelResult.noUnitFound = true;
			return unravelResult;
		}
		
		if (! result.isSuccessful()) {
			logEvent("Unravel: Unit at address " + formatAddress(origin.address) + 
					" failed to move to a new address.");
			return unravelResult;
		}
		
		int newPCIAddress = result.toAddress;
		
		// When the gateway address is emptied, the PCI address property follows the moved unit and
		// the local network reloads the PCI.
		if (origin.address == network.getGatewayAddress()) {
			logEvent("Unravel: Updating PCI address property to " + newPCIAddress);
			network.setPciAddress(newPCIAddress); 
			localNetwork = getLocalNetwork();
			if (localNetwork == null) {				
				throw new CBusNetworkException("Local PCI Network is not available.");
			}
			localNetwork.reloadPci(getTask());				
		}				
		
		// Looked up before the progress line so the move is reported even if the entry turns out
		// to be missing.
		UnitUnravelInfo destination = unitTable.get(newPCIAddress);
		
		reportUnravel(describeReaddress(result));
		
		if (destination == null) {
			throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
		}
		// The destination is settled but left pending, and the nested call below clears it
		// straight away.
		destination.settled = true;
		destination.scanPending = true;
		unravelResult.addMove(new UnitMove(this, origin, destination));					
		
		// Clear the unit we've just shifted.			
		UnravelResult blindResult = bruteForceUnravel(destination, false, false, onUnitPort);
		// The nested call starts with doNotReturnItem false and in full mode.
		unravelResult.merge(blindResult);
		
		// If nothing answers at the destination, the move did not take; the origin is marked
		// failed, which also stops the repeat below.
		if (blindResult.noUnitFound) {
			logEvent("Unravel: Confirmed that no units moved from address " +
					formatAddress(origin.address) + " to address " + 
					formatAddress(destination.address) + ".");
			destination.settled = false;
			destination.scanPending = false;
			origin.settled = true;
			origin.scanPending = false;
			reportUnravel("Unravel: Units at address " +	formatAddress(origin.address) + " failed to unravel.");
			origin.unravelFailed = true;
		}
		
		// The model moves the unit object even when the move was found not to have taken.
		moveUnitModel(origin.address, newPCIAddress);
		// Repeats on the origin, for example moving a second unit off address 12, until a pass
		// reports no unit; top-unit mode makes one move only.
		if (! applyAddress && ! origin.unravelFailed) {
			unravelResult.merge(bruteForceUnravel(origin, doNotReturnItem, applyAddress, onUnitPort));
		}

		return unravelResult;
	}
	
	/** 
	 * Reads the MMI start-up information of the network.
	 * @return the MMI status of every unit address that reported.
	 * @throws CBusNetworkException if the MMI request fails.
	 */
	private MMIResultMap readMmiMap() throws CBusNetworkException {
		// Runs the MMI command under this session and listener; a null result gives an empty map,
		// which callers read as no address reporting.
		MMICommand mMINetwork = new MMICommand(network);
		MMIResult mMIResult = mMINetwork.execute(getTask(), 
				listener, false);
		MMIResultMap mmiResult = new MMIResultMap();
		MmiEntry resultItem;  //  Filling the Map object
		// Only addresses with an entry are put in the map, so containsKey means the address
		// reported.
		if (mMIResult != null) {
			for (int idx = 0; idx < CBusNetwork.MAX_UNITS; idx++) {
				if (mMIResult.hasEntry(idx)) {
					resultItem = new MmiEntry();
					resultItem.setData(mMIResult.data[idx]);
					mmiResult.put(idx, resultItem);
				}
			}
		}
		return mmiResult;
	}
	
	/**
	 * Uses the serial readdress command only when the unit object at the origin is a
	 * CBus2PCILocalable passing isVersion54OrLater or a CBus2Bridge passing checkFirmwareVersion;
	 * a negative origin is never used as an index. Otherwise, or with a null serial, it falls back
	 * to an address readdress that scans for the unit.
	 */
	private ReaddressResult readdressSerial(SerialNumber serialNumber, int originAddress, int destinationAddress) throws CBusNetworkException {
		ReaddressResult result;
		boolean useByCommand = ((originAddress >= 0) && (((network.units[originAddress] instanceof CBus2PCILocalable) && ((CBus2PCILocalable) network.units[originAddress]).isVersion54OrLater(getTask())) || 
					((network.units[originAddress] instanceof CBus2Bridge) && ((CBus2Bridge) network.units[originAddress]).checkFirmwareVersion(getTask())))) 
					?  true : false;

		if (serialNumber == null || ! useByCommand) {
			result = readdressAddress(originAddress, destinationAddress, true);
		} else {
			result = readdressByCommand(serialNumber, destinationAddress, originAddress);
		}
		return result;
	}
	
	/**
	 * Sends a serial-targeted readdress with local SAL switched off first. A wired PCI gets one
	 * attempt with a 2000 ms timeout; a wireless PCI gets three attempts with 4000 ms each and a
	 * 2-second pause between them. After each unanswered attempt the destination is searched for
	 * the serial, and after the last failure the result gets status 3.
	 */
	private ReaddressResult readdressByCommand(SerialNumber serialNumber, int destinationAddress, int originAddress) throws CBusNetworkException {
		ReaddressResult reaResult = new ReaddressResult(originAddress);
		
		// Disable SAL on the PCI while readdressing
		if (!salDisabled) disableLocalSal();
		
		int repeatCount = 1;
		int timeOutInMs = 2000;
		if (network.wirelessPci) {
			repeatCount = 3;
			timeOutInMs = 4000;
		}
		
		while (repeatCount > 0) {
			SerialReaddressCommand command = new SerialReaddressCommand();
			command.listener = getTask();			
			command.setNetwork(network);
			
			command.setTarget(serialNumber, destinationAddress);
			// No response is required, so an incomplete command is not an error; the seek below
			// checks the outcome instead.
			command.setResponseExpected(false);
			// Timeout.
			command.setTimeout(timeOutInMs);
			
			try {				
				// A send exception ends the readdress at once with no further attempts.
				command.send();
			} catch (CBusCommandException cEx) {
				logEvent("Unravel: Exception while readdressing - " + cEx.getMessage());
				throw new CBusNetworkException(cEx.getMessage());
			}
			
			if (command.isComplete()) {
				// A reply address wins over the requested one; without it the unit is assumed to
				// be at the destination.
				if (command.replyAddress >= 0) {
					logEvent("Unravel: Received response confirming readdress of unit with serial number " + 
							serialNumber.getText() + " to address " + formatAddress(command.replyAddress) + ".");
					reaResult.setMoved(command.replyAddress, serialNumber);
					return reaResult;
				}
				logEvent("Unravel: Received response confirming readdress of unit with serial number " + 
						serialNumber.getText() + ".  Assuming it is now at address " + formatAddress(destinationAddress) + ".");
				reaResult.setMoved(destinationAddress, serialNumber);
				return reaResult;
			}
			
			logEvent("Unravel: No response received while readdressing unit with serial number " + 
					serialNumber.getText() + " to address " + formatAddress(destinationAddress) + ".");
			
			repeatCount--;
			// The pause only happens between wireless attempts, not after the last one.
			if (network.wirelessPci && repeatCount > 0) {
				logEvent("Unravel: Waiting for possible wireless message storm to pass.");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
					// ignore
				}
			}
			
			// Check if the unit is at the address now.
			logEvent("Unravel: Checking for serial number " + 
					serialNumber.getText() + " at address " + formatAddress(destinationAddress) + ".");
			// The search runs after every unanswered attempt, including the last, so a move that
			// did happen without a reply is still confirmed.
			AddressSeeker aS = seekers.startSeeker(destinationAddress, getTask());
			try {
				waitForSeeker(aS);
				ArrayList found = aS.getSerials();
				for (Object item : found) {
					// Serials are compared by their toString text.
					if (((SerialNumber) item).toString().equals(serialNumber.toString())) {
						logEvent("Unravel: Confirmed unit with serial number " + 
							serialNumber.getText() + " is now at address " + formatAddress(destinationAddress) + ".");
						reaResult.setMoved(destinationAddress, serialNumber);
						return reaResult;
					}
				}
			} finally {
				// The seeker is released even when the wait or the comparison throws.
				seekers.release(aS);
			}
		}
		
		logEvent("Unravel: Giving up on readdressing unit with serial number " + 
				serialNumber.getText() + " to address " + formatAddress(destinationAddress) + ".");
		
		// all retries failed
		reaResult.status = 3;
		// Status 3 is only set when every attempt went unconfirmed; callers then see isSuccessful
		// fail.
		return reaResult;
	}
	
	private ReaddressResult readdressAddress(int originAddress, int destinationAddress, boolean scanForUnit) throws CBusNetworkException {
		ReaddressResult result;
		UnitReaddresser uA = new UnitReaddresser(network, getTask());
		// scanForUnit is passed inverted to readdressWithRetries; the other arguments are fixed.
		result = uA.readdressWithRetries(originAddress, destinationAddress, !scanForUnit, true ,false, 0);
		return result;
	}
	
	/**
	 * Moves the unit object from the origin slot to the destination slot, fixes its stored
	 * address, sends change advice, and flags both addresses so updateNetworkModel re-identifies
	 * them at the end.
	 */
	private void moveUnitModel(int originAddress, int destinationAddress) throws CBusNetworkException {
		logEvent("Unravel: Updating internal model and issuing change advice");
		// The object is copied before the origin slot is cleared; the reverse order would lose it.
		network.units[destinationAddress] = network.units[originAddress];
		ChangeAdvice.networkChanged(network.signature);
		if (network.units[destinationAddress] != null) {
			network.units[destinationAddress].setAddressRaw(destinationAddress);
		}
		// The origin slot is emptied and the advice reports it removed and the destination added.
		network.units[originAddress] = null;
		network.unitChangeAdvice.unitRemoved(originAddress, false);
		network.unitChangeAdvice.unitAdded(destinationAddress);
		UnitUnravelInfo originInfo = unitTable.get(originAddress);
		if (originInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
		// Callers that later move the unit back reset one of these flags so that address is not
		// re-identified.
		originInfo.modelChanged = true;
		UnitUnravelInfo destinationInfo = unitTable.get(destinationAddress);
		if (destinationInfo == null) throw new CBusNetworkException("Fail to get the Unit Address Unravel Information.");
		destinationInfo.modelChanged = true;
	}
	
	/**
	 * Re-identifies every address flagged by moveUnitModel and reports what unit object, if any,
	 * is found there.
	 */
	private void updateNetworkModel() {
		for (UnitUnravelInfo uItem : unitTable.entries.values()) {
			if (uItem.modelChanged) {
				reportUnravel("Unravel: Updating network model at address " + formatAddress(uItem.address));		
				network.identifyUnit(getTask(), uItem.address);
				if (network.units[uItem.address] != null) {
					reportUnravel("Unravel: Unit object  address=" + uItem.address + " type=" + network.units[uItem.address].typeName  + " version=" + network.units[uItem.address].getVersionString() + " serial=" + network.units[uItem.address].getSerialNumber() + " catalog=" + network.units[uItem.address].getCatalogNumber());
				} else {
					reportUnravel("Unravel: No unit objects at address " + uItem.address);
				}
			}
		}
	}
	
	/**
	 * Shows an address in decimal followed by its hex byte form in parentheses, for example "12
	 * (0x" + the toHexByte text of 12 + ")".
	 */
	private static String formatAddress(int uAddress) {
		return uAddress + " (0x" + ByteStringUtil.toHexByte(uAddress) + ")";
	}

	/**
	 * Leaves every field at its Java default, so no network, unit table or seeker bundle is set.
	 */
	public CBusNetworkUnraveller() {
	}

	/**
	 * Finds the specification file for a unit type and build number, throws PPException when there
	 * is none, then parses and loads it.
	 */
	public static ParsedUnitSpec loadUnitSpecification(String name, String buildNumber) throws PPException {
		String uI = CBusUnitSpecification.findSpecificationFile(name, buildNumber);
		ParsedUnitSpec spI;
		if ( uI == null ) {
			throw new PPException("No unit specification available for unit type " + name + ", version " + buildNumber);
		}
		spI = new ParsedUnitSpec(uI);
		spI.load();
		return(spI);
	}

	/**
	 * Parses and loads a specification from the given file name without any lookup; load failures
	 * surface as PPException.
	 */
	public static ParsedUnitSpec loadUnitSpecFile(String fN) throws PPException {
		ParsedUnitSpec spI;
		spI = new ParsedUnitSpec(fN);
		spI.load();
		return(spI);
	}

	/**
	 * Opens a unit specification file relative to the configured specification directory.
	 */
	private static InputStreamReader openSpecStream(String fileName) throws PPException {
		// A null file name is rejected before any path is built.
		if ( fileName == null ) {
			throw new PPException("Bad specification filename");
		}
        URL baseUrl = null;

		try {
	        // The base directory comes from the configuration key pp.spec-base-directory,
	        // defaulting to "unitspec/", and is resolved against the working directory.
	        File dir = new File(GlobalConfig.get(
            	"pp.spec-base-directory",
                "unitspec/"));
		    baseUrl = dir.toURI().toURL();
		} catch ( MalformedURLException m ) {
			throw new PPException("Unknown/bad base directory for unit specification.");
		}
		URL usUrl = null;
		try {
			// The name is resolved relative to the base directory URL; a name that is itself an
			// absolute URL is used as it stands.
			usUrl = new URL(baseUrl, fileName);
		} catch ( MalformedURLException m ) {
			throw new PPException("Can't parse unit spec filename: " + fileName);
		}
	    try {
	    	// The caller owns the returned reader and must close it; opening failures are wrapped
	    	// in PPException.
	    	URLConnection c = usUrl.openConnection();
	    	return( new InputStreamReader(c.getInputStream()) );
	    } catch ( UnknownServiceException e ) {
	    	throw new PPException("Unable to read spec file: " + e.getMessage());
	    } catch ( IOException e) {
	    	throw new PPException("I/O error reading spec file " + e.getMessage());
	    }
	}
		
}
