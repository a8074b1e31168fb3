package unnamed;

/**
 * Lighting SAL sent to every unit of an application: terminate the ramp of one group (09).
 */
public final class LightingTerminateRampCommand extends ByteStringUtil {

    public boolean force = false;

    public LightingTerminateRampCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void target(int application, int group) {
        // Command byte 09 is followed by the group with no level. Application 0x38 and group 5
        // give \0538000905.
        this.packet = "\\05" + toHexByte(application) + "00" + "09" + toHexByte(group);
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
