package unnamed;

/**
 * A CAL command given as text (the send command): it is written as given, and the first reply
 * line from the addressed unit completes it.
 */
public final class CalSession extends ByteStringUtil {

    public CalSession(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public boolean matchesConfirm(String s) {
        // The reply's chars 2-3 must equal chars 3-4 of the sent packet. The length tests keep
        // substring from throwing on short text.
        return isResponseHeader(s) && packet.length() >= 5 && s.length() >= 4 && s.substring(2, 4).equalsIgnoreCase(packet.substring(3, 5));
    }

    @Override
    public boolean matchesReply(String s) {
        return true;
    }
}
