package unnamed;

/**
 * Writes a run of a GOC dimmer's program memory: CAL 17 (15 for the halogen table) with the
 * 16-bit address, the key byte, the count and the bytes. The unit answers "32" with the CAL byte
 * and the address, or "3B" with them when it refuses.
 */
public class WriteGocCommand extends CBusCommand2 {

    public boolean halogen;
    private String unitHex = "";
    private String echoHex = "";

    public WriteGocCommand() {
        super(null);
    }

    public final void setBlock(int unit, int address, int key, int[] data, int count) {
        reset();
        this.groupId = unit;
        this.unitHex = toHexByte(unit);
        this.echoHex = (halogen ? "15" : "17") + toHexPadded(address & 0xFFFF, 2);
        StringBuilder sb = new StringBuilder("\\46").append(this.unitHex).append("00").append(this.echoHex).append(toHexByte(key)).append(toHexByte(count));
        for (int i = 0; i < count; i++) {
            sb.append(toHexByte(data[i] & 0xFF));
        }
        this.packet = sb.toString();
        this.responseExpected = true;
        setMode(1);
    }

    @Override
    protected boolean matchesExtended(String s) {
        return s.length() >= 14 && isResponseHeader(s) && s.substring(2, 4).equals(this.unitHex) && parseResponse(s.substring(8));
    }

    @Override
    protected boolean acceptsShort(String s) {
        return !isResponseHeader(s) && parseResponse(s);
    }

    @Override
    protected boolean parseResponse(String s) {
        if (s.startsWith("3B" + this.echoHex)) {
            this.negAck = true;
            return true;
        }
        return s.startsWith("32" + this.echoHex);
    }
}
