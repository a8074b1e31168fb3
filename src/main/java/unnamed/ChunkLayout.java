package unnamed;

/**
 * Layout of the per-object chunks in a DALI gateway's extended memory: each line holds 97 objects
 * of 32 bytes, line A from 0x0300 and line B from 0x0F20.
 */
public final class ChunkLayout
{
    private static final int LINE_A_BASE = 0x0300;
    private static final int LINE_B_BASE = 0x0F20;
    private static final int CHUNK_SIZE = 32;

    /**
     * Top address of object chunk j of line i (0 = A, 1 = B); e.g. line B object 2 is 0x0F60.
     */
    public final int getChunkAddress(int line, int index)
    {
        // Any line other than 0 means B. Index is not checked against 97: line A index 97 gives
        // 0x0300 + 97 * 32 = 0x0F20, the start of line B.
        return ((line == 0) ? LINE_A_BASE : LINE_B_BASE) + (index * CHUNK_SIZE);
    }
}
