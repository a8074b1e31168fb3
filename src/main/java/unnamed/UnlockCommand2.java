package unnamed;

/**
 * Unlocks a lock-protected byte of a unit's program memory for the store that follows: CAL 1F
 * with the address. The unit answers "32 1F" and the address, or "3B 1F" and the address when it
 * refuses.
 */
public class UnlockCommand2 extends CBusCommand2 {

    private String unitHex = "";
    private String addressHex = "";

    public UnlockCommand2() {
        super(null);
    }

    public final void setUnlockAddress(int unit, int address) {
        reset();
        this.groupId = unit;
        this.unitHex = toHexByte(unit);
        this.addressHex = toHexByte(address & 0xFF);
        this.packet = "\\46" + this.unitHex + "001F" + this.addressHex;
        this.responseExpected = true;
        setMode(1);
    }

    @Override
    protected boolean matchesExtended(String s) {
        return s.length() >= 12 && isResponseHeader(s) && s.substring(2, 4).equals(this.unitHex) && parseResponse(s.substring(8));
    }

    @Override
    protected boolean acceptsShort(String s) {
        return !isResponseHeader(s) && parseResponse(s);
    }

    @Override
    protected boolean parseResponse(String s) {
        if (s.startsWith("3B1F" + this.addressHex)) {
            this.negAck = true;
            return true;
        }
        return s.startsWith("321F" + this.addressHex);
    }
}
