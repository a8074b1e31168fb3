package unnamed;

/**
 * Lets one long operation (a sync, an unravel) hold a network at a time.
 */
public final class OperationLock {

    private Object holder;

    /**
     * Takes the lock for the owner; returns the other holder when it is taken already, else null.
     */
    public final synchronized Object lock(Object owner) {
        // The same owner may lock again. The lock does not count, so one unlock frees it.
        if (holder != null && holder != owner) {
            return holder;
        }
        holder = owner;
        return null;
    }

    public final synchronized void unlock(Object owner) {
        // An unlock by anyone other than the holder does nothing.
        if (holder == owner) {
            holder = null;
        }
    }
}
