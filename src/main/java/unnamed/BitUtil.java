package unnamed;

/**
 * Bit tests on byte values.
 */
public final class BitUtil
{
    /**
     * True when bit n (0 = least significant) of value is set; e.g. 4 has bit 2 set.
     */
    public static boolean isBitSet(int value, int n)
    {
        return ((value >> n) & 1) != 0;
    }
}
