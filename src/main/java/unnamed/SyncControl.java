/*
 * Defines the controls of a sync run: pausing and resuming, running or halting it, attaching an
 * output listener for a run, begin, end and idle hooks, discovery and unit scans.
 */
package unnamed;

/**
 * Control of a network synchronisation run.
 */
public interface SyncControl {

    SyncSnapshot getSnapshot();

    boolean resume();

    boolean pause();

    boolean runSync();

    void reset();

    void attachOutput(ClockFixListener out, boolean silent, int lockIndex);

    void detachOutput();

    void haltSync();

    void onBegin();

    void onEnd();

    void onIdle();

    boolean discover(ClockFixListener out);

    boolean scanUnits(AccessSession session, boolean isDiscoveryMode);

    void addListener(SyncListener listener);
}
