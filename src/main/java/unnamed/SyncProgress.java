package unnamed;

/**
 * Progress of a sync run: state 0 idle, 1 running, 2 finished, 3 failed, and the reason code of
 * the last result.
 */
public class SyncProgress {
    public int state = 0;
    /**
     * Stays 0 until a result gives a reason code.
     */
    public int reason = 0;
}
