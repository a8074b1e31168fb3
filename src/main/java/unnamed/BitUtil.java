package unnamed;

/**
 * Bit tests on byte values; an instance describes one block of a unit's program memory to write
 * (start, length, protection and program method, and whether a parameter ends in it).
 */
public final class BitUtil
{
    final UnitMemory memory;
    public int start;
    public int length;
    public byte protection;
    public byte programMethod;
    public boolean hasEnd;

    public BitUtil(UnitMemory memory)
    {
        this.memory = memory;
    }

    /**
     * True when bit n (0 = least significant) of value is set; e.g. 4 has bit 2 set.
     */
    public static boolean isBitSet(int value, int n)
    {
        // Only the low five bits of n are used, as for any int shift, so n = 32 tests bit 0. For
        // example, isBitSet(1, 32) is true.
        return ((value >> n) & 1) != 0;
    }
}
