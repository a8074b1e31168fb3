package unnamed;

/**
 * Run state of a sync: 0 running, 2 paused, 3 aborted.
 */
public class SyncStatus {
    /**
     * Volatile so a pause or abort set on another thread is seen; other values count as neither.
     */
    public volatile int state = 0;

    public boolean isPaused() {
        return state == 2;
    }

    public boolean isAborted() {
        return state == 3;
    }
}
