package unnamed;

/**
 * Writes a run of parameters of one unit: CAL 1D with the first parameter, the key parameter the
 * caller gives, the count and the values. The unit answers "32 1D" and the first parameter, or
 * "3B 1D" and the first parameter when it refuses.
 */
public class UnitParamWriteCommand extends UnitCalCommand {

    public final void setParameter(int unit, int first, int key, int value) {
        setParameter(unit, first, key, new int[] { value }, 1);
    }

    public final void setParameter(int unit, int first, int key, int[] values, int count) {
        // Example: key 0x10, count 2, values {1, 2} give a rest of 10 02 01 02.
        StringBuilder sb = new StringBuilder(toHexByte(key)).append(toHexByte(count));
        // Only the first count values are sent, so values must hold at least count entries.
        for (int i = 0; i < count; i++) {
            sb.append(toHexByte(values[i]));
        }
        // The echo is "1D" plus the first parameter, so a reply must name that same parameter.
        setCal(unit, "1D" + toHexByte(first), sb.toString());
    }
}
