/*
 * Moves a unit from one bus address to another and reports the outcome in a ReaddressResult. A
 * readdress first queries the source address for how many units answer and for an unlock code,
 * then sends a readdress command carrying that code, and judges success from the acks and naks or
 * from a follow-up query of the destination. On wireless-PCI networks it then sends a status
 * request to the new address and, when the gateway's firmware allows, clears the gateway's cache
 * entry for the old address by switching parameter pages, writing the address and switching back
 * to page 0. Every command shares one lazily created AccessSession as its listener. Static helpers
 * validate that CGL model addresses lie in 0 to 255 and render a model tree as indented text.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.core.CBusUnitSpecification;
import com.brinono.cgate.cgl.CglException;
import com.brinono.cgate.cgl.model.Application;
import com.brinono.cgate.cgl.model.Group;
import com.brinono.cgate.cgl.model.Level;
import com.brinono.cgate.cgl.model.Network;
import com.brinono.cgate.cgl.model.Root;
import com.brinono.cgate.sys.SysEvent;

public class UnitReaddresser {
	/**
	 * Source of the log signature, the settings, the unit table and the wireless gateway address,
	 * and the network every command is sent on.
	 */
	private CBusBaseNetwork network; 
	/**
	 * May be null from the constructors; getLog fills it in on first use.
	 */
	private AccessSession log;
	private ClockFixListener unitList;
	/**
	 * Passed to prepareUnit before each query; stays false unless the three-argument constructor
	 * sets it.
	 */
	private boolean allowUnlock = false;
	
	public UnitReaddresser(CBusBaseNetwork network, AccessSession log) {
		this.network = network;
		this.log = log;
	}
	
	public UnitReaddresser(CBusBaseNetwork network, AccessSession log, boolean allowUnlock) {
		this.network = network;
		this.log = log;
		this.allowUnlock = allowUnlock;
	}
	
	/**
	 * Creates one session named after the network the first time it is needed, so every later
	 * query and readdress command shares it as listener.
	 */
	private AccessSession getLog() {
		if (log == null) {
			log = new AccessSession("Network " + network.name + " Unit Readdress");
		}
		return log;
	}
	
	/**
	 * Writes to the system event log at a fixed level and code under the network's signature.
	 */
	private synchronized void log(String message) {
		SysEvent.log(7, 753, network.signature, message);
	}
	
	/**
	 * Tries up to maxTries + 1 times and stops early once a result reports success; for example,
	 * with maxTries 2, attempts run at count 0, 1 and 2, and the last result is returned whatever
	 * its status. A negative maxTries skips the loop and returns null, and any exception from an
	 * attempt ends the retries at once.
	 */
	public final ReaddressResult readdressWithRetries(int sourceAddress, int destAddress, boolean leaveLoneUnit, boolean suppressErrorMessage, boolean confirmReaddressOnTimeout, int maxTries) throws CBusNetworkException {
		int count = 0;
		ReaddressResult result = null;
		while (count <= maxTries) {
			if (result != null && result.isSuccessful()) return result;
			result = readdressOnce(sourceAddress, destAddress, leaveLoneUnit, suppressErrorMessage, confirmReaddressOnTimeout);
			count++;
		}
		return result;
	}
	
	/**
	 * Status 1 means no unit answered, 2 means a lone unit was left in place, and 0 means the
	 * readdress was sent. An unreadable unlock code, a send failure, an unsuppressed negative
	 * acknowledge or an empty destination during confirmation throws instead.
	 */
	private ReaddressResult readdressOnce(int sourceAddress, int destAddress, boolean leaveLoneUnit, boolean suppressErrorMessage, boolean confirmReaddressOnTimeout) throws CBusNetworkException {
		ReaddressResult result = new ReaddressResult(sourceAddress);
		// Runs before the query, so the query sees the unit in whatever state prepareUnit leaves
		// it.
		network.prepareUnit(getLog(), sourceAddress, allowUnlock);
		UnitQueryCommand query = queryUnit(sourceAddress);
		if (query.getUnitCount() == 0) {
			log("Readdress: no units found at address " + formatAddress(sourceAddress) + ".");
			result.status = 1;
			return result;
		}
		// With one unit and leaveLoneUnit set, status 2 is returned without readdressing;
		// with several units the readdress goes ahead regardless.
		if (query.getUnitCount() == 1) {
			log("Readdress: exactly one unit found at address " + formatAddress(sourceAddress) + ".");
			if (leaveLoneUnit) {
				result.status = 2;
				return result;
			}
		} else {
			log("Readdress: multiple units found at address " + formatAddress(sourceAddress) + ".");
		}
		
		//a negative unlock code means none could be read
		int unlock_code = query.getUnlockCode();
		if (unlock_code < 0) {
			log("Readdress: invalid unlock code obtained from address " + formatAddress(sourceAddress) + ".");
			throw new CBusNetworkException("Invalid unlock code obtained from address " + sourceAddress + ".");
		}
		
		log("Readdress: readdressing unit with unlock code " + formatAddress(unlock_code) + " at address "
			+ Integer.toString(sourceAddress) + " to address " + formatAddress(destAddress) + ".");
		ReaddressCommand command;
		(command = new ReaddressCommand()).setReaddress(sourceAddress, 78, destAddress, unlock_code);
		// command2 is the same object as command; the fields below configure the readdress before
		// it is sent.
		ReaddressCommand command2;
		(command2 = command).priority = 7;
		command2.setResponseExpected(true);
		command2.setTimeout(2000);
		command2.listener = getLog();
		command2.setNetwork(network);
		command2.retryOverride = 0;
		command2.autoCheck = false;
		// A send failure is reported on the command exception and then rethrown as a network
		// exception, so readdressWithRetries stops.
		try {
			command2.send();
		} catch (CBusCommandException e) {
			e.report();
			throw new CBusNetworkException(e.getMessage());
		}
		// When errors are suppressed, the negative acknowledges are only logged and the attempt
		// carries on as if the unit may have moved.
		if(command2.isNegativeAck()) {
			if (!suppressErrorMessage) {
				CBusBaseNetwork network;
				SysEvent.log(5, 840, (network = this.network).signature,
						"Readdress: Received Negative Acknowledge response from unit " + Integer.toString(sourceAddress));	
				throw new CBusNetworkException("Negative Acknowledge received from address " + sourceAddress + ".");
			} else {
				log("Readdress: Received " + command2.nakCount + " negative acknowledge(s) while readdressing unit with unlock code "
						+ formatAddress(unlock_code) + " at address " + formatAddress(sourceAddress) + " to address " + formatAddress(destAddress) + ".  Ignoring these.");
			}
		}
		// Any acknowledge counts as success; with none, the destination is queried only when
		// confirmReaddressOnTimeout is set, and otherwise the move is assumed and status 0 is
		// still returned.
		if(command2.ackCount > 0) {
			log("Readdress: Received " + command2.ackCount + " acknowledge(s) while readdressing unit with unlock code "
					+ formatAddress(unlock_code) + " at address " + formatAddress(sourceAddress) + " to address " + formatAddress(destAddress) + ".");
		} else if(confirmReaddressOnTimeout) {
			log("Readdress: No response while readdressing unit with unlock code "
				+ formatAddress(unlock_code) + " at address " + formatAddress(sourceAddress) + " to address " + formatAddress(destAddress) + ".");
			query = queryUnit(destAddress);
			if (query.getUnitCount() <= 0) {
				throw new CBusNetworkException("No units found at destination address " + formatAddress(destAddress) + ".");
			} else {
				log("Readdress: Confirmed at least one unit exists at destination address " + formatAddress(destAddress) + ".  Assuming unit was moved.");
			}
		} else {
			log("Readdress: No response while readdressing unit with unlock code "
					+ formatAddress(unlock_code) + " at address " + formatAddress(sourceAddress) + " to address " + formatAddress(destAddress) + ".  Assuming it was moved, needs to be confirmed.");
		}
		
		log("Readdress: Readdressed unit with unlock code " + formatAddress(unlock_code) + " from address " + formatAddress(sourceAddress) + " to address " + formatAddress(destAddress) + ".");
		
		// The status request goes to the new address, and the cache entry cleared is the one for
		// the old address.
		if (network.wirelessPci) {
			sendRequest(destAddress);
			if (canClearGatewayCache()) {
				clearGatewayCache(sourceAddress);
			}
		}
		
		result.status = 0;
		result.toAddress = destAddress;
		result.pending = false;
		return result;
	}
	
	/**
	 * Returns the sent query so the caller can read its unit count and unlock code; autoCheck is
	 * off and a send failure becomes a network exception.
	 */
	private UnitQueryCommand queryUnit(int address) throws CBusNetworkException {
		UnitQueryCommand query;
		(query = new UnitQueryCommand()).listener = getLog();
		query.setNetwork(network);
		query.setQuery(address, 32);
		query.priority = 2;
		query.setResponseExpected(true);
		query.setTimeout(2000);
		query.autoCheck = false;
		try {
			query.send();
		} catch (CBusCommandException e) {
			e.report();
			throw new CBusNetworkException(e.getMessage());
		}
		return query;
	}
	
	/**
	 * Returns false on a non-wireless network or when the gateway address is negative; otherwise
	 * the gateway unit's version string must compare at or above "2.3.4", a compareVersions result
	 * of zero or more.
	 */
	public final boolean canClearGatewayCache() {
		int gateway_address;
		if (network.wirelessPci == true) {
			if ((gateway_address = network.getWirelessGatewayAddress()) < 0) {
				log("Readdress: Warning - cannot identify wireless gateway address in order to check the cache clear capability.");
				return false;
			} else {
				CBusUnit unit;
				if (CBusUnitSpecification.compareVersions((unit = network.units[gateway_address]).versionString, "2.3.4") >= 0) {
					log("Readdress: Will be able to clear wireless gateway cache.");
					return true;
				} else {
					log("Readdress: Will not be able to clear wireless gateway cache.");
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when the network's unravel.debug setting is yes.
	 */
	public final boolean isDebugEnabled() {
		// A missing setting falls back to "no"; "YES" or "Yes" also enable it because the
		// comparison ignores case.
		return network.getSetting("unravel.debug", "no").equalsIgnoreCase("yes");
	}
	
	/**
	 * Logs what answers at the address: how many units and the first one's unlock code.
	 */
	public final void dumpState(int address) {
		// Never throws: a failed query is logged with its message in place of the counts.
		try {
			UnitQueryCommand query = queryUnit(address);
			log("Readdress: state at address " + formatAddress(address) + ": " + query.getUnitCount() + " unit(s), unlock code " + query.getUnlockCode() + ".");
		} catch (CBusNetworkException e) {
			log("Readdress: state at address " + formatAddress(address) + " unknown: " + e.getMessage());
		}
	}
	
	/**
	 * Fire-and-forget: no response is awaited and send errors are ignored, but the gateway cache
	 * clear still follows when possible.
	 */
	private void sendCommandThenClear(int address, int command_type) {
		CBusStatusCommand status_command;
		(status_command = new CBusStatusCommand()).attach(getLog(), network);
		status_command.configure(command_type, 1);
		status_command.setResponseExpected(false);
		try {
			status_command.send();
		} catch (CBusCommandException e) {
		}
		if(canClearGatewayCache()) {
			clearGatewayCache(address);
		}
	}
	
	/**
	 * Configured with the address itself and sent without waiting for a response; a send error is
	 * ignored.
	 */
	private void sendRequest(int address) {
		CBusStatusCommand request_command;
		(request_command = new CBusStatusCommand()).attach(getLog(), network);
		request_command.configure(address, 1);
		request_command.setResponseExpected(false);
		try {
			request_command.send();
		} catch (CBusCommandException e) {
		}
	}
	
	/**
	 * Steps run in a fixed order: switch the gateway to page 222, write the address into parameter
	 * 173, then return to page 0. If the first page switch gets no response, nothing is written
	 * and there is nothing to restore.
	 */
	public final void clearGatewayCache(int address) {
		int gateway_address;
		SetPageCommand command1;
		if ((gateway_address = network.getWirelessGatewayAddress()) < 0) {
			log("Readdress: Warning - cannot identify wireless gateway address in order to clear the cache.");
			return;
		} else {
			// Set only after the page switch completes, so the catch block restores page 0 only
			// when the gateway has actually left it.
			boolean pageSwitched = false;
			try {
				log("Readdress: clearing gateway cache.");
				(command1 = new SetPageCommand()).attach(getLog(), network);
				command1.setPage(gateway_address, 222);
				command1.send();
				if (!command1.isComplete()) {
					log("Readdress: No response to page command");
					return;
				}
				pageSwitched = true;
				UnitParamWriteCommand command2;
				(command2 = new UnitParamWriteCommand()).attach(getLog(), network);
				command2.setNetwork(network);
				command2.setParameter(gateway_address, 173, 173, address);
				command2.send();
				// Store failures are only logged; the page is still switched back afterwards.
				if (!command2.isComplete()) {
					log("Readdress: No response to store command");
				}
				if (command2.isNegativeAck()) {
					log("Readdress: Negative acknowledge to store command");
				}
				
				SetPageCommand command3;
				(command3 = new SetPageCommand()).attach(getLog(), network);
				command3.setPage(gateway_address, 0);
				command3.send();
				if (!command3.isComplete()) {
					log("Readdress: No response to page command");
				}
				return;
			} catch(CBusCommandException e) {
				log("Readdress: Error executing command");
				if (pageSwitched) {
					SetPageCommand restore;
					(restore = new SetPageCommand()).attach(getLog(), network);
					restore.setPage(gateway_address, 0);
					try {
						restore.send();
					} catch (CBusCommandException e2) {
						log("Readdress: Error executing command");
					}
				}
			}
		}
	}
	
	/**
	 * Shows the decimal value followed by its hex form in parentheses, for log messages.
	 */
	private static String formatAddress(int address) {
		return address + " (0x" + ByteStringUtil.toHexByte(address) + ")";
	}
	
	/**
	 * Leaves every field at its default value.
	 */
	public UnitReaddresser() {
	
	}
	
	/** Generate a human-readable summary of all networks, applications,
	 * groups, and levels contained in a Root object. */
	private static String describeTree(Root root) {
		// Each nesting level indents by two more spaces: network, application, group, then level.
		String out = "";
		out += "Root: cglVersion=" + root.getCglVersion() + " createdBy=" + root.getCreatedBy() + "\n";
		for (Network net : root.getNetworks()) {
			out += "  Network: address=" + net.getAddress() + " name=" + net.getName() + "\n";
			for (Application app : net.getApplications()) {
				out += "    Application: address=" + app.getAddress() + " name=" + app.getName() + "\n";
				for (Group group : app.getGroups()) {
					out += "      Group: address=" + group.getAddress() + " name=" + group.getName() + "\n";
					for (Level level : group.getLevels()) {
						out += "        Level: address=" + level.getAddress() + " name=" + level.getName();
					}
				}
			}
		}
		return out;
	}
	
	/** Validate a network.  Throws if it is null or its address is
	 * outside 0 to 255. */
	public static void validateNetwork(Network network) throws CglException {
		// Null is rejected before any getter is called; address 255 passes while 256 and -1 throw.
		if (network == null) throw new CglException("Network is null.");
		if (network.getAddress() < 0 | network.getAddress() > 255) throw new CglException("Invalid address " + network.getAddress() + " for network '" + network.getName() + "'.");
	}
	
	/** Validate an application.  Throws if it is null or its address is
	 * outside 0 to 255. */
	public static void validateApplication(Application application) throws CglException {
		// Same null-then-range check as validateNetwork, with the application named in the
		// message.
		if (application == null) throw new CglException("Application is null.");
		if (application.getAddress() < 0 | application.getAddress() > 255) throw new CglException("Invalid address " + application.getAddress() + " for application '" + application.getName() + "'.");
	}
	
	/** Validate a group.  Throws if it is null or its address is
	 * outside 0 to 255. */
	public static void validateGroup(Group group) throws CglException {
		// Same null-then-range check, applied to a group.
		if (group == null) throw new CglException("Group is null.");
		if (group.getAddress() < 0 | group.getAddress() > 255) throw new CglException("Invalid address " + group.getAddress() + " for group '" + group.getName() + "'.");
	}
	
	/** Validate a level.  Throws if it is null or its address is
	 * outside 0 to 255. */
	public static void validateLevel(Level level) throws CglException {
		// Same null-then-range check, applied to a level.
		if (level == null) throw new CglException("Level is null.");
		if (level.getAddress() < 0 | level.getAddress() > 255) throw new CglException("Invalid address " + level.getAddress() + " for level '" + level.getName() + "'.");
	}
}
