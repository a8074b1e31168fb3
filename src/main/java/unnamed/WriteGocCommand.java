package unnamed;

/**
 * Writes a run of a GOC dimmer's program memory: CAL 17 (15 for the halogen table) with the
 * 16-bit address, the key byte, the count and the bytes. The unit answers "32" with the CAL byte
 * and the address, or "3B" with them when it refuses.
 */
public class WriteGocCommand extends UnitCalCommand {

    public boolean halogen;

    /**
     * The first count entries of data are sent, so data must hold at least count of them.
     */
    public final void setBlock(int unit, int address, int key, int[] data, int count) {
        StringBuilder sb = new StringBuilder(toHexByte(key)).append(toHexByte(count));
        for (int i = 0; i < count; i++) {
            // Each value is masked to 0..255, so -1 is sent as 255.
            sb.append(toHexByte(data[i] & 0xFF));
        }
        // The address is kept to 16 bits. The halogen flag picks CAL 15 over 17.
        setCal(unit, (halogen ? "15" : "17") + toHexPadded(address & 0xFFFF, 2), sb.toString());
    }
}
