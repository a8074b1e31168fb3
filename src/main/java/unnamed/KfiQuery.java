package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * Asks one unit for its eight KFI (key function indicator) values: "\46" + unit + "00" + "28".
 * The unit answers in long form, its header "86" + unit + "0000" followed by the eight values and
 * the checksum.
 */
public class KfiQuery extends ByteStringUtil {

    private int networkNumber;

    private int unitId;

    private String unitHex = "";

    public KfiQuery(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setNetwork(int networkNumber) {
        this.networkNumber = networkNumber;
    }

    public final void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    @Override
    public void send() throws CBusCommandException {
        // Kept so that matchesConfirm can check that the reply comes from this unit.
        unitHex = toHexByte(unitId);
        // The backslash is escaped in Java, so the packet starts with a single backslash.
        packet = "\\46" + unitHex + "0028";
        responseExpected = true;
        setMode(1);
        super.send();
    }

    /**
     * The eight KFI values of a reply line: the bytes after its 8-character header, or null when
     * the line is short or not hex.
     */
    public static int[] parseKfiValues(String reply) {
        // 24 is the 8-character header plus eight two-character values; anything longer is
        // ignored.
        if (reply == null || reply.length() < 24)
            return null;
        int[] values = new int[8];
        try {
            for (int i = 0; i < 8; i++)
                values[i] = firstByte(reply.substring(8 + i * 2, 10 + i * 2));
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    @Override
    public boolean matchesConfirm(String s) {
        // 26 is 8 header, 16 value and 2 checksum characters; the unit field starts after the
        // first byte.
        return s.length() == 26 && isResponseHeader(s) && s.startsWith(unitHex + "0000", 2);
    }

    @Override
    public boolean matchesReply(String s) {
        return false;
    }
}
