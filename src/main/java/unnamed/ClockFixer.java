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

/**
 * Finds and repairs clock generation on a C-Bus network: queries each unit's clock status and
 * enables or disables clocks so that at most a requested number stay enabled.
 */
public class ClockFixer {
    private AccessSession fixer;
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
     * One access session is created lazily and reused for every status query and parameter write
     * made by this instance.
     */
    private AccessSession getFixer() {
        if (fixer == null) {
            fixer = new AccessSession("Network " + network.networkId + " Fixer");
        }            
        return fixer;
    }
    
    
    /**
     * Messages go to the listener (if any) and are always posted as a system event; logEvent below
     * posts the event only.
     */
    public synchronized void log(String Message) {
        if (listener != null) {
            Long now = Long.valueOf(System.currentTimeMillis());
            listener.onMessage(Message);
            listener.update();
        }
        SysEvent.post(7, 753, network.objectAddress, Message);
    }   

    
    private synchronized void logEvent(String Message) {
        SysEvent.post(7, 753, network.objectAddress, Message);
    }
    
        
    /**
     * MMI must succeed before any unit is queried, otherwise a CBusNetworkException is thrown.
     * Units that do not answer are logged and left out, so the list may be shorter than the unit
     * table or empty.
     */
    public final ArrayList<ClockStatus> getClockUnits(boolean Verbose) throws CBusNetworkException {
        boolean gotMMI = network.requestMmi(getFixer(), null, false);
        if (! gotMMI) {
            throw new CBusNetworkException("MMI failed.");
        }
        ArrayList<ClockStatus> clockUnits = new ArrayList<ClockStatus>();
        for (Integer addr : (ArrayList<Integer>) network.unitTable.getUnitAddresses()) {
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
     * The operation lock is held for the whole run and released in the finally block; a non-null
     * result from lock means another operation already holds it, and this call throws without
     * touching any clock.
     */
    public final void fixClocks(int MaxClocks) throws CBusNetworkException {
        if (network.operationLock.lock(network) != null) {
            log("FAILED - Operation already in progress.");
            throw new CBusNetworkException("Operation already in progress.");
        }
        try {
            // The gateway clock is switched on first if it is off, before the units are surveyed,
            // so the survey sees it enabled.
            checkGatewayClock(false);
            
            CBusBaseNetwork near = getLocalNetwork();
            if (near == null) {
                throw new CBusNetworkException("Local PCI Network is not available.");
            }
            int gatewayAddr = near.getLocalUnitAddress();

            int fixCount;
            int nClocks = MaxClocks;


            // A unit with zero clocks keeps action UNKNOWN throughout and is never touched.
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
                // Priorities 1 to 5 each stop once fixCount reaches MaxClocks. Example: MaxClocks
                // 1 with two enabled masters keeps the first in list order, and priority 6
                // disables the second.
                if (fixCount >= nClocks)
                    break;
                if (cfd.status.clockCount > 0 && cfd.status.enabledCount > 0 && cfd.status.masterCount > 0) {
                    cfd.action = ClockFixData.ClockAction.DO_NOTHING;
                    fixCount += 1;
                }
            }
            
            // Priority 2: keep the enabled gateway clock:
            for (ClockFixData cfd : clockFixes) {
                if (fixCount >= nClocks)
                    break;
                // Only clocks still UNKNOWN are considered from here on, so a unit claimed by an
                // earlier priority is never counted twice.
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
                    // The first clock to be enabled when none has been kept is marked
                    // ENABLE_FIRST_CLOCK so that it is applied before the other enables.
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
                // Priority 6 ignores the limit: any clock-capable unit still unassigned that has
                // an enabled clock is disabled, and one already disabled is left alone.
                if (cfd.action == ClockFixData.ClockAction.UNKNOWN
                &&  cfd.status.clockCount > 0) {
                    if (cfd.status.enabledCount > 0) {
                        // already past limit in enabling clocks
                        if (cfd.status.masterCount > 0) {
                            // A unit reporting a master clock gets DISABLE_LAST_CLOCK, which is
                            // applied after all other disables.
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
            
            // Actions are applied in a fixed order: first enable, other enables, plain disables,
            // then master disables. Clocks are enabled before any are disabled.
            for (ClockFixData cfd : clockFixes) {
                if (cfd.action == ClockFixData.ClockAction.ENABLE_FIRST_CLOCK) {
                    // A failure on one unit is logged and does not stop the remaining changes.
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
            network.operationLock.unlock(network);

        }        
    }
    
    
    /**
     * Returns the gateway's status, or null if it did not answer; in that case nothing is changed.
     * A disabled gateway clock is enabled, and a failure there propagates as CBusNetworkException.
     */
    public final ClockStatus checkGatewayClock(boolean Verbose) throws CBusNetworkException {
        CBusBaseNetwork near = getLocalNetwork();
        if (near == null) {
            throw new CBusNetworkException("Local PCI Network is not available.");
        }
        
        ClockStatus status;
        int unitaddr = near.getLocalUnitAddress();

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
     * Enables the gateway clock unconditionally, without querying its status first.
     */
    public final void enableGatewayClock() throws CBusNetworkException {
        CBusBaseNetwork near = getLocalNetwork();
        if (near == null) {
            throw new CBusNetworkException("Local PCI Network is not available.");
        }
        
        int unitaddr = near.getLocalUnitAddress();
        setClockEnabled(unitaddr, true);                    
        log("Gateway clock at address " + unitaddr + " is now enabled.");
    }

    
    /**
     * Walks the near-side chain until a local network is found and caches it. A null result is not
     * cached, so later calls search again.
     */
    public CBusBaseNetwork getLocalNetwork() {
        if (localNetwork == null) {

            if (network.isLocal()) {
                localNetwork = network;
            } else {
                CBusBaseNetwork near = network;
                while (! near.isLocal()) {
                    logEvent("Fix: finding near-side network for " + near.networkId + ".");
                    near = near.getNearSideNetwork();
                    if (near == null) {
                        logEvent("Fix: WARNING - Could not locate the local network!");
                        return null;
                    }
                    logEvent("Fix: traversing near-side network: " + near.networkId);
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
        cmd.session = getFixer();

        // Queries status item 16 with a 2000 ms timeout; each response line that parses to at
        // least one integer counts as one clock.
        cmd.configure(unitAddress, 16);
        cmd.setTimeout(2000);
        
        try {
            cmd.execute();
        } catch (CBusCommandException e) {
            return null;
        }

        if (cmd.isFailed()) {
            return null;
        } else {
            status = new ClockStatus(Integer.valueOf(unitAddress));
        }

        // Only the first integer of each line is decoded, as bit flags; the counts are totals
        // across all of the unit's clocks.
        for (String line : cmd.getResponseLines()) {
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
     * Returns true on success; every failure, including a missing catalog, unit or unit type, or a
     * unit type that does not support clocks, is rethrown as CBusNetworkException.
     */
    public boolean setClockEnabled(int Unit, boolean Enabled) throws CBusNetworkException {
        PPInjector pp;
        pp = new PPInjector(network, network.getUnit(Unit), getFixer());
        try {
            UnitCatalog catalog = null;
            try {
                // A catalog exception is swallowed here so that it is reported through the null
                // check as a PPInjectorException.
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
            String unitType = pp.unit.getUnitType();
            if (unitType == null || catalog.clockCapableTypes == null) {
                throw new CBusDeviceException("Unexpected error occurred: Unit type information is missing.");
            }
            if (!catalog.clockCapableTypes.contains(unitType)) {
                throw pp.new PPInjectorException("Unit type " + unitType + " does not support clock");
            }
            // Writes ClockGenEnable as "1" or "0".
            pp.setParameter("ClockGenEnable", Enabled ? "1" : "0", false);
            return true;
            
        } catch (PPInjector.PPInjectorException e) {
            throw new CBusNetworkException("Set clock failed: " + e.getMessage());

        } catch (CBusDeviceException e) {
            throw new CBusNetworkException("Set clock failed: " + e.getMessage());
        }
    }
    
    
    private ClockFixer() {
    }
   

    /**
     * Registers handlers with the supplied {@link CommandRegistry2}.
     *
     * @param commandRegistry the {@code CommandRegistry2} to which the
     *                        handlers will be added.
     * @param connection      the connection passed to each handler.
     */
    public static void registerHandlers(CommandRegistry2 commandRegistry, Connection connection) {
        // Clears the registry before registering, so handlers from a previous call do not remain.
        commandRegistry.reset();
        commandRegistry.register(SqlHandlerAlfa.class, new SqlHandlerAlfa(connection));
        commandRegistry.register(SqlHandlerBravo.class, new SqlHandlerBravo(connection));
        commandRegistry.register(SqlHandlerCharlie.class, new SqlHandlerCharlie(connection));
        commandRegistry.register(SqlHandlerDelta.class, new SqlHandlerDelta(connection));
        commandRegistry.register(SqlHandlerEcho.class, new SqlHandlerEcho(connection));
        commandRegistry.register(SqlHandlerFoxtrot.class, new SqlHandlerFoxtrot(connection));
        commandRegistry.register(SqlHandlerGolf.class, new SqlHandlerGolf(connection));
        commandRegistry.register(SqlHandlerHotel.class, new SqlHandlerHotel(connection));
        commandRegistry.register(SqlHandlerIndia.class, new SqlHandlerIndia(connection));
        commandRegistry.register(SqlHandlerJuliett.class, new SqlHandlerJuliett(connection));
        commandRegistry.register(SqlHandlerKilo.class, new SqlHandlerKilo(connection));
        commandRegistry.register(SqlHandlerLima.class, new SqlHandlerLima(connection));
        commandRegistry.register(SqlHandlerMike.class, new SqlHandlerMike(connection));
        commandRegistry.register(SqlHandlerNovember.class, new SqlHandlerNovember(connection));
        commandRegistry.register(SqlHandlerOscar.class, new SqlHandlerOscar(connection));
        commandRegistry.register(SqlHandlerPapa.class, new SqlHandlerPapa(connection));
        commandRegistry.register(SqlHandlerQuebec.class, new SqlHandlerQuebec(connection));
        commandRegistry.register(SqlHandlerRomeo.class, new SqlHandlerRomeo(connection));
        commandRegistry.register(SqlHandlerSierra.class, new SqlHandlerSierra(connection));
        commandRegistry.register(SqlHandlerTango.class, new SqlHandlerTango(connection));
        commandRegistry.register(SqlHandlerUniform.class, new SqlHandlerUniform(connection));
        commandRegistry.register(SqlHandlerVictor.class, new SqlHandlerVictor(connection));
        commandRegistry.register(SqlHandlerWhiskey.class, new SqlHandlerWhiskey(connection));
        commandRegistry.register(SqlHandlerXray.class, new SqlHandlerXray(connection));
        commandRegistry.register(SqlHandlerYankee.class, new SqlHandlerYankee(connection));
        commandRegistry.register(SqlHandlerZulu.class, new SqlHandlerZulu(connection));
        commandRegistry.register(SqlHandlerAlpha.class, new SqlHandlerAlpha(connection));
        commandRegistry.register(SqlHandlerBeta.class, new SqlHandlerBeta(connection));
        commandRegistry.register(SqlHandlerGamma.class, new SqlHandlerGamma(connection));
        commandRegistry.register(SqlHandlerEpsilon.class, new SqlHandlerEpsilon(connection));
        commandRegistry.register(SqlHandlerZeta.class, new SqlHandlerZeta(connection));
        commandRegistry.register(SqlHandlerEta.class, new SqlHandlerEta(connection));
        commandRegistry.register(SqlHandlerTheta.class, new SqlHandlerTheta(connection));
        commandRegistry.register(SqlHandlerIota.class, new SqlHandlerIota(connection));
        commandRegistry.register(SqlHandlerKappa.class, new SqlHandlerKappa(connection));
        commandRegistry.register(SqlHandlerLambda.class, new SqlHandlerLambda(connection));
        commandRegistry.register(SqlHandlerMu.class, new SqlHandlerMu(connection));
        commandRegistry.register(SqlHandlerNu.class, new SqlHandlerNu(connection));
        commandRegistry.register(SqlHandlerXi.class, new SqlHandlerXi(connection));
        commandRegistry.register(SqlHandlerOmicron.class, new SqlHandlerOmicron(connection));
        commandRegistry.register(SqlHandlerPi.class, new SqlHandlerPi(connection));
        commandRegistry.register(SqlHandlerRho.class, new SqlHandlerRho(connection));
        commandRegistry.register(SqlHandlerSigma.class, new SqlHandlerSigma(connection));
        commandRegistry.register(SqlHandlerTau.class, new SqlHandlerTau(connection));
        commandRegistry.register(SqlHandlerUpsilon.class, new SqlHandlerUpsilon(connection));
        commandRegistry.register(SqlHandlerPhi.class, new SqlHandlerPhi(connection));
        commandRegistry.register(SqlHandlerChi.class, new SqlHandlerChi(connection));
        
        commandRegistry.register(SqlHandlerPsi.class, new SqlHandlerPsi(connection));
        commandRegistry.register(SqlHandlerOmega.class, new SqlHandlerOmega(connection));
        commandRegistry.register(SqlHandlerRed.class, new SqlHandlerRed(connection));
        commandRegistry.register(SqlHandlerOrange.class, new SqlHandlerOrange(connection));
        commandRegistry.register(SqlHandlerYellow.class, new SqlHandlerYellow(connection));
        commandRegistry.register(SqlHandlerGreen.class, new SqlHandlerGreen(connection));
        commandRegistry.register(SqlHandlerBlue.class, new SqlHandlerBlue(connection));
        commandRegistry.register(SqlHandlerIndigo.class, new SqlHandlerIndigo(connection));

        commandRegistry.register(SqlHandlerViolet.class, new SqlHandlerViolet(connection));
        commandRegistry.register(SqlHandlerViolet.class, new SqlHandlerViolet(connection));
        
        commandRegistry.register(SqlHandlerAmber.class, new SqlHandlerAmber(connection));
        commandRegistry.register(SqlHandlerSilver.class, new SqlHandlerSilver(connection));
        commandRegistry.register(SqlHandlerGold.class, new SqlHandlerGold(connection));
        commandRegistry.register(SqlHandlerCopper.class, new SqlHandlerCopper(connection));
        commandRegistry.register(SqlHandlerBronze.class, new SqlHandlerBronze(connection));
        commandRegistry.register(SqlHandlerIvory.class, new SqlHandlerIvory(connection));
        commandRegistry.register(SqlHandlerCrimson.class, new SqlHandlerCrimson(connection));
    }
}
