package unnamed;

/**
 * Lighting SAL sent to every unit of an application: ramp one group to a level. The ramp code is
 * 0x02 + 8k for the k-th ramp time; the shortest time not below the one asked for is taken.
 */
public final class LightingRampCommand extends ByteStringUtil {

    private static final int[] RAMP_SECONDS = {0, 4, 8, 12, 20, 30, 40, 60, 90, 120, 180, 300, 420, 600, 900, 1020};

    public boolean force = false;

    public LightingRampCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void target(int application, int group, int seconds, int level) {
        int k = 0;
        // Stops at the last entry, so 10 s gives k 3 (code 0x1A), 0 s or less gives 0x02, and
        // anything over 1020 s gives 0x7A.
        while (k < RAMP_SECONDS.length - 1 && RAMP_SECONDS[k] < seconds) {
            k++;
        }
        // The level follows the group as one more byte.
        this.packet = "\\05" + toHexByte(application) + "00" + toHexByte(0x02 + 8 * k) + toHexByte(group) + toHexByte(level);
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
