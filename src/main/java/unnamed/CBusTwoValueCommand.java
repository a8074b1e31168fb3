package unnamed;

/**
 * A short-form SAL with code 0 and two data bytes, sent to every unit of an application.
 */
public class CBusTwoValueCommand extends ByteStringUtil {

    public int application;

    public CBusTwoValueCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setValues(int value1, int value2) {
        // Both values are masked to one byte, so setValues(1, 258) sends 1 and 2.
        this.packet = "\\05" + toHexByte(application) + "00" + "02" + toHexByte(value1 & 0xFF) + toHexByte(value2 & 0xFF);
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
