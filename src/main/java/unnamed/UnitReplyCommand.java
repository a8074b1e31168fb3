package unnamed;

/**
 * A command addressed to one unit whose reply comes in an extended (long) form, the unit's header
 * followed by the reply, or in a short form without it.
 */
public abstract class UnitReplyCommand extends ByteStringUtil {

    /**
     * The shown subclasses store the unit address here.
     */
    protected int groupId;
    protected int stage;
    protected boolean matched = false;
    protected boolean negAck = false;
    /** The unit the command goes to, as two hex digits: a long-form reply names it. */
    protected String unitHex = "";

    public UnitReplyCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * A long-form reply: the header naming the unit, then a reply the command accepts.
     */
    protected boolean matchesExtended(String s) {
        // The 8-character header names the unit at characters 2 to 4. At least 12 characters are
        // needed, so a reply of 4 or more follows the header.
        return s.length() >= 12 && isResponseHeader(s) && s.substring(2, 4).equals(this.unitHex) && parseResponse(s.substring(8));
    }

    /**
     * A short-form reply: no header, a reply the command accepts.
     */
    protected boolean acceptsShort(String s) {
        // A short reply does not name a unit, so any reply that parseResponse accepts is taken.
        return !isResponseHeader(s) && parseResponse(s);
    }

    protected abstract boolean parseResponse(String s);

    public final boolean isNegativeAck() {
        return negAck;
    }

    @Override
    public boolean matchesConfirm(String s) {
        // Only a long-form reply from this unit counts as the confirmation.
        return matchesExtended(s);
    }

    @Override
    public boolean matchesReply(String s) {
        // Only a short-form reply counts as the reply.
        return acceptsShort(s);
    }

    @Override
    public void reset() {
        // Both flags are cleared so that a reused command does not carry over an earlier match or
        // refusal.
        matched = false;
        negAck = false;
        super.reset();
    }
}
