package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * Reads a run of a unit's paged program memory: selects the page of the address (SetPageCommand)
 * and recalls the bytes from the offset within it (CAL 1A with the offset and the count), both
 * under the unit's state token so no other page change comes between them.
 */
public class PagedReadCommand extends CBusCommandRequest {

    public Object stateToken;

    /**
     * The recall takes the offset within the page; the range keeps the whole address.
     */
    @Override
    public final void setRange(int unit, int address, int count) {
        // address & 0xFF is the offset within the page and address >> 8 is the page: 0x1234 gives
        // page 0x12, offset 0x34.
        super.setRange(unit, address & 0xFF, count);
        // Set after super.setRange so the full address is kept for send to pick the page.
        this.start = address;
    }

    /**
     * Sends the page selection, then the recall; the recall is not sent when the page was not
     * confirmed.
     */
    @Override
    public void send() throws CBusCommandException {
        // Without a state token the lock is this command only, which keeps out no other command's
        // page change.
        synchronized (stateToken != null ? stateToken : this) {
            SetPageCommand page = new SetPageCommand();
            page.attach(this.listener, this.iconNetwork);
            page.setPage(this.groupId, this.start >> 8);
            page.send();
            // Returns without an exception, so the caller has to check the data.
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
        return getRegisters(address, n);
    }
}
