package unnamed;

/**
 * The serial number of one unit, in the two parts the unit reports.
 */
public class SerialEntry {
    public final long high;
    public final long low;

    public SerialEntry(long high, long low) {
        this.high = high;
        this.low = low;
    }

    public final String getSerialNumber() {
        return Long.toString(high) + "." + Long.toString(low);
    }
}
