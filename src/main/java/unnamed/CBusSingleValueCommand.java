package unnamed;

/**
 * A short-form SAL with code 0 and one data byte, sent to every unit of an application.
 */
public class CBusSingleValueCommand extends ByteStringUtil {

    public int application;

    public CBusSingleValueCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setValue(int value) {
        // This only builds the packet. The value is masked to one byte, so 300 is sent as 44.
        this.packet = "\\05" + toHexByte(application) + "00" + "01" + toHexByte(value & 0xFF);
    }

    @Override
    public boolean matchesConfirm(String s) {
        return false;
    }

    @Override
    public boolean matchesReply(String s) {
        return false;
    }
}
