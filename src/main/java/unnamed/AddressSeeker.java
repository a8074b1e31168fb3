package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusUnitAddressSeekerBaseCommand;

import java.util.Vector;

/**
 * Seeks the units at one address and keeps the serial numbers of those that answered.
 */
public class AddressSeeker extends CBusUnitAddressSeekerBaseCommand {

    public AddressSeeker(AccessSession session, CBusBaseNetwork network, int unitAddress) {
        super(session, network, unitAddress);
    }

    public final Vector<SerialEntry> getSerials() {
        return serials;
    }
}
