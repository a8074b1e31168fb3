package unnamed;

import com.brinono.cgate.debug.DebugStrings;

import java.util.Date;

/**
 * Runs the network sync of one network when it is due, on the task manager's thread, and on
 * request with an output listener.
 */
public class SyncHelper implements Runnable {
    public NetworkSync commandHandler;
    /**
     * Set to the epoch, so a helper that never synced counts as overdue.
     */
    public Date lastSyncTime = new Date(0L);
    /**
     * Long.MAX_VALUE means nothing is scheduled. run then never fires, and debug output shows NA.
     */
    public long nextRunTime = Long.MAX_VALUE;
    private SyncingNetwork network;
    private boolean stopped = false;

    public SyncHelper(SyncingNetwork network) {
        this.network = network;
        this.commandHandler = new NetworkSync(network);
    }

    public synchronized void start() {
        stopped = false;
        commandHandler.resume();
        // Delay 0, so the next run call syncs at once.
        scheduleNext(0L);
    }

    public synchronized void stop() {
        stopped = true;
        nextRunTime = Long.MAX_VALUE;
        commandHandler.haltSync();
    }

    public synchronized void scheduleNext(long delayMs) {
        nextRunTime = System.currentTimeMillis() + delayMs;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    @Override
    public void run() {
        // Unsynchronised and polled repeatedly; it returns until the due time is reached.
        if (stopped || System.currentTimeMillis() < nextRunTime) {
            return;
        }
        runSyncNow(null, false, -1);
    }

    /**
     * Runs one sync now, its messages going to the listener; the next timed sync is scheduled one
     * sync interval after it (none when the interval is 0).
     */
    public boolean runSyncNow(ClockFixListener out, boolean silent, int lockIndex) {
        boolean result;
        // stopped is not checked here, so a requested sync runs even after stop, while timed runs
        // stay off.
        commandHandler.resume();
        commandHandler.attachOutput(out, silent, lockIndex);
        try {
            result = commandHandler.runSync();
        } finally {
            commandHandler.detachOutput();
        }
        // Set only when runSync returns. An exception skips this and the rescheduling.
        lastSyncTime = new Date();
        if (network.syncTime > 0) {
            // A syncTime above 2147483 seconds overflows in getSyncIntervalMillis.
            scheduleNext(network.getSyncIntervalMillis());
        } else {
            nextRunTime = Long.MAX_VALUE;
        }
        return result;
    }

    public DebugStrings getDebugStrings() {
        DebugStrings strings = commandHandler.getDebugStrings();
        strings.add("Last sync: " + lastSyncTime + " Next sync: "
                + (nextRunTime == Long.MAX_VALUE ? "NA" : new Date(nextRunTime).toString()));
        return strings;
    }
}
