package com.brinono.cgate.cbus.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import unnamed.AccessSession;
import unnamed.AddressSeeker;
import unnamed.SerialGroup;

/**
 * The address seekers running on one network, each on its own thread, and the serial numbers they
 * found.
 */
public class CBusUnitAddressSeekerBundle {

    /** Serial groups, looked up by address. */
    public static class SerialGroups extends Vector<SerialGroup> {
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
    private final CBusBaseNetwork network;

    public CBusUnitAddressSeekerBundle(CBusBaseNetwork network) {
        this.network = network;
    }

    public AddressSeeker startSeeker(int unitAddress, AccessSession session) {
        AddressSeeker seeker = new AddressSeeker(session, network, unitAddress);
        seekers.add(seeker);
        new Thread(seeker, "Seeker " + unitAddress).start();
        return seeker;
    }

    public boolean isBusy() {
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
                    results.put(s.getUnitAddress(), s.getResponse());
                }
            }
        }
        return results;
    }

    public void clearCompleted() {
        synchronized (seekers) {
            for (Iterator<CBusUnitAddressSeekerBaseCommand> i = seekers.iterator(); i.hasNext();) {
                if (i.next().complete) {
                    i.remove();
                }
            }
        }
    }
}
