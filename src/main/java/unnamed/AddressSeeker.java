package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusUnitAddressSeekerBaseCommand;

import java.util.ArrayList;

/**
 * Seeks the units at one address and keeps the serial numbers of those that answered.
 */
public class AddressSeeker extends CBusUnitAddressSeekerBaseCommand {

    public AddressSeeker(AccessSession session, CBusBaseNetwork network, int unitAddress) {
        super(session, network, unitAddress);
    }

    /**
     * Returns the inherited list itself rather than a copy, so the caller sees later additions and
     * any change it makes is seen by the command.
     */
    public final ArrayList<SerialNumber> getSerials() {
        return serials;
    }

    /** The address did not answer within the response time. */
    public final boolean isTimedOut() {
        return response == SeekerResponse.NO_RESPONSE;
    }
}
