package unnamed;

import java.util.HashMap;

/**
 * The sync state of each unit address in one run; an address gets a fresh state when first asked.
 */
public class UnitStateTable {
    public HashMap<Integer, UnitSyncState> states = new HashMap<Integer, UnitSyncState>();

    /**
     * Synchronized so that two threads asking about the same address get the same state object.
     * Reaching into states directly bypasses this.
     */
    public synchronized UnitSyncState get(int addr) {
        UnitSyncState state = states.get(addr);
        if (state == null) {
            state = new UnitSyncState();
            states.put(addr, state);
        }
        return state;
    }
}
