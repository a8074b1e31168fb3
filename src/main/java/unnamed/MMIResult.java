package unnamed;

/**
 * The answer to an MMI: the two-bit state each unit address reported (0 none, 1 present, 2
 * present without MMI, 3 error).
 */
public final class MMIResult {

    /**
     * Indexed by unit address 0..255; addresses not reported stay 0.
     */
    public int[] data = new int[256];

    public final boolean hasEntry(int addr) {
        return addr >= 0 && addr < data.length && data[addr] != 0;
    }
}
