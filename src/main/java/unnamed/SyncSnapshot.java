package unnamed;

/**
 * The start time and progress of a sync run at one moment.
 */
public class SyncSnapshot {
    /**
     * Boxed, so it may be null; unboxing a null throws.
     */
    public Long startTime;
    public SyncProgress progress;
}
