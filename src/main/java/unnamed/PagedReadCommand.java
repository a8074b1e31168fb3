package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * Reads a run of a unit's paged program memory: selects the page of the address (SetPageCommand)
 * and recalls the bytes from the offset within it (CAL 1A with the offset and the count), both
 * under the unit's state token so no other page change comes between them.
 */
public class PagedReadCommand extends CBusCommand2 {

    public Object stateToken;
    private int unit;
    private int start;
    private int count;
    private String unitHex = "";
    private String offsetHex = "";

    public PagedReadCommand() {
        super(null);
    }

    public final void setRange(int unit, int address, int count) {
        reset();
        this.groupId = unit;
        this.unit = unit;
        this.start = address;
        this.count = count;
        this.unitHex = toHexByte(unit);
        this.offsetHex = toHexByte(address & 0xFF);
        this.packet = "\\46" + this.unitHex + "001A" + this.offsetHex + toHexByte(count);
        this.responseExpected = true;
        setMode(1);
    }

    /**
     * Sends the page selection, then the recall; the recall is not sent when the page was not
     * confirmed.
     */
    @Override
    public void send() throws CBusCommandException {
        synchronized (stateToken != null ? stateToken : this) {
            SetPageCommand page = new SetPageCommand();
            page.attach(this.listener, this.iconNetwork);
            page.setPage(this.unit, this.start >> 8);
            page.send();
            if (!page.isComplete() || page.isNegativeAck()) {
                return;
            }
            super.send();
        }
    }

    /**
     * The bytes of address..address+n-1 out of the reply, or null when they were not read.
     */
    public final int[] getData(int address, int n) {
        if (!this.complete || this.negAck || address < this.start || address + n > this.start + this.count) {
            return null;
        }
        String s = this.lines[0];
        String body = isResponseHeader(s) ? s.substring(8) : s;
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            int at = 4 + 2 * (address - this.start + i);
            values[i] = firstByte(body.substring(at, at + 2));
        }
        return values;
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
        if (s.length() < 6) {
            return false;
        }
        if (s.startsWith("3B1A" + this.offsetHex)) {
            this.negAck = true;
            return true;
        }
        int header;
        try {
            header = firstByte(s.substring(0, 2));
        } catch (NumberFormatException e) {
            return false;
        }
        return (header & 0xE0) == 0x80 && header - 0x81 == this.count && s.substring(2, 4).equals(this.offsetHex) && s.length() >= 4 + 2 * this.count;
    }
}
