package com.brinono.cgate.cbus.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import unnamed.AccessSession;
import unnamed.AddressSeeker;
import unnamed.SerialGroup;
import unnamed.UnitUnravelInfo;
import unnamed.UnitUnravelTable;

/**
 * The address seekers running on one network, each on its own thread, and the serial numbers they
 * found.
 */
public class CBusUnitAddressSeekerBundle {

    /** Serial groups, looked up by address. */
    public static class SerialGroups extends Vector<SerialGroup> {
        /**
         * Synchronized on the vector itself, the lock Vector's own methods use, so adds wait while
         * the search runs.
         */
        public synchronized SerialGroup find(int address) {
            for (SerialGroup g : this) {
                if (g.address == address) {
                    return g;
                }
            }
            return null;
        }
    }

    public final Vector<CBusUnitAddressSeekerBaseCommand> seekers = new Vector<CBusUnitAddressSeekerBaseCommand>();
    public final SerialGroups serialGroups = new SerialGroups();
    /** Seekers whose result has been used; cleanUp takes them out of the bundle. */
    private final Vector<CBusUnitAddressSeekerBaseCommand> released = new Vector<CBusUnitAddressSeekerBaseCommand>();
    private final CBusBaseNetwork network;

    public CBusUnitAddressSeekerBundle(CBusBaseNetwork network) {
        this.network = network;
    }

    public AddressSeeker startSeeker(int unitAddress, AccessSession session) {
        AddressSeeker seeker = new AddressSeeker(session, network, unitAddress);
        seekers.add(seeker);
        // Added before its thread starts, so isBusy counts it from the moment it is returned.
        new Thread(seeker, "Seeker " + unitAddress).start();
        return seeker;
    }

    /**
     * Released seekers stay in seekers until cleanUp, so they still count here.
     */
    public boolean isBusy() {
        // Vector does not lock iteration, so the loop holds the seekers lock to keep startSeeker's
        // add from breaking it.
        synchronized (seekers) {
            for (CBusUnitAddressSeekerBaseCommand s : seekers) {
                if (!s.complete) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The response of each completed seeker, by address. */
    public HashMap<Integer, CBusUnitAddressSeekerBaseCommand.SeekerResponse> getResults() {
        HashMap<Integer, CBusUnitAddressSeekerBaseCommand.SeekerResponse> results = new HashMap<Integer, CBusUnitAddressSeekerBaseCommand.SeekerResponse>();
        synchronized (seekers) {
            for (CBusUnitAddressSeekerBaseCommand s : seekers) {
                if (s.complete) {
                    // Keys are addresses, so a later seeker at the same address overwrites an
                    // earlier one's result.
                    results.put(s.getAddress(), s.getResponse());
                }
            }
        }
        return results;
    }

    /**
     * Removes completed seekers but leaves them in released until cleanUp.
     */
    public void clearCompleted() {
        synchronized (seekers) {
            for (Iterator<CBusUnitAddressSeekerBaseCommand> i = seekers.iterator(); i.hasNext();) {
                if (i.next().complete) {
                    i.remove();
                }
            }
        }
    }

    /**
     * The next completed seeker whose result is still wanted: one whose address is still to be
     * scanned. A completed seeker for an address settled in the meantime is released unused.
     */
    public AddressSeeker nextReady(UnitUnravelTable table) {
        synchronized (seekers) {
            for (CBusUnitAddressSeekerBaseCommand s : seekers) {
                // A ready seeker is returned again on every call until release is called for it.
                // Callers must release it after using the result.
                if (s.complete && s instanceof AddressSeeker && !released.contains(s)) {
                    UnitUnravelInfo info = table.get(s.getAddress());
                    // A missing table entry counts as settled, so that seeker is released.
                    if (info != null && info.scanPending) {
                        return (AddressSeeker) s;
                    }
                    // Once released, later calls skip it and move on to the next seekers.
                    released.add(s);
                }
            }
        }
        return null;
    }

    public void release(AddressSeeker seeker) {
        // Not under the seekers lock; released is a Vector, so the add is itself synchronized.
        released.add(seeker);
    }

    /** True while a seeker has not been released. */
    public boolean hasActiveSeekers() {
        // An empty bundle reports false.
        synchronized (seekers) {
            for (CBusUnitAddressSeekerBaseCommand s : seekers) {
                if (!released.contains(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void cleanUp() {
        synchronized (seekers) {
            // Only here do released seekers leave seekers. Until then, isBusy and getResults still
            // see them.
            seekers.removeAll(released);
            released.clear();
        }
    }
}
