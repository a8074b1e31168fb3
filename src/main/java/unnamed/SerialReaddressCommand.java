package unnamed;

/**
 * Moves the unit with a serial number to an address, whatever address it is at now: sent to all
 * units (FF), it writes the unit address parameter (4E) with the four serial bytes and the new
 * address. Only the unit with that serial number answers, from its new address, "32 1D 4E".
 */
public class SerialReaddressCommand extends UnitReplyCommand {

    /** The address the unit answered from, -1 until it answered. */
    public int replyAddress = -1;

    public SerialReaddressCommand() {
        super(null);
    }

    public final void setTarget(SerialNumber serial, int address) {
        reset();
        this.replyAddress = -1;
        // For example, high 26 and low 15 pack to 1A00F, the four serial bytes of the packet.
        long packed = (serial.high << 12) | (serial.low & 0xfff);
        this.packet = "\\46FF001D4E0005" + toHexPadded((int) packed, 4) + toHexByte(address);
        this.responseExpected = true;
        setMode(1);
    }

    @Override
    protected boolean matchesExtended(String s) {
        // The answer needs at least 14 characters and a header. The body from character 8 must be
        // the acknowledgement, and characters 2-4 give the address it answered from.
        if (s.length() >= 14 && isResponseHeader(s) && parseResponse(s.substring(8))) {
            this.replyAddress = firstByte(s.substring(2, 4));
            return true;
        }
        return false;
    }

    @Override
    protected boolean acceptsShort(String s) {
        // A short answer carries no address, so it never completes this command.
        return false;
    }

    @Override
    protected boolean parseResponse(String s) {
        return s.startsWith("321D4E");
    }
}
