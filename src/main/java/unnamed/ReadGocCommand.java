package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * Reads a run of a GOC dimmer's program memory: CAL 18 (16 for the halogen table) with the 16-bit
 * address and the count. The unit answers 0x83+count, the CAL byte, the address and the bytes;
 * "3B" with the CAL byte and the address is a refusal.
 */
public class ReadGocCommand extends UnitCalCommand {

    public boolean halogen;
    private int count;

    /**
     * The bytes of address..address+count-1; null when the unit refused or did not answer.
     */
    public final int[] read(AccessSession session, int unit, int address, int count) throws CBusCommandException {
        // Stored before send, because parseResponse checks the reply length against it.
        this.count = count;
        // The address is masked to 16 bits and written as four hex digits. For example, 0x0120
        // with count 4 sends "18", "0120" and "04".
        setCal(unit, (halogen ? "16" : "18") + toHexPadded(address & 0xFFFF, 2), toHexByte(count));
        this.listener = session;
        send();
        if (!this.complete || this.negAck) {
            return null;
        }
        // A reply that came through a bridge carries an 8-character header, which is stripped.
        String s = this.lines[0];
        String body = isResponseHeader(s) ? s.substring(8) : s;
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            // The data starts after 8 digits: the length byte, the CAL byte and the two address
            // bytes.
            values[i] = firstByte(body.substring(8 + 2 * i, 10 + 2 * i));
        }
        return values;
    }

    @Override
    protected boolean parseResponse(String s) {
        // A refusal completes the command, and read then returns null.
        if (refused(s)) {
            return true;
        }
        int header;
        try {
            header = firstByte(s.substring(0, 2));
        } catch (NumberFormatException e) {
            // A first byte that is not hex means the line is not this reply.
            return false;
        }
        // The length byte must equal 0x83 plus the count, e.g. 87 for 4 bytes, and the line must
        // hold them all.
        return header - 0x83 == this.count && s.startsWith(this.echoHex, 2) && s.length() >= 8 + 2 * this.count;
    }
}
