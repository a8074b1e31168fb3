package unnamed;

/**
 * A CAL command to one unit, answered by that unit. By default the unit confirms it with "32" and
 * the echo of its first bytes (the CAL code and the address it names); "3B" and that echo is a
 * refusal.
 */
abstract class UnitCalCommand extends UnitReplyCommand {

    /**
     * Empty until setCal runs, so before that any reply starting with "32" or "3B" matches.
     */
    String echoHex = "";

    UnitCalCommand() {
        super(null);
    }

    /**
     * The CAL: the echoed part, then the rest.
     */
    final void setCal(int unit, String echoHex, String rest) {
        // Clears matched and negAck left over from an earlier use of this command.
        reset();
        this.groupId = unit;
        this.unitHex = toHexByte(unit);
        this.echoHex = echoHex;
        // Layout: header, unit byte, "00", then the echo and the rest.
        this.packet = "\\46" + this.unitHex + "00" + echoHex + rest;
        this.responseExpected = true;
        setMode(1);
    }

    @Override
    protected boolean parseResponse(String s) {
        // refused is tested first so a refusal sets negAck, and it still counts as the awaited
        // reply.
        return refused(s) || s.startsWith("32" + this.echoHex);
    }

    /**
     * A refusal ("3B" and the echo) marks the command refused.
     */
    final boolean refused(String s) {
        if (s.startsWith("3B" + this.echoHex)) {
            this.negAck = true;
            return true;
        }
        return false;
    }
}
