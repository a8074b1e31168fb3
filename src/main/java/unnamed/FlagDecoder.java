package unnamed;

/**
 * Splits a flag byte into its eight bits, least significant first.
 */
public final class FlagDecoder
{
    private FlagDecoder()
    {
    }

    public static boolean[] decode(byte flags)
    {
        boolean[] result = new boolean[8];
        for (int i = 0; i < 8; i++)
        {
            // 0x05 gives true at positions 0 and 2 and false elsewhere.
            result[i] = ((flags >> i) & 1) != 0;
        }
        return result;
    }
}
