package unnamed;

/**
 * Selects the 256-byte page of a unit's program memory that parameter recalls (1A) and stores
 * (1D) then reach: CAL 1E with the page. The unit answers "32 1E" and the page, or "3B 1E" and
 * the page when it refuses.
 */
public class SetPageCommand extends CBusCommand2 {

    private String unitHex = "";
    private String pageHex = "";

    public SetPageCommand() {
        super(null);
    }

    public final void setPage(int unit, int page) {
        reset();
        this.groupId = unit;
        this.unitHex = toHexByte(unit);
        this.pageHex = toHexByte(page & 0xFF);
        this.packet = "\\46" + this.unitHex + "001E" + this.pageHex;
        this.responseExpected = true;
        setMode(1);
    }

    @Override
    protected boolean matchesExtended(String s) {
        return s.length() >= 12 && isResponseHeader(s) && s.substring(2, 4).equals(this.unitHex) && parseResponse(s.substring(8));
    }

    @Override
    protected boolean acceptsShort(String s) {
        return !isResponseHeader(s) && parseResponse(s);
    }

    @Override
    protected boolean parseResponse(String s) {
        if (s.startsWith("3B1E" + this.pageHex)) {
            this.negAck = true;
            return true;
        }
        return s.startsWith("321E" + this.pageHex);
    }
}
