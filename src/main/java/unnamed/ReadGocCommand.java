package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * Reads a run of a GOC dimmer's program memory: CAL 18 (16 for the halogen table) with the 16-bit
 * address and the count. The unit answers 0x83+count, the CAL byte, the address and the bytes;
 * "3B" with the CAL byte and the address is a refusal.
 */
public class ReadGocCommand extends CBusCommand2 {

    public boolean halogen;
    private int count;
    private String unitHex = "";
    private String echoHex = "";

    public ReadGocCommand() {
        super(null);
    }

    /**
     * The bytes of address..address+count-1; null when the unit refused or did not answer.
     */
    public final int[] read(AccessSession session, int unit, int address, int count) throws CBusCommandException {
        reset();
        this.listener = session;
        this.groupId = unit;
        this.count = count;
        this.unitHex = toHexByte(unit);
        this.echoHex = (halogen ? "16" : "18") + toHexPadded(address & 0xFFFF, 2);
        this.packet = "\\46" + this.unitHex + "00" + this.echoHex + toHexByte(count);
        this.responseExpected = true;
        setMode(1);
        send();
        if (!this.complete || this.negAck) {
            return null;
        }
        String s = this.lines[0];
        String body = isResponseHeader(s) ? s.substring(8) : s;
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = firstByte(body.substring(8 + 2 * i, 10 + 2 * i));
        }
        return values;
    }

    @Override
    protected boolean matchesExtended(String s) {
        return s.length() >= 16 && isResponseHeader(s) && s.substring(2, 4).equals(this.unitHex) && parseResponse(s.substring(8));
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
        int header;
        try {
            header = firstByte(s.substring(0, 2));
        } catch (NumberFormatException e) {
            return false;
        }
        return header - 0x83 == this.count && s.startsWith(this.echoHex, 2) && s.length() >= 8 + 2 * this.count;
    }
}
