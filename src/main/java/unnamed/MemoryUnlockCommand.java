package unnamed;

/**
 * Unlocks a lock-protected byte of a unit's program memory for the store that follows: CAL 1F
 * with the address. The unit answers "32 1F" and the address, or "3B 1F" and the address when it
 * refuses.
 */
public class MemoryUnlockCommand extends UnitCalCommand {

    public final void setUnlockAddress(int unit, int address) {
        // Only the low byte of the address is sent, so 0x1A5 unlocks 0xA5.
        setCal(unit, "1F" + toHexByte(address & 0xFF), "");
    }
}
