package unnamed;

/**
 * Sync state of one unit address: 0 not yet handled, 1 synced, 2 failed.
 */
public class UnitSyncState {
    /**
     * Starts at 0. UnitStateTable creates one per address on first lookup.
     */
    public int status = 0;
}
