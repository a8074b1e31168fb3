package unnamed;

/**
 * Selects the 256-byte page of a unit's program memory that parameter recalls (1A) and stores
 * (1D) then reach: CAL 1E with the page. The unit answers "32 1E" and the page, or "3B 1E" and
 * the page when it refuses.
 */
public class SetPageCommand extends UnitCalCommand {

    public final void setPage(int unit, int page) {
        // Only the low eight bits are sent; for example, page 0x101 selects page 01.
        setCal(unit, "1E" + toHexByte(page & 0xFF), "");
    }
}
