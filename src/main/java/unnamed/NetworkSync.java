/*
 * Runs a staged synchronisation of one network as a pointer-driven state machine. runSync takes
 * the network's operation lock, resets progress and loops; each pass dispatches on the pointer,
 * does one step and advances it: init and PCI, unit MMI discovery, type and version queries,
 * bridges, one unit address at a time from 0 upward, then the application check. The loop ends at
 * the finished or failed sentinel. checkCanContinue runs between steps: it blocks while paused,
 * and a killed listener, an unreachable network or an abort status stop the sync. Messages go to
 * an optional output listener and to a cache that is replayed on attach. completeSyncAndSchedule
 * publishes the result, then resets progress.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.sync.NetworkSyncFinishedEvent;
import com.brinono.cgate.debug.DebugStrings;
import com.brinono.cgate.project.ProjectTagUpdateException;
import com.brinono.cgate.sys.SysEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * All mutable sync state lives in instance fields shared between the run loop and the control
 * methods (pause, resume, haltSync, attachOutput). Of these, only aborted is volatile, and only
 * scanUnits and syncUnits are synchronized.
 */
public final class NetworkSync implements SyncControl, Debuggable {

    // ---- Stage constants ----
    private static final int IDLE = 0;
    private static final int INIT = 1;
    private static final int MMI = 2;
    private static final int TVS = 3;
    private static final int PCI = 4;
    private static final int BRIDGE = 5;
    private static final int UNITS = 6;
    private static final int APP = 7;

    /**
     * Indexed directly by the stage constants 0 to 7, so the array order must match them. A stage
     * value outside the array makes setStage and getDebugStrings throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] STAGE_NAMES = {
        "idle", "init", "mmi", "tvs", "pci", "bridge", "units", "app"
    };

    // ---- Pointer sentinel values ----
    private static final int POINTER_FINISHED = -99;
    /**
     * The negative values mark stage steps and are moved between explicitly, not by arithmetic.
     * The run order is init (-6), unit MMI (-3), type/version (-2), bridge (-1), unit addresses 0
     * and up, app MMI (-4), then finished (-99). Failed (-98) can replace any of them.
     */
    private static final int POINTER_FAILED = -98;
    private static final int POINTER_INIT = -6;
    private static final int POINTER_APP_MMI = -4;
    private static final int POINTER_UNIT_MMI = -3;
    private static final int POINTER_TYPE_VERSION = -2;
    private static final int POINTER_BRIDGE = -1;
    /**
     * Must stay 0: isUnitStage treats any pointer at or above it as a unit address, and syncUnits
     * starts scanning at that address.
     */
    private static final int POINTER_ZERO = 0;

    // Fields
    private SyncingNetwork network = null;
    /**
     * Null when nothing is attached; messages then still reach SysEvent and the cache.
     */
    private ClockFixListener output;
    /**
     * Counts discovery runs for the life of this object; from the second run on, network.modified
     * is cleared before discovery starts.
     */
    private int discoveryCount = 0;
    /**
     * Makes refreshGroups add the enabled group applications once per instance, on the first sync
     * that finishes.
     */
    private boolean firstSync = true;
    /**
     * Feeds the "synchronizing unit N of M" message. It is reset to 0 in the bridge step, so each
     * run's unit stage counts from 1.
     */
    private int unitsSynced = 0;
    /**
     * Created lazily by getSession and reused for every network call made during syncs.
     */
    private AccessSession session;

    /**
     * The constructor sets state to the same value pause() sets and resume() sets it to 0;
     * checkCanContinue reads it through isPaused and isAborted.
     */
    private SyncStatus status = new SyncStatus();
    private int pointer;
    /**
     * Changed only through setStage, which also publishes the stage name and the syncing flag to
     * the network.
     */
    private int stage = IDLE;

    // Start and end times (epoch millis)
    private Long startTime = 0L;
    private Long endTime = 0L;

    /**
     * -1 means no lock index. runSync reads this once at start, so an attachOutput during a run
     * affects only the next run.
     */
    private int lockIndex = -1;
    /**
     * When set, the per-unit and application-stage psync calls are skipped, and getSyncMode
     * returns verbose even with no output.
     */
    private boolean silent = false;
    /**
     * Volatile so an abort written by another thread, such as through haltSync, is seen by the
     * pause busy-wait in checkCanContinue.
     */
    private volatile boolean aborted = false;
    /**
     * Shared by reference with every snapshot from getSnapshot; state and reason are set at a
     * run's start and end.
     */
    private SyncProgress progress = new SyncProgress();
    /**
     * Appends in logToOutput and the replay in attachOutput both lock this vector, so a replay is
     * not interleaved with new messages.
     */
    private Vector<String> cachedOutput = new Vector<String>();
    /**
     * Each listener's syncFinished is called once per completeSyncAndSchedule, in the order they
     * were added.
     */
    private Vector<SyncListener> listeners = new Vector<SyncListener>();

    /**
     * Per-address sync status. syncUnits only attempts an address whose status is 0; success sets
     * 1 and failure sets 2, and countUnitErrors counts the 2s. It is cleared in the init step of
     * each run.
     */
    private UnitStateTable unitStates = new UnitStateTable();

    public NetworkSync(SyncingNetwork net) {
        this.network = net;
        // A new instance starts at the init pointer, so the first dispatch pass runs init and PCI.
        this.pointer = POINTER_INIT;
        status.state = 2;
    }

    @Override
    public SyncSnapshot getSnapshot() {
        // The snapshot gets the same progress object, not a copy, so later changes to progress
        // show through it.
        SyncSnapshot snapshot = new SyncSnapshot();
        snapshot.startTime = startTime;
        snapshot.progress = progress;
        return snapshot;
    }

    private AccessSession getSession() {
        // Created on first use, named from the network name, then kept for all later calls.
        if (session == null) {
            session = new AccessSession("Network " + network.name + " Sync");
        }
        return session;
    }

    private boolean isUnreachable() {
        return network.isUnreachable();
    }

    /**
     * Reads the allowed number of failed units and a hysteresis from network settings. A value
     * that doesn't parse is logged and the default of 3 or 0 is kept. When the network is not in
     * state 4 the hysteresis is subtracted: with units-failed 5 and hysteresis 2 this gives 5 in
     * state 4 and 3 otherwise.
     */
    private int getUnitErrorThreshold() {
        int maxFailed = 3;
        try {
            maxFailed = Integer.parseInt(network.getSetting("network.error.units-failed", "3"));
        } catch (NumberFormatException e) {
            SysEvent.log(3, 935, network.signature,
                    "Syntax error: bad network.error.units-failed value in C-Gate config");
        }

        int hysteresis = 0;
        try {
            hysteresis = Integer.parseInt(network.getSetting("network.error.units-failed-hysteresis", "0"));
        } catch (NumberFormatException e) {
            SysEvent.log(3, 935, network.signature,
                    "Syntax error: bad network.error.units-failed-hysteresis value in C-Gate config");
        }

        int allowedFailures = maxFailed;
        if (!network.isState(4)) {
            allowedFailures = maxFailed - hysteresis;
        }
        return allowedFailures;
    }

    /**
     * Besides logging, this sets network state 4, which getUnitErrorThreshold and the finish
     * checks read.
     */
    private void logFailure(String msg) {
        logToOutput(output, msg);
        SysEvent.log(3, 844, network.signature, msg);
        network.setState(4);
    }

    /**
     * Write a message directly to the output listener with "Net Sync: " prefix. No system event.
     */
    private void logMessage(String msg) {
        // Unlike logToOutput, this neither caches the message nor raises a system event.
        String msgs = "Net Sync: " + msg;
        if (output != null) {
            output.println(msgs);
        }
    }

    /**
     * Abort the sync: write to output, fire system event, set failure state and clear the cache.
     */
    private void abortWithMessage(String msg) {
        logToOutput(output, msg);
        SysEvent.log(3, 844, network.signature, msg);
        // The failed pointer makes isTerminal true, which ends the run loop. Clearing the cache
        // also drops the message just appended, so a later attach replays nothing from this run.
        aborted = true;
        pointer = POINTER_FAILED;
        cachedOutput.clear();
    }

    /**
     * Mark the sync as failed: like abortWithMessage, but also sets the network's error status.
     */
    private void failWithMessage(String msg) {
        // Same end state as abortWithMessage, but through logFailure, so the network also enters
        // state 4.
        logFailure(msg);
        aborted = true;
        pointer = POINTER_FAILED;
        cachedOutput.clear();
    }

    private boolean isAborted() {
        return aborted;
    }

    private void finishSync() {
        // Compares the number of units in error with the threshold: with a threshold of 3, four
        // failed units call logFailure and three set network state 3. The finish message and the
        // ok event are logged after either branch, then the network is saved, groups are refreshed
        // once and the stage returns to idle.
        int unitErrors = getUnitErrorThreshold();
        boolean exceeded = false;

        // Skipped when the network is already in state 4, for example after an earlier logFailure.
        if (!network.isState(4)) {
            int failedCount = countUnitErrors();
            if (failedCount > unitErrors) exceeded = true;
        }

        if (exceeded) {
            logFailure("Network sync exceeded unit error threshold of " + unitErrors);
        } else {
            network.setState(3);
        }
        logToOutput(output, "finished at " + new Date().toString());
        SysEvent.log(6, 762, network.signature, "Network sync ok");

        network.save();
        refreshGroups();
        setStage(IDLE);
    }

    // ---- SyncControl ----

    @Override
    public boolean resume() {
        // Ends a pause: the busy-wait in checkCanContinue leaves once isPaused reads false.
        status.state = 0;
        return true;
    }

    @Override
    public boolean pause() {
        status.state = 2;
        return true;
    }

    /**
     * Check if the sync can continue. If paused, blocks until resumed or aborted. Returns true if
     * OK to continue, false if aborted.
     */
    private boolean checkCanContinue(String abortMsg) {
        // Output listener asked to stop
        if (output != null && output.isKilled()) {
            // A killed listener is checked first, so it stops the sync even while the network is
            // paused or unreachable.
            abortWithMessage(abortMsg);
            return false;
        }
        // Check unreachable
        if (pointer != POINTER_INIT && pointer != POINTER_UNIT_MMI
                && network.isUnreachable() && !isUnitStage()) {
            // Unreachability is not checked at the init or unit MMI pointers, or while the pointer
            // is a unit address; at the other pointers it fails the sync and sets network state 4.
            failWithMessage("The network cannot be reached.");
            return false;
        }
        // Handle pause: blocks until resumed or abort
        if (status.isPaused()) {
            logToOutput(output, "PAUSED");
            // Busy-waits in 50 ms steps on the sync thread, and an interrupt is swallowed, so only
            // resume(), an abort status, a halt or a cancelled output listener ends the wait.
            while (status.isPaused() && !aborted && (output == null || !output.isKilled())) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            // An abort raised during the wait (for example by haltSync) has already logged its own
            // message, so no second message is written here.
            if (aborted) {
                return false;
            }
            if (output != null && output.isKilled()) {
                abortWithMessage(abortMsg);
                return false;
            }
            // RESUMED is skipped when the pause ended by an abort status; that case falls through
            // to the abort check below.
            if (!status.isAborted()) {
                logToOutput(output, "RESUMED");
            }
        }
        // Check abort
        if (status.isAborted()) {
            // Both a paused-then-aborted status and a plain abort status end here; either way the
            // pointer becomes the failed sentinel.
            logToOutput(output, "ABORTED");
            abortWithMessage(abortMsg);
            return false;
        }
        return true;
    }

    @Override
    public boolean runSync() {
        // Try to lock network for sync
        if (network.operationLock.lock(network) != null) {
            // The lock call returns non-null when the lock is held elsewhere. The method then
            // returns false without touching progress or the cache, and no completion is reported.
            logMessage("UNSTARTED: another operation already in progress.");
            return false;
        }
        try {
            // Check interface is running
            if (!network.interfaceState.equals(CBusNetwork.STATE_RUNNING)) {
                // The finally block below still releases the lock after this early return.
                abortWithMessage("FAILED: interface not running.");
                completeSyncAndSchedule(0, 3);
                return false;
            }

            // Apply the caller's lock index, restoring the previous one afterwards
            int mode = 0;
            // Kept in a final local so the finally block restores the previous mode from the same
            // decision, even if attachOutput changes lockIndex mid-run. setLockIndex's return
            // value is the mode to restore.
            final int runLockIndex = lockIndex;
            if (runLockIndex >= 0) {
                mode = network.setLockIndex(runLockIndex);
            }
            try {
                // Reset to initial state
                startTime = System.currentTimeMillis();
                progress.state = 1;
                progress.reason = 0;
                aborted = false;
                pointer = POINTER_INIT;
                cachedOutput.clear();

                // Each pass runs one stage step, or one unit in the unit stage, and then runs the
                // post-stage check.
                boolean loop = true;
                while (loop) {
                    // Pre-stage check
                    if (!network.interfaceState.equals(CBusNetwork.STATE_RUNNING)) {
                        // failWithMessage sets the failed pointer, so the post-stage check below
                        // sees a terminal pointer and ends the loop.
                        failWithMessage("The interface is not running.");
                        completeSyncAndSchedule(3, 7);
                    } else {
                        // When the check fails through abortWithMessage or failWithMessage, the
                        // pointer is the failed sentinel. That value matches no branch below and
                        // is excluded from the pointer update, so the pass does no stage work.
                        if (!checkCanContinue("Aborted at beginning of a sync stage.")) {
                            completeSyncAndSchedule(3, 9);
                        }

                        // Log traffic
                        SysEvent.log(9, 999, network.signature,
                                "Traffic: " + network.traffic.currentRate() + " mps, "
                                + network.traffic.history.average(3) + " mps 3s avg");

                        // Stage dispatch
                        int nextPointer = POINTER_INIT;
                        if (pointer == POINTER_INIT) {
                            // POINTER_INIT -> PCI stage, then MMI
                            setStage(INIT);
                            logToOutput(output, "started at " + new java.util.Date().toString());
                            setStage(PCI);
                            // Clearing every unit status before PCI makes each address eligible
                            // again this run; syncPci then marks the PCI as 1, so the unit stage
                            // only logs it.
                            unitStates.states.clear();
                            // A PCI failure goes through failWithMessage, which sets the failed
                            // pointer and so blocks the move to the MMI pointer.
                            syncPci();
                            nextPointer = POINTER_UNIT_MMI;
                        } else if (pointer == POINTER_UNIT_MMI) {
                            // POINTER_UNIT_MMI -> run MMI discovery
                            runMmiDiscovery();
                            nextPointer = POINTER_TYPE_VERSION;
                        } else if (pointer == POINTER_TYPE_VERSION) {
                            // POINTER_TYPE_VERSION -> version queries, -> BRIDGE
                            setStage(TVS);
                            queryTypeVersions();
                            nextPointer = POINTER_BRIDGE;
                        } else if (pointer == POINTER_BRIDGE) {
                            // POINTER_BRIDGE -> bridge sync, -> zero
                            setStage(BRIDGE);
                            syncBridges();
                            // The bridge step leaves the pointer at 0, so the unit stage begins
                            // its scan at address 0.
                            unitsSynced = 0;
                            nextPointer = POINTER_ZERO;
                        } else if (pointer == POINTER_APP_MMI) {
                            // POINTER_APP_MMI -> application sync
                            setStage(APP);
                            network.modified = false;
                            boolean appOk = syncApplications();
                            if (appOk) {
                                if (!silent) {
                                    // The application-stage psync runs only when not silent, the
                                    // setting is "yes" (compared without case, default yes) and
                                    // the network is in state 3.
                                    String psyncSetting = GlobalConfig.get("sync.app-stage.psync", "yes");
                                    if (psyncSetting.equalsIgnoreCase("yes") && network.isState(3)) {
                                        applyUnitSync();
                                    }
                                }
                                // finishSync sets the stage to idle. When syncApplications returns
                                // false the pointer is normally already failed, so finished is not
                                // assigned below.
                                finishSync();
                            }
                            nextPointer = POINTER_FINISHED;
                        } else if (isUnitStage()) {
                            // Unit sync stage (pointer >= 0)
                            setStage(UNITS);
                            // Each pass syncs at most one unit and returns the next address to
                            // scan. Example: from pointer 4, with 4 absent and 5 synced, it
                            // returns 6; once the scan passes the last address it returns the app
                            // MMI pointer.
                            nextPointer = syncUnits(pointer);
                            checkCanContinue("Aborted during unit sync stage.");
                        }

                        // Update pointer
                        if (pointer != POINTER_FAILED) {
                            if (pointer != nextPointer) {
                                pointer = nextPointer;
                            }
                            SysEvent.log(9, 999, network.signature,
                                    "SyncPointer=" + describePointer(nextPointer));
                        }
                    }

                    // Post-stage check
                    if (!checkCanContinue("Aborted at the end of a sync stage.") || isTerminal()) {
                        loop = false;
                    } else if (aborted == false) {
                        loop = true;
                    } else {
                        loop = false;
                    }
                }
            } finally {
                // Puts back the lock mode that setLockIndex returned at the start, whether the run
                // ended normally or by an exception.
                if (runLockIndex >= 0) {
                    network.setLockIndex(mode);
                }
            }
        } finally {
            // Runs on every path after the lock was taken, including the early return for a
            // stopped interface.
            network.operationLock.unlock(network);
        }

        // Both outcomes return true; only progress state and reason (2/1 or 3/9) tell listeners
        // how the run ended.
        if (!aborted) {
            completeSyncAndSchedule(2, 1);
            return true;
        } else {
            completeSyncAndSchedule(3, 9);
            return true;
        }
    }

    /**
     * Write a message directly to the output and cache it. Also fires a system event and prepends
     * "Net Sync: " prefix.
     */
    private void logToOutput(ClockFixListener out, String msg) {
        // Each message is written to the given listener, raised as a system event and cached. The
        // cache keeps it until a run start, an abort or failure, a completion or reset clears it.
        String msgs = "Net Sync: " + msg;
        if (out != null) {
            out.println(msgs);
        }
        SysEvent.log(7, 753, network.signature, msgs);
        synchronized (cachedOutput) {
            cachedOutput.add(msgs);
        }
    }

    // ---- SyncControl ----

    @Override
    public void reset() {
        // Only detaches the caller's settings; pointer, stage and progress are left as they are.
        output = null;
        lockIndex = -1;
        silent = false;
        cachedOutput.clear();
    }

    private boolean isSilent() {
        return silent;
    }

    private boolean isQuiet() {
        // Quiet when no output attached and not silent
        return output == null && !silent;
    }

    @Override
    public void attachOutput(ClockFixListener out, boolean sl, int lockIdx) {
        // The lock index and silent flag take effect for the next runSync. Cached messages from
        // the current run are replayed inside the cache lock, between start and end markers;
        // nothing is printed when the cache is empty.
        output = out;
        lockIndex = lockIdx;
        silent = sl;
        if (out != null) {
            // Write cached messages to output
            synchronized (cachedOutput) {
                if (cachedOutput.size() > 0) {
                    out.println("Start of cached output.");
                    for (String msg : cachedOutput) {
                        out.println(msg);
                    }
                    out.println("End of cached output.");
                }
            }
        }
    }

    @Override
    public void detachOutput() {
        // The silent flag is kept, unlike reset.
        output = null;
        lockIndex = -1;
    }

    private boolean isTerminal() {
        // The finished and failed sentinels are the two pointers that end the run loop.
        return pointer == POINTER_FINISHED || pointer == POINTER_FAILED;
    }

    private boolean isUnitStage() {
        // Covers the zero marker too, since 0 is the first unit address.
        return pointer >= POINTER_ZERO;
    }

    private boolean isStageActive() {
        // setStage uses this to decide between the "syncing" and "idle" flags.
        return stage != IDLE && !isTerminal();
    }

    /**
     * Advance the sync pointer to the next stage. Performs the stage work for the current pointer
     * value, then sets the pointer to the next expected value.
     *
     * @return false if the interface is not running, otherwise true
     */
    private boolean advanceStage() {
        // Check interface is running
        if (!network.interfaceState.equals(CBusNetwork.STATE_RUNNING)) {
            failWithMessage("The interface is not running.");
            completeSyncAndSchedule(3, 7);
            return false;
        } else if (!checkCanContinue("Aborted at beginning of a sync stage.")) {
            // Execution continues after a failed check. The pointer is then normally the failed
            // sentinel, so no branch runs and true is still returned.
            completeSyncAndSchedule(3, 9);
        }

        // Log traffic
        SysEvent.log(9, 999, network.signature,
                "Traffic: " + network.traffic.currentRate() + " mps, "
                + network.traffic.history.average(3) + " mps 3s avg");

        int nextPointer = POINTER_INIT;

        // Performs one pass of the same dispatch that runSync's loop performs, with the unit MMI
        // step written inline.
        if (pointer == POINTER_INIT) {
            // POINTER_INIT -> PCI stage, then advance to MMI
            setStage(INIT);
            logToOutput(output, "started at " + new java.util.Date().toString());
            setStage(PCI);
            unitStates.states.clear(); // Clear sync states before PCI
            syncPci();
            nextPointer = POINTER_UNIT_MMI;
        } else if (pointer == POINTER_UNIT_MMI) {
            // POINTER_UNIT_MMI -> run MMI discovery
            setStage(MMI);
            // State 3 is kept if already set; otherwise the network is moved to state 2 for
            // discovery.
            if (!network.isState(3)) {
                network.setState(2);
            }
            if (discoveryCount > 0) {
                network.modified = false;
            }
            logToOutput(output, "starting network discovery");
            discoveryCount++;
            // The labelled block lets a second discovery failure skip the reporting and jump
            // straight to choosing the next pointer; the failed pointer then blocks the update.
            discovery: {
                try {
                    network.runUnitMmi(output, null, true);
                } catch (CBusNetworkException e) {
                    SysEvent.log(9, 999, network.signature, "Error in Unit MMI: " + e.getMessage());
                    try {
                        network.runUnitMmi(output, null, true);
                    } catch (CBusNetworkException e2) {
                        SysEvent.log(9, 999, network.signature, "Error in Unit MMI again: " + e2.getMessage());
                        failWithMessage("Network sync duplicate detection failed.");
                        break discovery;
                    }
                }
                // The table counts are read between two checks, so an abort in between suppresses
                // both the report and the unit update.
                if (checkCanContinue("Network sync aborted after unit MMI.")) {
                    int unitCount = network.mmiTable.unitCount();
                    int errorCount = network.mmiTable.errorCount();
                    String unitsAt = network.mmiTable.unitAddresses();
                    String errorsAt = network.mmiTable.errorAddresses();
                    if (checkCanContinue("Network sync aborted after unit MMI.")) {
                        logToOutput(output, "Unit count: " + Integer.toString(unitCount));
                        logToOutput(output, "Unit error count: " + Integer.toString(errorCount));
                        logToOutput(output, "Units at: " + unitsAt);
                        logToOutput(output, "Unit errors at: " + errorsAt);
                        network.updateUnits();
                        network.fireUnitsChanged();
                    }
                }
            }
            nextPointer = POINTER_TYPE_VERSION;
        } else if (pointer == POINTER_TYPE_VERSION) {
            // POINTER_TYPE_VERSION -> version queries, -> BRIDGE
            setStage(TVS);
            queryTypeVersions();
            nextPointer = POINTER_BRIDGE;
        } else if (pointer == POINTER_BRIDGE) {
            // POINTER_BRIDGE -> bridge sync, -> zero
            setStage(BRIDGE);
            syncBridges();
            unitsSynced = 0; // Reset for unit sync
            nextPointer = POINTER_ZERO;
        } else if (pointer == POINTER_APP_MMI) {
            // POINTER_APP_MMI -> application sync
            setStage(APP);
            network.modified = false;
            boolean appOk = syncApplications();
            if (appOk) {
                if (!silent) {
                    String psyncSetting = GlobalConfig.get("sync.app-stage.psync", "yes");
                    if (psyncSetting.equalsIgnoreCase("yes") && network.isState(3)) {
                        applyUnitSync();
                    }
                }
                finishSync();
            }
            nextPointer = POINTER_FINISHED;
        } else if (isUnitStage()) {
            // Unit sync stage (pointer >= 0)
            setStage(UNITS);
            nextPointer = syncUnits(pointer);
            checkCanContinue("Aborted during unit sync stage.");
        }

        // Update pointer and emit marker
        if (pointer != POINTER_FAILED) {
            if (pointer != nextPointer) {
                pointer = nextPointer;
            }
            SysEvent.log(9, 999, network.signature,
                    "SyncPointer=" + describePointer(nextPointer));
        }

        // True is returned even when the pass failed or was aborted; callers must read the pointer
        // to see that.
        return true;
    }

    /**
     * Runs the init and PCI steps alone; its result is syncPci's.
     */
    private boolean startSync() {
        setStage(INIT);
        logToOutput(output, "started at " + new java.util.Date().toString());
        setStage(PCI);
        unitStates.states.clear();
        return syncPci();
    }

    /**
     * Synchronise PCIs.
     *
     * @return true to continue the sync
     */
    private boolean syncPci() {
        // A network with no PCI skips this step and lets the sync continue.
        if (!network.hasPci()) {
            return true;
        }
        logToOutput(output, "synchronising PCIs");
        try {
            // A failed reset ends the sync before the PCI address is read.
            network.resetPci(getSession());
        } catch (CBusNetworkException e) {
            failWithMessage("Network Sync PCI reset failed.");
            return false;
        }
        int pci = network.getPciAddress();
        // -1 is the "no address" result checked here; the sync fails.
        if (pci == -1) {
            failWithMessage("Network Sync cannot determine PCI address.");
            return false;
        }
        // Records whether configureLocal has already run, so the identify branch does not
        // configure the PCI twice.
        boolean initialised = false;
        CBusUnit unit = network.getUnit(pci);
        // A known Configurable unit at the PCI address is configured now. Any other case,
        // including no unit, creates a PCI at that address instead.
        if (unit instanceof Configurable) {
            Configurable dev = (Configurable) unit;
            try {
                dev.configureLocal(getSession());
                initialised = true;
            } catch (CBusNetworkException e) {
                failWithMessage("Network Sync failed to initialize the known PCI.");
                return false;
            }
        } else {
            network.createPci(pci);
        }
        if (!checkCanContinue("Network Sync aborted after initialising PCI.")) {
            return false;
        } else if (!network.identifyUnit(getSession(), pci)) {
            if (!checkCanContinue("Network Sync aborted after identifying PCI.")) {
                return false;
            }
        } else {
            UnitSyncState state = unitStates.get(pci);
            // Status 1 makes the unit stage log this address instead of syncing it again.
            state.status = 1;
            unit = network.getUnit(pci);
            if (unit != null) {
                // psync and the late configuration run only when the network is not already in
                // state 3.
                if (!network.isState(3)) {
                    unit.psyncIfDue(getSession());
                    // Covers a PCI created by createPci above, which was not configured before
                    // identification.
                    if (unit instanceof Configurable && !initialised) {
                        Configurable dev = (Configurable) unit;
                        try {
                            dev.configureLocal(getSession());
                        } catch (CBusNetworkException e) {
                            failWithMessage("Network Sync failed to initialize an unknown PCI.");
                            return false;
                        }
                    }
                }
            } else {
                failWithMessage("Network Sync failed to access the PCI instance.");
                return false;
            }
        }
        return true;
    }

    /**
     * Count how many units have sync failure or error status.
     *
     * @return number of units with errors
     */
    private int countUnitErrors() {
        // Each address counts at most once: a status of 2, or else a unit in state 4. Example:
        // address 5 with status 2 and address 6 with status 1 but its unit in state 4 give a count
        // of 2.
        int count = 0;
        for (int addr = 0; addr < CBusBaseNetwork.MAX_UNITS; ++addr) {
            UnitSyncState state = unitStates.get(addr);
            boolean hasSyncFailure = state.status == 2;
            CBusUnit unit = network.getUnit(addr);
            if (hasSyncFailure) {
                count++;
            } else if (unit != null && unit.isState(4)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Execute the POINTER_APP_MMI stage: finish application sync and complete the sync process.
     */
    private void finishAppSync() {
        // Runs the application check, the optional psync and the finish threshold logic in one
        // method, as the app MMI step of runSync does through syncApplications and finishSync.
        setStage(APP);
        network.modified = false;
        boolean errors = false;
        // On the first disabled application all applications are resynced once, and that one is
        // checked again; if it is still disabled the loop stops and the sync fails.
        for (int app = 0; app < CBusNetwork.MAX_APPLICATIONS; ++app) {
            if (!checkCanContinue("Network sync aborted during application sync.")) {
                return;
            }
            if (network.getApplication(app, false) == null) {
                continue;
            }
            if (network.getApplication(app, false).isEnabled()) {
                continue;
            }
            SysEvent.log(3, 843, network.getApplication(app, false).signature, "Group sync failed");
            network.resyncApplications(getSession());
            if (network.getApplication(app, false).isEnabled()) {
                continue;
            }
            SysEvent.log(3, 843, network.getApplication(app, false).signature, "Group sync failed");
            errors = true;
            break;
        }
        if (errors) {
            failWithMessage("Network sync application sync failed.");
            return;
        } else if (!silent) {
            String psyncSetting = GlobalConfig.get("sync.app-stage.psync", "yes");
            if (psyncSetting.equalsIgnoreCase("yes") && network.isState(3)) {
                // psync runs for every known unit with no abort check between units.
                for (int addr = 0; addr < CBusNetwork.MAX_UNITS; ++addr) {
                    CBusUnit unit = network.getUnit(addr);
                    if (unit != null) {
                        unit.psyncIfDue(getSession());
                    }
                }
            }
        }
        // Same threshold rule as finishSync: skipped in state 4, otherwise more failed units than
        // the threshold calls logFailure.
        int unitErrors = getUnitErrorThreshold();
        boolean exceeded = false;
        if (!network.isState(4)) {
            int failedCount = countUnitErrors();
            if (failedCount > unitErrors) exceeded = true;
        }
        if (exceeded) {
            logFailure("Network sync exceeded unit error threshold of " + unitErrors);
        } else {
            network.setState(3);
        }
        logToOutput(output, "finished at " + new java.util.Date().toString());
        SysEvent.log(6, 762, network.signature, "Network sync ok");
        network.save();
        refreshGroups();
        setStage(IDLE);
    }

    private static boolean isPsyncEnabled() {
        // Default "yes", compared without regard to case.
        return GlobalConfig.get("sync.app-stage.psync", "yes").equalsIgnoreCase("yes");
    }

    /**
     * Check each application's sync; on a failure resync the applications once and check again.
     */
    private boolean syncApplications() {
        // Returns false on an abort between applications, or when an application stays disabled
        // after one resync of all of them. Example: application 3 disabled, resync, still
        // disabled: two "Group sync failed" events, then the sync fails.
        boolean errors = false;
        for (int app = 0; app < CBusNetwork.MAX_APPLICATIONS; ++app) {
            if (!checkCanContinue("Network sync aborted during application sync.")) {
                return false;
            }
            if (network.getApplication(app, false) == null) {
                continue;
            }
            if (network.getApplication(app, false).isEnabled()) {
                continue;
            }
            SysEvent.log(3, 843, network.getApplication(app, false).signature, "Group sync failed");
            // The resync covers all applications, so later ones it fixes are skipped as enabled in
            // the same loop.
            network.resyncApplications(getSession());
            if (network.getApplication(app, false).isEnabled()) {
                continue;
            }
            SysEvent.log(3, 843, network.getApplication(app, false).signature, "Group sync failed");
            errors = true;
            break;
        }
        if (errors) {
            failWithMessage("Network sync application sync failed.");
            return false;
        }
        return true;
    }

    private void persistNetwork() {
        network.save();
    }

    private void refreshGroups() {
        // Set up the listed groups on the first sync only
        if (firstSync) {
            firstSync = false;
            // A null array leaves the groups unchanged, but firstSync is already false, so no
            // later sync tries again.
            int[] addrs = Groups.getEnabledAppIds();
            if (addrs != null) {
                for (int i = 0; i < addrs.length; i++) {
                    network.addApplication(addrs[i]);
                    // addApplication may produce no application, so the result is checked before
                    // it is initialised and its saved states are restored.
                    if (network.getApplication(addrs[i], false) != null) {
                        network.getApplication(addrs[i], false).isReady();
                        network.getApplication(addrs[i], false).isStarted();
                    }
                }
            }
        }
    }

    /**
     * Discovery is tried twice; if both attempts throw, the sync fails with the
     * duplicate-detection message and nothing is reported.
     */
    private void runMmiDiscovery() {
        setStage(MMI);
        if (!network.isState(3)) {
            network.setState(2);
        }
        // Cleared only from the second discovery on, so the first discovery after construction
        // keeps any earlier modified flag.
        if (discoveryCount > 0) {
            network.modified = false;
        }
        logToOutput(output, "starting network discovery");
        discoveryCount++;
        try {
            network.runUnitMmi(output, null, true);
        } catch (CBusNetworkException e) {
            SysEvent.log(9, 999, network.signature, "Error in Unit MMI: " + e.getMessage());
            try {
                network.runUnitMmi(output, null, true);
            } catch (CBusNetworkException e2) {
                SysEvent.log(9, 999, network.signature, "Error in Unit MMI again: " + e2.getMessage());
                failWithMessage("Network sync duplicate detection failed.");
                return;
            }
        }
        if (!checkCanContinue("Network sync aborted after unit MMI.")) {
            return;
        }
        int unitCount = network.mmiTable.unitCount();
        int errorCount = network.mmiTable.errorCount();
        String unitsAt = network.mmiTable.unitAddresses();
        String errorsAt = network.mmiTable.errorAddresses();
        // The table values were read before this check, so an abort here drops them and leaves the
        // network's unit list unchanged.
        if (!checkCanContinue("Network sync aborted after unit MMI.")) {
            return;
        }
        logToOutput(output, "Unit count: " + Integer.toString(unitCount));
        logToOutput(output, "Unit error count: " + Integer.toString(errorCount));
        logToOutput(output, "Units at: " + unitsAt);
        logToOutput(output, "Unit errors at: " + errorsAt);
        // The units are updated before listeners are told, so listeners see the new unit set.
        network.updateUnits();
        network.fireUnitsChanged();
    }

    /**
     * Run network discovery.
     */
    @Override
    public boolean discover(ClockFixListener out) {
        // Calls the network's discovery directly, outside the stages and the operation lock; any
        // CBusNetworkException becomes false.
        try {
            network.discover(out, true);
            return true;
        } catch (CBusNetworkException e) {
            return false;
        }
    }

    /**
     * Scan units via MMI. Runs an MMI command and records the result for every unit address.
     *
     * @param ses access session
     * @param isDiscoveryMode true to add found units and remove missing ones
     * @return true if success
     */
    @Override
    public synchronized boolean scanUnits(AccessSession ses, boolean isDiscoveryMode) {
        // Uses the caller's session, not this object's own, and is synchronized on this object
        // like syncUnits.
        MMICommand cmd = new MMICommand(network);
        MMIResult result;
        try {
            result = cmd.execute(ses, null, true);
        } catch (CBusNetworkException e) {
            return false;
        }
        if (result == null) {
            return false;
        }

        // record unit entries
        for (int i = 0; i <= 255; ++i) {
            // In discovery mode, each address with an entry is identified and each without one is
            // removed; otherwise only the MMI data is stored.
            if (isDiscoveryMode) {
                if (result.hasEntry(i)) {
                    SysEvent.log(8, 731, network.signature, "unit at " + Integer.toString(i));
                    network.identifyUnit(ses, i);
                } else {
                    network.removeUnit(i);
                }
            }
            // Stored for every address in both modes, including addresses with no entry.
            network.setMmiData(i, result.data[i]);
        }

        network.fireUnitsChanged();
        return true;
    }

    /**
     * Sets the TVS stage and logs one line per present unit, like queryTypeVersions, but returns
     * nothing.
     */
    private void logTypeVersions() {
        setStage(TVS);
        if (!checkCanContinue("Network sync aborted before type version queries.")) {
            return;
        }
        for (int addr = 0; addr < CBusNetwork.MAX_UNITS; ++addr) {
            if (!checkCanContinue("Network sync aborted during type version queries.")) {
                return;
            }
            String unitType = null;
            String version = null;
            String serial = null;
            String catalog = "{unknown}";
            // Absent and excluded addresses are skipped. entries must hold an entry for every
            // address below MAX_UNITS, since it is dereferenced here.
            if (!network.mmiTable.entries[addr].isPresent() || network.mmiTable.entries[addr].excluded) {
                continue;
            }
            CBusUnit unit = network.getUnit(addr);
            if (unit != null) {
                unitType = unit.getTypeName();
                version = unit.getVersionString();
            }
            // On a failed read only an error line is written; the values captured above are not
            // logged.
            if (!network.readTypeVersion(getSession(), addr)) {
                logToOutput(output, "address=" + Integer.toString(addr) + " error reading type and version");
            } else {
                unit = network.getUnit(addr);
                if (unit != null) {
                    // After a successful read the table entry's type and version replace those
                    // taken from the unit.
                    UnitEntry entry = network.mmiTable.entries[addr];
                    if (entry != null) {
                        unitType = entry.type;
                        version = entry.version;
                    } else if (unit != null) {
                        unitType = unit.getTypeName();
                        version = unit.getVersionString();
                    }
                    if (unit != null) {
                        catalog = unit.getCatalogNumber();
                        serial = unit.readSerialText(getSession());
                        // For address 12 with no serial text the line reads "address=12
                        // type=<type> version=<version> serial={none} catalog=<catalog>".
                        if (serial == null) {
                            serial = "{none}";
                        }
                    }
                    logToOutput(output, "address=" + Integer.toString(addr) + " type=" + unitType
                            + " version=" + version + " serial=" + serial + " catalog=" + catalog);
                }
            }
        }
        return;
    }

    /**
     * Returns false only when the check before the loop fails. An abort inside the loop returns
     * true and leaves the failed pointer to stop the sync.
     */
    private boolean queryTypeVersions() {
        if (!checkCanContinue("Network sync aborted before type version queries.")) {
            return false;
        }
        // Same per-address work as logTypeVersions; each read uses this object's session.
        for (int addr = 0; addr < CBusNetwork.MAX_UNITS; ++addr) {
            if (!checkCanContinue("Network sync aborted during type version queries.")) {
                return true;
            }
            String unitType = null;
            String version = null;
            String serial = null;
            String catalog = "{unknown}";
            if (!network.mmiTable.entries[addr].isPresent() || network.mmiTable.entries[addr].excluded) {
                continue;
            }
            CBusUnit unit = network.getUnit(addr);
            if (unit != null) {
                unitType = unit.getTypeName();
                version = unit.getVersionString();
            }
            if (!network.readTypeVersion(getSession(), addr)) {
                logToOutput(output, "address=" + Integer.toString(addr) + " error reading type and version");
            } else {
                unit = network.getUnit(addr);
                if (unit != null) {
                    UnitEntry entry = network.mmiTable.entries[addr];
                    if (entry != null) {
                        unitType = entry.type;
                        version = entry.version;
                    } else if (unit != null) {
                        unitType = unit.getTypeName();
                        version = unit.getVersionString();
                    }
                    if (unit != null) {
                        catalog = unit.getCatalogNumber();
                        serial = unit.readSerialText(getSession());
                        if (serial == null) {
                            serial = "{none}";
                        }
                    }
                    logToOutput(output, "address=" + Integer.toString(addr) + " type=" + unitType
                            + " version=" + version + " serial=" + serial + " catalog=" + catalog);
                }
            }
        }
        return true;
    }

    /**
     * The loop condition runs the abort check before each address. The loop stops at the first
     * non-excluded bridge unit whether or not it is identified, and unitsSynced is reset either
     * way.
     */
    private void runBridgeStage() {
        // Bridge stage
        setStage(BRIDGE);
        if (checkCanContinue("Network sync aborted before synchronising bridges.")) {
            logToOutput(output, "synchronising bridges");
            for (int addr = 0; addr < CBusNetwork.MAX_UNITS
                    && checkCanContinue("Network sync aborted while synchronising bridges."); ++addr) {
                if (network.mmiTable.entries[addr].excluded) {
                    continue;
                }
                CBusUnit unit = network.getUnit(addr);
                if (unit == null || !(unit instanceof BridgeUnit)) {
                    continue;
                }
                if (!network.identifyUnit(getSession(), addr)) {
                    UnitSyncState state = unitStates.get(addr);
                    state.status = 2;
                    break;
                }
                UnitSyncState state = unitStates.get(addr);
                state.status = 1;
                unit = network.getUnit(addr);
                if (!network.isState(3) && unit != null) {
                    unit.psyncIfDue(getSession());
                }
                break;
            }
        }
        unitsSynced = 0;
    }

    /**
     * Handles only the first non-excluded bridge unit in address order. If identify succeeds it
     * gets status 1 and psync when the network is not in state 3, then true is returned; if
     * identify fails it gets status 2 and false is returned. With no bridge unit, true is
     * returned.
     */
    private boolean syncBridges() {
        // Bridge stage
        if (!checkCanContinue("Network sync aborted before synchronising bridges.")) {
            return false;
        }
        logToOutput(output, "synchronising bridges");
        for (int addr = 0; addr < CBusNetwork.MAX_UNITS; ++addr) {
            if (!checkCanContinue("Network sync aborted while synchronising bridges.")) {
                return false;
            }
            // Dereferences the entry for every address, so the MMI table must be filled for all
            // addresses before this step.
            if (network.mmiTable.entries[addr].excluded) {
                continue;
            }
            CBusUnit unit = network.getUnit(addr);
            if (unit == null || !(unit instanceof BridgeUnit)) {
                continue;
            }
            if (!network.identifyUnit(getSession(), addr)) {
                UnitSyncState state = unitStates.get(addr);
                state.status = 2;
                return false;
            }
            UnitSyncState state = unitStates.get(addr);
            state.status = 1;
            unit = network.getUnit(addr);
            if (!network.isState(3) && unit != null) {
                unit.psyncIfDue(getSession());
            }
            // Bridge units at later addresses keep status 0 here, so the unit stage attempts them
            // if the MMI table lists them as present.
            return true;
        }
        return true;
    }

    private int runUnitStage() {
        setStage(UNITS);
        // The unit-stage dispatch from runSync as a method; the pointer is not updated here, so
        // the caller must store the result.
        int nextPointer = syncUnits(pointer);
        checkCanContinue("Aborted during unit sync stage.");
        return nextPointer;
    }

    private void applyUnitSync() {
        // psync is requested for every known unit, without abort checks between units.
        for (int addr = 0; addr < CBusNetwork.MAX_UNITS; ++addr) {
            CBusUnit unit = network.getUnit(addr);
            if (unit != null) {
                unit.psyncIfDue(getSession());
            }
        }
    }

    private int getSyncMode() {
        // Verbose whenever an output is attached or silent is set; quiet only with no output and
        // silent off.
        boolean quiet = output == null && !silent;
        return quiet ? CBusBaseNetwork.SYNC_QUIET : CBusBaseNetwork.SYNC_VERBOSE;
    }

    /**
     * Scans from the given address, which shadows the field, to the next present, non-excluded
     * unit with status 0, and syncs only that unit. Units already marked (the PCI, the first
     * bridge) are counted and logged but do not end the pass. The setting "unit-auto-update-db" =
     * "yes" (any case) also updates project tags after each successful sync.
     */
    private synchronized int syncUnits(int pointer) {
        boolean persist = false;
        String persistValue = network.getSetting("unit-auto-update-db", "no");
        if (persistValue.equalsIgnoreCase("yes")) {
            persist = true;
        }
        int addr = pointer;
        while (addr < CBusNetwork.MAX_UNITS) {
            if (!network.mmiTable.entries[addr].isPresent() || network.mmiTable.entries[addr].excluded) {
                ++addr;
                continue;
            }
            // Counted before the status check, so skipped units also advance N in "unit N of M"; M
            // is the network's unit count.
            unitsSynced++;
            logToOutput(output, "synchronizing unit " + Integer.toString(unitsSynced) + " of "
                    + Integer.toString(network.getUnitCount()) + " at address " + Integer.toString(addr));
            UnitSyncState state = unitStates.get(addr);
            if (state.status != 0) {
                logUnitStatus(addr);
                ++addr;
                continue;
            }
            boolean quiet = output == null && !silent;
            int mode = quiet ? CBusBaseNetwork.SYNC_QUIET : CBusBaseNetwork.SYNC_VERBOSE;
            // A failed unit only gets status 2 and a log line; the sync goes on, and the failure
            // is weighed against the threshold at finish.
            if (!network.syncUnit(getSession(), addr, mode)) {
                logToOutput(output, "Sync failed for unit " + Integer.toString(addr));
                state = unitStates.get(addr);
                state.status = 2;
            } else {
                state = unitStates.get(addr);
                state.status = 1;
                CBusUnit unit = network.getUnit(addr);
                // A failed tag update is only logged; the unit keeps status 1.
                if (unit != null && persist) {
                    logToOutput(output, "updating database for unit " + Integer.toString(addr));
                    try {
                        network.project.updateUnitTags(network, unit);
                    } catch (ProjectTagUpdateException e) {
                        logToOutput(output, "Database update for unit " + Integer.toString(addr)
                                + " failed (" + e.getMessage() + ")");
                    }
                }
                // psync only when not silent and the network is not in state 3.
                if (!silent && !network.isState(3) && unit != null) {
                    unit.psyncIfDue(getSession());
                }
            }
            logUnitStatus(addr);
            ++addr;
            // One synced unit ends the pass, so pause and abort are checked between units.
            break;
        }
        // Example: after syncing the last address, MAX_UNITS - 1, addr equals MAX_UNITS and the
        // app MMI pointer is returned; otherwise the next address to scan.
        int nextPointer = addr >= CBusNetwork.MAX_UNITS ? POINTER_APP_MMI : addr;
        return nextPointer;
    }

    private void logUnitStatus(int unitAddr) {
        // Prefers the unit's own details. With no unit it falls back to the MMI table entry, and
        // the catalog stays "[unknown]"; any null value is printed as "[unknown]".
        CBusUnit unit = network.getUnit(unitAddr);
        String unitType = "[unknown]";
        String version = "[unknown]";
        String catalog = "[unknown]";
        if (unit != null) {
            unitType = unit.getTypeName();
            version = unit.getVersionString();
            catalog = unit.getCatalogNumber();
        } else {
            unitType = network.mmiTable.entries[unitAddr].type;
            version = network.mmiTable.entries[unitAddr].version;
        }
        if (unitType == null) {
            unitType = "[unknown]";
        }
        if (version == null) {
            version = "[unknown]";
        }
        if (catalog == null) {
            catalog = "[unknown]";
        }
        logToOutput(output, "address " + Integer.toString(unitAddr) + " type " + unitType
                + " version " + version + " catalog " + catalog);
    }

    private SyncingNetwork getNetwork() {
        return network;
    }

    private boolean isAppSyncPending() {
        return network.appSyncPending;
    }

    private int getPointer() {
        return pointer;
    }

    private void setPointer(int pointer) {
        // The pointer event is logged even when the value does not change.
        if (this.pointer != pointer) {
            this.pointer = pointer;
        }
        SysEvent.log(9, 999, network.signature,
                "SyncPointer=" + describePointer(pointer));
    }

    // ---- SyncControl interface methods ----

    @Override
    public void haltSync() {
        // Acts only after a run has left init and before it ends. The pointer is put back to init
        // after the abort, so runSync's loop stops on the aborted flag, not on a terminal pointer,
        // and its final completion reports 3/9.
        if (pointer != POINTER_INIT && !isTerminal()) {
            // Network operations are halted first, so the abort message and completion follow the
            // halt.
            network.haltOperations(getSession());
            abortWithMessage("The sync in progress has been halted.");
            completeSyncAndSchedule(3, 10);
            pointer = POINTER_INIT;
        }
    }

    @Override
    public void onBegin() {}

    @Override
    public void onEnd() {}

    @Override
    public void onIdle() {}

    private void resetToMmi() {
        // The next dispatch pass then repeats unit MMI discovery and all steps after it.
        pointer = POINTER_UNIT_MMI;
    }

    private void setStage(int newStage) {
        // Only a real change publishes anything. "syncing" is sent when the new stage is not idle
        // and the pointer is not terminal; the stage name is sent each time.
        if (this.stage != newStage) {
            stage = newStage;
            // Emit synchronising flag marker when entering an active stage
            if (isStageActive()) {
                network.setSyncState("syncing");
            } else {
                network.setSyncState("idle");
            }
            network.setSyncStage(STAGE_NAMES[stage]);
        }
    }

    private void resetProgress() {
        // Same values runSync sets at the start of a run.
        startTime = System.currentTimeMillis();
        progress.state = 1;
        progress.reason = 0;
        aborted = false;
        pointer = POINTER_INIT;
        cachedOutput.clear();
    }

    /**
     * Listeners and the finished event see the given state and reason only during this call.
     * Afterwards progress is 0/0, both times are 0 and the cache is empty, so a later snapshot
     * shows no run.
     */
    private void completeSyncAndSchedule(int resultStatus, int statusCode) {
        progress.state = resultStatus;
        progress.reason = statusCode;
        new NetworkSyncFinishedEvent(this);
        for (SyncListener listener : listeners) {
            listener.syncFinished();
        }
        logToOutput(output, "Next Sync scheduled for " + network.getNextSyncTime().toString());
        cachedOutput.clear();
        progress.state = 0;
        progress.reason = 0;
        startTime = 0L;
        endTime = 0L;
    }

    private void completeSyncAndScheduleQuiet(int resultStatus, int statusCode, boolean persist) {
        // Performs the same steps as completeSyncAndSchedule; the persist argument is not read.
        progress.state = resultStatus;
        progress.reason = statusCode;
        new NetworkSyncFinishedEvent(this);
        for (SyncListener listener : listeners) {
            listener.syncFinished();
        }
        logToOutput(output, "Next Sync scheduled for " + network.getNextSyncTime().toString());
        cachedOutput.clear();
        progress.state = 0;
        progress.reason = 0;
        startTime = 0L;
        endTime = 0L;
    }

    @Override
    public void addListener(SyncListener listener) {
        // The vector allows the same listener twice, and it is then notified twice.
        listeners.add(listener);
    }

    private void notifyListeners() {
        // Fires the finished event and calls listeners without changing progress.
        new NetworkSyncFinishedEvent(this);
        for (SyncListener listener : listeners) {
            listener.syncFinished();
        }
    }

    // ---- Debuggable interface ----

    @Override
    public DebugStrings getDebugStrings() {
        DebugStrings strings = new DebugStrings();
        strings.add("Sync for network " + network.name + ":");
        // The pattern prints wall-clock time only. Example lines: "Started:14:03:27 Ended:NA" and
        // " Stage:units Pointer:17".
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        strings.add("Started:"
                + (startTime > 0L ? timeFormat.format(startTime) : "NA")
                + " Ended:"
                + (endTime > 0L ? timeFormat.format(endTime) : "NA"));
        strings.add(" Stage:" + STAGE_NAMES[stage]
                + " Pointer:" + describePointer(pointer));
        return strings;
    }

    private static String stageName(int stage) {
        // Same lookup as STAGE_NAMES[stage]; an out-of-range stage throws
        // ArrayIndexOutOfBoundsException.
        return STAGE_NAMES[stage];
    }

    private static String describePointer(int pointer) {
        // Appends the sentinel name when there is one. Examples: -3 gives "-3 (unitmmi)", 0 gives
        // "0 (zero)", and 17 gives just "17", since addresses above 0 get no suffix.
        String desc = Integer.toString(pointer);
        if (pointer == POINTER_FINISHED) {
            desc = desc + " (finished)";
        } else if (pointer == POINTER_FAILED) {
            desc = desc + " (failed)";
        } else if (pointer == POINTER_INIT) {
            desc = desc + " (init)";
        } else if (pointer == POINTER_APP_MMI) {
            desc = desc + " (appmmi)";
        } else if (pointer == POINTER_UNIT_MMI) {
            desc = desc + " (unitmmi)";
        } else if (pointer == POINTER_TYPE_VERSION) {
            desc = desc + " (typever)";
        } else if (pointer == POINTER_BRIDGE) {
            desc = desc + " (bridge)";
        } else if (pointer == POINTER_ZERO) {
            desc = desc + " (zero)";
        }
        return desc;
    }

}
