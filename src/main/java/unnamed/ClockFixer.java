/*
 * Finds the clock generators on a C-Bus network and changes them so that no more than a given
 * number stay enabled. Each address marked present in the network's MMI table is asked for its
 * clock flags by queryClockStatus, which turns the reply into ClockStatus counts. fixClocks ranks
 * the units by priority and picks one action for each, then applies the actions through
 * setClockEnabled, which writes the ClockGenEnable parameter with a PPInjector. The gateway
 * address comes from the nearest local network, found by walking parent networks and cached in
 * localNetwork. fixClocks holds the network's operationLock for its whole run, and messages go to
 * the optional listener and to SysEvent.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cbus.core.CBusUnitSpecException;
import com.brinono.cgate.cbus.core.CBusUnitSpecification;
import com.brinono.cgate.cbus.core.fix.ClockFixData;
import com.brinono.cgate.cbus.dev.CBusDeviceException;
import com.brinono.cgate.cbus.pp.PPInjector;
import com.brinono.cgate.sys.SysEvent;

import java.sql.Connection;
import java.util.ArrayList;

public class ClockFixer {
    /**
     * Created lazily by getFixer and then reused as the listener for the MMI run, for status
     * commands and for parameter writes.
     */
    private AccessSession fixer;
    /**
     * Cached result of getLocalNetwork; it stays null until a local network is found, so a failed
     * search is tried again on the next call.
     */
    private CBusBaseNetwork localNetwork;
    private CBusBaseNetwork network;
    private ClockFixListener listener;
    private Long lastTimestamp;

    public ClockFixer(CBusBaseNetwork Network, ClockFixListener Listener) {
        localNetwork = null;
        network = Network;
        listener = Listener;
    }  

    
    /**
     * Builds the session, named after the network, on the first call and returns that same
     * instance on every later call.
     */
    private AccessSession getFixer() {
        if (fixer == null) {
            fixer = new AccessSession("Network " + network.name + " Fixer");
        }            
        return fixer;
    }
    
    
    /**
     * The message reaches the listener, which is flushed at once, only when one was supplied; the
     * SysEvent record is written in every case.
     */
    public synchronized void log(String Message) {
        if (listener != null) {
            Long now = Long.valueOf(System.currentTimeMillis());
            listener.println(Message);
            listener.flush();
        }
        SysEvent.log(7, 753, network.signature, Message);
    }   

    
    /**
     * Records only to the system event log and never to the listener, so it carries progress
     * detail that the user does not see.
     */
    private synchronized void logEvent(String Message) {
        SysEvent.log(7, 753, network.signature, Message);
    }
    
        
    /**
     * Runs the unit MMI first so that network.mmiTable is current, then queries each present
     * address in index order. An address that does not answer is logged and left out, so the list
     * can be shorter than the number of present units.
     */
    public final ArrayList<ClockStatus> getClockUnits(boolean Verbose) throws CBusNetworkException {
        network.runUnitMmi(null, getFixer(), false);
        ArrayList<ClockStatus> clockUnits = new ArrayList<ClockStatus>();
        // The index into mmiTable.entries is used directly as the unit address.
        for (Integer addr : java.util.stream.IntStream.range(0, network.mmiTable.entries.length).filter(i -> network.mmiTable.entries[i].isPresent()).boxed().toArray(Integer[]::new)) {
            ClockStatus status = queryClockStatus(addr.intValue());
            if (status != null) {
                clockUnits.add(status);
                if (Verbose) {
                    log(ClockReportFormatter.format(status));
                }
            } else {
                log("Failed to obtain output unit summary from address " + addr + ".");
            }
        }
        return clockUnits;
    }
    

    /**
     * MaxClocks caps how many clocks are kept or enabled: priorities 1 to 5 stop once fixCount
     * reaches it, and priority 6 disables whatever enabled clocks are left. Example: MaxClocks=1,
     * an enabled master at 5 and an enabled non-master at 12. Priority 1 keeps 5 (fixCount=1),
     * priorities 2 to 5 break at once, and priority 6 gives 12 DISABLE_CLOCK. With MaxClocks=0,
     * every enabled clock is disabled.
     */
    public final void fixClocks(int MaxClocks) throws CBusNetworkException {
        // A non-null result means the lock is already held. The exception is thrown before the
        // try, so unlock is not called for a lock this call never took.
        if (network.operationLock.lock(network) != null) {
            log("FAILED - Operation already in progress.");
            throw new CBusNetworkException("Operation already in progress.");
        }
        try {
            // Enables the gateway clock if it is off, before the units are queried. When that
            // succeeds, the gateway reads as enabled below and falls under the "keep" priorities.
            checkGatewayClock(false);
            
            CBusBaseNetwork near = getLocalNetwork();
            if (near == null) {
                throw new CBusNetworkException("Local PCI Network is not available.");
            }
            // Compared against each status address in priorities 2 and 4.
            int gatewayAddr = near.getPciAddress();

            int fixCount;
            int nClocks = MaxClocks;


            ArrayList<ClockStatus> units = getClockUnits(false);

            // ...and record the results in a data array:
            ArrayList<ClockFixData> clockFixes = new ArrayList<ClockFixData>();
            fixCount = 0;
            for (ClockStatus unit : units) {
                ClockFixData cfd = new ClockFixData(unit);
                clockFixes.add(cfd);
            }

            // Decide on action for each clock.
            // Priority 1: keep enabled master clocks:
            for (ClockFixData cfd : clockFixes) {
                if (fixCount >= nClocks)
                    break;
                // Only this first pass ignores the current action, because it runs before any
                // other pass has set one.
                if (cfd.status.clockCount > 0 && cfd.status.enabledCount > 0 && cfd.status.masterCount > 0) {
                    cfd.action = ClockFixData.ClockAction.DO_NOTHING;
                    fixCount += 1;
                }
            }
            
            // Priority 2: keep the enabled gateway clock:
            for (ClockFixData cfd : clockFixes) {
                if (fixCount >= nClocks)
                    break;
                if (cfd.action == ClockFixData.ClockAction.UNKNOWN
                &&  cfd.status.address == gatewayAddr
                &&  cfd.status.clockCount > 0 && cfd.status.enabledCount > 0) {
                    cfd.action = ClockFixData.ClockAction.DO_NOTHING;
                    fixCount += 1;
                }
            }

            // Priority 3: keep other enabled clocks:
            for (ClockFixData cfd : clockFixes) {
                if (fixCount >= nClocks)
                    break;
                if (cfd.action == ClockFixData.ClockAction.UNKNOWN
                &&  cfd.status.clockCount > 0 && cfd.status.enabledCount > 0) {
                    cfd.action = ClockFixData.ClockAction.DO_NOTHING;
                    fixCount += 1;
                }
            }

            // Priority 4: enable the gateway clock if it is disabled:
            for (ClockFixData cfd : clockFixes) {
                if (fixCount >= nClocks)
                    break;
                if (cfd.action == ClockFixData.ClockAction.UNKNOWN
                &&  cfd.status.address == gatewayAddr
                &&  cfd.status.clockCount > 0 && cfd.status.enabledCount == 0) {
                    // ENABLE_FIRST_CLOCK is chosen only when nothing has yet been kept or enabled,
                    // which means the network has no running clock. Its pass is applied before
                    // every other enable.
                    if (fixCount == 0) {
                        cfd.action = ClockFixData.ClockAction.ENABLE_FIRST_CLOCK;
                        
                    } else {
                        cfd.action = ClockFixData.ClockAction.ENABLE_CLOCK;
                    }
                    fixCount += 1;
                }
            }
            
            // Priority 5: enable other disabled clocks:
            for (ClockFixData cfd : clockFixes) {
                if (fixCount >= nClocks)
                    break;
                if (cfd.action == ClockFixData.ClockAction.UNKNOWN
                &&  cfd.status.clockCount > 0 && cfd.status.enabledCount == 0) {
                    if (fixCount == 0) {
                        cfd.action = ClockFixData.ClockAction.ENABLE_FIRST_CLOCK;
                    } else {
                        cfd.action = ClockFixData.ClockAction.ENABLE_CLOCK;
                    }
                    fixCount += 1;
                }
            }

            // Priority 6: going to need to disable any other enabled clocks:
            for (ClockFixData cfd : clockFixes) {
                // This pass ignores fixCount, so any unit left with a clock gets an action here:
                // an enabled one is disabled and a disabled one is left alone. Units reporting
                // clockCount 0 are never touched.
                if (cfd.action == ClockFixData.ClockAction.UNKNOWN
                &&  cfd.status.clockCount > 0) {
                    if (cfd.status.enabledCount > 0) {
                        // already past limit in enabling clocks
                        if (cfd.status.masterCount > 0) {
                            // Masters get their own action so that they are switched off in the
                            // very last pass, after every non-master disable.
                            cfd.action = ClockFixData.ClockAction.DISABLE_LAST_CLOCK;
                        } else {
                            cfd.action = ClockFixData.ClockAction.DISABLE_CLOCK;
                        }
                    } else {
                        cfd.action = ClockFixData.ClockAction.DO_NOTHING;
                    }
                }
            }
            
            // Fix them all. Start by logging what's being kept unmodified.
            for (ClockFixData cfd : clockFixes) {
                if (cfd.action == ClockFixData.ClockAction.DO_NOTHING && cfd.status.enabledCount > 0) {
                    if (cfd.action == ClockFixData.ClockAction.DO_NOTHING && cfd.status.masterCount > 0) {
                        log("Keeping the master clock at address " + cfd.status.address + " enabled.");
                    } else {
                        log("Keeping the clock at address " + cfd.status.address + " enabled.");
                    }
                }
            }
            
            // The apply passes run in a fixed order: first clock, other enables, non-master
            // disables, then master disables. The network therefore gains clocks before it loses
            // any. A failure on one unit is logged and the loop moves on, so these errors do not
            // leave fixClocks.
            for (ClockFixData cfd : clockFixes) {
                if (cfd.action == ClockFixData.ClockAction.ENABLE_FIRST_CLOCK) {
                    try {
                        setClockEnabled(cfd.status.address, true);
                        log("First clock at address " + cfd.status.address + " is now enabled.");
                    } catch (CBusNetworkException e) {
                        log("First clock at address " + cfd.status.address + " could NOT be enabled: " + e.getMessage());
                    }
                }
            }

            for (ClockFixData cfd : clockFixes) {
                if (cfd.action == ClockFixData.ClockAction.ENABLE_CLOCK) {
                    try {
                        setClockEnabled(cfd.status.address, true);
                        log("Clock at address " + cfd.status.address + " is now enabled.");
                    } catch (CBusNetworkException e) {
                        log("Clock at address " + cfd.status.address + " could NOT be enabled: " + e.getMessage());
                    }
                }
            }
            
            for (ClockFixData cfd : clockFixes) {
                if (cfd.action == ClockFixData.ClockAction.DISABLE_CLOCK) {
                    try {
                        setClockEnabled(cfd.status.address, false);
                        log("Clock at address " + cfd.status.address + " is now disabled.");
                    } catch (CBusNetworkException e) {
                        log("Clock at address " + cfd.status.address + " could NOT be disabled: " + e.getMessage());
                    }
                }
            }
            
            for (ClockFixData cfd : clockFixes) {
                if (cfd.action == ClockFixData.ClockAction.DISABLE_LAST_CLOCK) {
                    try {
                        setClockEnabled(cfd.status.address, false);
                        log("Master clock at address " + cfd.status.address + " is now disabled.");
                    } catch (CBusNetworkException e) {
                        log("Master clock at address " + cfd.status.address + " could NOT be disabled: " + e.getMessage());
                    }
                }
            }
        } finally {
            // In finally, so the lock is released even when a lookup or query throws.
            network.operationLock.unlock(network);

        }        
    }
    
    
    /**
     * Queries the gateway's own address and enables its clock only when the unit answered and
     * reports no enabled clock. The status returned is the one read before any change, so
     * enabledCount stays 0 even after enabling. If the unit does not answer, the result is null
     * and nothing is changed. Exceptions from setClockEnabled propagate to the caller.
     */
    public final ClockStatus checkGatewayClock(boolean Verbose) throws CBusNetworkException {
        CBusBaseNetwork near = getLocalNetwork();
        if (near == null) {
            throw new CBusNetworkException("Local PCI Network is not available.");
        }
        
        ClockStatus status;
        int unitaddr = near.getPciAddress();

        status = queryClockStatus(unitaddr);
        if (status != null) {
            if (Verbose) {
                log(ClockReportFormatter.format(status));
            }
            if (status.enabledCount == 0) {
                // clock is disabled
                logEvent("Fix: setting clock...");
                setClockEnabled(unitaddr, true);                    
                log("Gateway clock at address " + unitaddr + " is now enabled.");

            }
        }
        return status;
    }
    

    /**
     * Enables the gateway clock without querying it first, so it writes the parameter even when
     * the clock is already on.
     */
    public final void enableGatewayClock() throws CBusNetworkException {
        CBusBaseNetwork near = getLocalNetwork();
        if (near == null) {
            throw new CBusNetworkException("Local PCI Network is not available.");
        }
        
        int unitaddr = near.getPciAddress();
        setClockEnabled(unitaddr, true);                    
        log("Gateway clock at address " + unitaddr + " is now enabled.");
    }

    
    /**
     * Walks getParentNetwork from this network until a network reports isLocalNetwork. If the
     * chain ends first, null is returned and nothing is cached.
     */
    public CBusBaseNetwork getLocalNetwork() {
        if (localNetwork == null) {

            if (network.isLocalNetwork()) {
                localNetwork = network;
            } else {
                CBusBaseNetwork near = network;
                while (! near.isLocalNetwork()) {
                    logEvent("Fix: finding near-side network for " + near.name + ".");
                    near = near.getParentNetwork();
                    if (near == null) {
                        logEvent("Fix: WARNING - Could not locate the local network!");
                        return null;
                    }
                    logEvent("Fix: traversing near-side network: " + near.name);
                }
                localNetwork = near;
            }
        }
        return localNetwork;
    }

    
    // Returns null when the unit gives no usable answer.
    private ClockStatus queryClockStatus(int unitAddress) {
        ClockStatus status;
        CBusStatusCommand cmd;
        
        cmd = new CBusStatusCommand();
        cmd.setNetwork(network);
        cmd.listener = getFixer();

        cmd.configure(unitAddress, 16);
        cmd.setTimeout(2000);
        
        try {
            cmd.send();
        } catch (CBusCommandException e) {
            return null;
        }

        // A command that finished sending but is not complete is treated the same as a send
        // exception: no status.
        if (!cmd.isComplete()) {
            return null;
        } else {
            status = new ClockStatus(Integer.valueOf(unitAddress));
        }

        // Each reply line that parses to at least one integer counts as one clock, and only the
        // first integer's bits are read. For example, ns[0]=131 (128+2+1) adds to the master,
        // enabled and synced counts. A complete reply with no parsable lines gives a status with
        // every count 0 rather than null.
        for (String line : cmd.getLines()) {
            int[] ns = cmd.parseInts(line);
            if (ns != null && ns.length > 0) {
                status.clockCount += 1;
                // bit 0: master clock
                if ((ns[0] & 1) == 1) {
                    status.masterCount += 1;
                }
                // bit 1: clock enabled
                if ((ns[0] & 2) == 2) {
                    status.enabledCount += 1;
                }
                // bit 7: clock synced
                if ((ns[0] & 128) == 128) {
                    status.syncedCount += 1;
                }
            }
        }
        return status;
    }
    
    
    /**
     * Checks the catalog, the unit and clock support for the unit's type, then writes "1" or "0"
     * to ClockGenEnable. PPInjector and device exceptions are rethrown as CBusNetworkException
     * with a "Set clock failed" prefix. The method returns true on success and never returns
     * false.
     */
    public boolean setClockEnabled(int Unit, boolean Enabled) throws CBusNetworkException {
        PPInjector pp;
        pp = new PPInjector(network, network.getUnit(Unit), getFixer());
        try {
            UnitCatalog catalog = null;
            try {
                // A CBusUnitSpecException leaves catalog null, which then becomes "No unit catalog
                // available".
                catalog = CBusUnitSpecification.getCatalog();
            } catch (CBusUnitSpecException e) {
                // a missing catalog is reported below
            }
            if (catalog == null) {
                throw pp.new PPInjectorException("No unit catalog available");
            }
            if (pp.unit == null) {
                throw pp.new PPInjectorException("No unit available");
            }
            String unitType = pp.unit.getTypeName();
            if (unitType == null || catalog.clockCapableTypes == null) {
                throw new CBusDeviceException("Unexpected error occurred: Unit type information is missing.");
            }
            if (!catalog.clockCapableTypes.contains(unitType)) {
                throw pp.new PPInjectorException("Unit type " + unitType + " does not support clock");
            }
            pp.setParameter("ClockGenEnable", Enabled ? "1" : "0", false);
            return true;
            
        } catch (PPInjector.PPInjectorException e) {
            throw new CBusNetworkException("Set clock failed: " + e.getMessage());

        } catch (CBusDeviceException e) {
            throw new CBusNetworkException("Set clock failed: " + e.getMessage());
        }
    }
    
    
    /**
     * Not usable from outside the class; instances come only from the two-argument constructor.
     */
    private ClockFixer() {
    }
   

}
