package unnamed;

/**
 * A command addressed to one unit whose reply comes in an extended (long) form, the unit's header
 * followed by the reply, or in a short form without it.
 */
public abstract class CBusCommand2 extends ByteStringUtil {

    protected int groupId;
    protected int stage;
    protected boolean matched = false;
    protected boolean negAck = false;

    public CBusCommand2(CommandResult commandResult) {
        super(commandResult);
    }

    protected abstract boolean matchesExtended(String s);

    protected abstract boolean acceptsShort(String s);

    protected abstract boolean parseResponse(String s);

    public final boolean isNegativeAck() {
        return negAck;
    }

    @Override
    public boolean matchesConfirm(String s) {
        return matchesExtended(s);
    }

    @Override
    public boolean matchesReply(String s) {
        return acceptsShort(s);
    }

    @Override
    public void reset() {
        matched = false;
        negAck = false;
        super.reset();
    }
}
