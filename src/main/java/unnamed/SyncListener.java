package unnamed;

/**
 * Told when a network synchronisation run has finished.
 */
public interface SyncListener {

    /**
     * Registered through SyncControl.addListener.
     */
    void syncFinished();
}
