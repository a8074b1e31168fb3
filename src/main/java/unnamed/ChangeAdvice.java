package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

/**
 * Tells the event listeners that units of a network were added, removed or changed outside a
 * sync (for example moved to other addresses), so that they read the network again.
 */
public class ChangeAdvice {
    private final CBusBaseNetwork network;

    public ChangeAdvice(CBusBaseNetwork network) {
        this.network = network;
    }

    /**
     * Static and log-only: unlike unitAdded and unitRemoved, it marks no network modified.
     */
    public static void networkChanged(ObjectSignature signature) {
        SysEvent.log(SysEvent.statusLevel, SysEvent.defaultCode, signature, "Network changed");
    }

    public final void unitAdded(int address) {
        network.modified = true;
        SysEvent.log(SysEvent.statusLevel, SysEvent.defaultCode, network.signature, "Unit " + address + " added");
    }

    /**
     * deleted only changes the word logged; the network is marked modified either way.
     */
    public final void unitRemoved(int address, boolean deleted) {
        network.modified = true;
        SysEvent.log(SysEvent.statusLevel, SysEvent.defaultCode, network.signature, "Unit " + address + (deleted ? " deleted" : " removed"));
    }

    /**
     * An update does not mark the network modified, and it is logged at responseLevel, not
     * statusLevel.
     */
    public final void unitUpdated(int address) {
        SysEvent.log(SysEvent.responseLevel, SysEvent.defaultCode, network.signature, "Unit " + address + " updated");
    }
}
