package unnamed;

/**
 * Writes a run of parameters of one unit: CAL 1D with the first parameter, the key parameter the
 * caller gives, the count and the values. The unit answers "32 1D" and the first parameter, or
 * "3B 1D" and the first parameter when it refuses.
 */
public class UnitParamWriteCommand extends CBusCommand2 {

    private String unitHex = "";
    private String firstHex = "";

    public UnitParamWriteCommand() {
        super(null);
    }

    public final void setParameter(int unit, int first, int key, int value) {
        setParameter(unit, first, key, new int[] { value }, 1);
    }

    public final void setParameter(int unit, int first, int key, int[] values, int count) {
        reset();
        this.groupId = unit;
        this.unitHex = toHexByte(unit);
        this.firstHex = toHexByte(first);
        StringBuilder sb = new StringBuilder("\\46").append(this.unitHex).append("001D").append(this.firstHex).append(toHexByte(key)).append(toHexByte(count));
        for (int i = 0; i < count; i++) {
            sb.append(toHexByte(values[i]));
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
        if (s.startsWith("3B1D" + this.firstHex)) {
            this.negAck = true;
            return true;
        }
        return s.startsWith("321D" + this.firstHex);
    }
}
