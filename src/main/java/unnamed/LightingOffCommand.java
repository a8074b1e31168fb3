package unnamed;

/**
 * Lighting SAL sent to every unit of an application: an off (level 0) command for one group.
 */
public final class LightingOffCommand extends ByteStringUtil {

    public boolean force = false;

    public LightingOffCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void target(int application, int group) {
        // Command byte 01 is off. Application 0x38 and group 5 give \0538000105.
        this.packet = "\\05" + toHexByte(application) + "00" + "01" + toHexByte(group);
    }

    @Override
    public boolean matchesConfirm(String s) {
        // Sent to every unit, so no line is ever taken as its confirm or reply.
        return false;
    }

    @Override
    public boolean matchesReply(String s) {
        return false;
    }
}
