package unnamed;

/**
 * One SAL command taken from the front of a hex SAL string. The command byte holds the form: a
 * short-form command (bit 7 clear) has its code in bits 3-6 and its data length in bits 0-2; a
 * long-form command (bit 7 set) has its code in bits 5-6 and its data length in bits 0-4.
 */
public class SalCommand {

    private int opcode;

    private String data = "";

    private String remainder = "";

    public SalCommand() {
    }

    /**
     * Takes the command byte and its data from s; false when s does not hold a whole command.
     */
    public final boolean parse(String s) {
        if (s == null || s.length() < 2)
            return false;
        try {
            opcode = ByteStringUtil.firstByte(s.substring(0, 2));
        } catch (NumberFormatException e) {
            return false;
        }
        // For example, command byte 79 is short form with one data byte, so end is 4. A3 is long
        // form with three data bytes, so end is 8.
        int end = 2 + getDataLength() * 2;
        // On false the opcode is already replaced, while data and remainder keep the previous
        // parse.
        if (s.length() < end)
            return false;
        data = s.substring(2, end);
        remainder = s.substring(end);
        return true;
    }

    public final boolean isLongForm() {
        return (opcode & 0x80) != 0;
    }

    private int getDataLength() {
        return isLongForm() ? opcode & 0x1F : opcode & 0x07;
    }

    public final int getOpcode() {
        return opcode;
    }

    public final int getCommandCode() {
        return isLongForm() ? (opcode >> 5) & 0x03 : (opcode >> 3) & 0x0F;
    }

    /**
     * The low bits of a short-form command, which some codes use to tell their variants apart.
     */
    public final int getSubCommandCode() {
        // On a long-form command these bits are part of the data length.
        return opcode & 0x07;
    }

    public final String getData() {
        return data;
    }

    /**
     * Data byte i; NumberFormatException when there is no such byte.
     */
    public final int getByte(int i) {
        // For example, byte 1 needs at least four hex characters of data.
        if (data.length() < i * 2 + 2)
            throw new NumberFormatException("no data byte " + Integer.toString(i));
        return ByteStringUtil.firstByte(data.substring(i * 2, i * 2 + 2));
    }

    public final String getRemainder() {
        return remainder;
    }
}
