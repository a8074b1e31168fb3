package unnamed;

import com.brinono.cgate.cbus.core.CBusNetworkUnraveller;

/**
 * A unit moved, or to be moved, from one address to another; the serial number is null when the
 * unit was moved by address.
 */
public class UnitMove {
    public final UnitUnravelInfo from;
    public final UnitUnravelInfo to;
    public final SerialNumber serial;

    /**
     * The unraveller is accepted but not kept. from and to cannot be reassigned after
     * construction.
     */
    public UnitMove(CBusNetworkUnraveller unraveller, UnitUnravelInfo from, UnitUnravelInfo to, SerialNumber serial) {
        this.from = from;
        this.to = to;
        this.serial = serial;
    }

    public UnitMove(CBusNetworkUnraveller unraveller, UnitUnravelInfo from, UnitUnravelInfo to) {
        // This is a move by address, so there is no serial number.
        this(unraveller, from, to, null);
    }
}
