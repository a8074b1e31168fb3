package unnamed;

/**
 * The serial number of one unit: 32 bits the unit reports as four bytes, kept in the two parts
 * the units are told apart by (20 high bits, 12 low bits). Its text is "high.low", as a unit
 * shows its serial number.
 */
public class SerialNumber {
    public final Long high;
    public final Long low;

    /**
     * No range check: values wider than 20 and 12 bits are stored as given.
     */
    public SerialNumber(long high, long low) {
        this.high = high;
        this.low = low;
    }

    /** From the eight hex digits of the four serial bytes. */
    public SerialNumber(String text) {
        // Only the first eight characters count. For example, "0001A00F" gives high 26 and low 15,
        // with text "26.15". Fewer than eight characters throws.
        this(Long.parseLong(text.substring(0, 5), 16), Long.parseLong(text.substring(5, 8), 16));
    }

    public final String getText() {
        return Long.toString(high) + "." + Long.toString(low);
    }

    @Override
    public String toString() {
        return getText();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SerialNumber && ((SerialNumber) o).high.equals(high) && ((SerialNumber) o).low.equals(low);
    }

    @Override
    public int hashCode() {
        // Multiplying by 4096 mirrors the 12-bit low part, so within 20 and 12 bits each serial
        // gets its own hash.
        return high.hashCode() * 4096 + low.hashCode();
    }
}
