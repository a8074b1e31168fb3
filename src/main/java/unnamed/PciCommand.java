package unnamed;

/**
 * A command for the PC interface itself (reset, option writes); the interface confirms it and
 * sends no reply line.
 */
public final class PciCommand extends ByteStringUtil {

    /**
     * A retryOverride of 0 is set here rather than left to the superclass.
     */
    public PciCommand(AccessSession session, String packet, boolean local) {
        super(null);
        this.listener = session;
        this.packet = packet;
        this.local = local;
        this.retryOverride = 0;
    }

    /**
     * No incoming line is ever matched to this command as a confirm or as a reply.
     */
    @Override
    public boolean matchesConfirm(String s) {
        return false;
    }

    @Override
    public boolean matchesReply(String s) {
        return false;
    }
}
