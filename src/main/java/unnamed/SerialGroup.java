package unnamed;

import com.brinono.cgate.cbus.core.CBusUnitAddressSeekerBundle;

import java.util.Vector;

/**
 * The serial numbers found at one address by the seekers of a bundle.
 */
public class SerialGroup {
    public final CBusUnitAddressSeekerBundle bundle;
    /**
     * The constructor does not set it, so it reads 0 until assigned.
     */
    public int address;
    /**
     * A Vector, so single adds and reads are synchronised on it.
     */
    public final Vector<SerialNumber> serials = new Vector<SerialNumber>();

    public SerialGroup(CBusUnitAddressSeekerBundle bundle) {
        this.bundle = bundle;
    }
}
