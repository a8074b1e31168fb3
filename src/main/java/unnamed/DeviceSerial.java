package unnamed;

/**
 * The serial number of a device: four bytes, written as eight hex digits.
 */
public class DeviceSerial {

    /**
     * One byte per entry, kept as an int. All four are 0 until parse succeeds.
     */
    private int[] bytes = new int[4];

    public DeviceSerial() {
    }

    /**
     * Reads the four serial bytes from the hex text at offset; throws NumberFormatException when
     * they are missing or not hex.
     */
    public final void parse(String s, int offset) {
        // Two hex digits per byte means eight characters from offset. Text that is too short
        // throws before any byte is read.
        if (s.length() < offset + 8)
            throw new NumberFormatException("serial number too short");
        for (int i = 0; i < 4; i++)
            bytes[i] = ByteStringUtil.firstByte(s.substring(offset + i * 2, offset + i * 2 + 2));
    }

    public final int getByte(int i) {
        return bytes[i];
    }

    public String toString() {
        String s = "";
        for (int i = 0; i < 4; i++)
            s = s + ByteStringUtil.toHexByte(bytes[i]);
        return s;
    }
}
