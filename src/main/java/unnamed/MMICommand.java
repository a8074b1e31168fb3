package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cbus.core.CBusNetworkMMIIncompleteException;

/**
 * The unit MMI of a network: the status request for application FF, whose records hold two bits
 * per unit address.
 */
public final class MMICommand extends QueryCommand {

    public MMICommand(CBusBaseNetwork network) {
        super();
        setTarget(0xFF);
        setNetwork(network);
    }

    /**
     * Sends the MMI and collects the records; null when the network does not answer, an exception
     * when only some records came.
     */
    public final MMIResult execute(AccessSession session, ClockFixListener output, boolean quiet) throws CBusNetworkException {
        this.listener = session;
        try {
            send();
        } catch (CBusCommandException e) {
            throw new CBusNetworkException("MMI failed: " + e.getMessage());
        }
        if (this.lineCount == 0) {
            return null;
        }
        MMIResult result = new MMIResult();
        for (int i = 0; i < this.lineCount; i++) {
            // Stripping the 8-character header makes the offsets below count from the record's
            // first byte.
            String line = isResponseHeader(this.lines[i]) ? this.lines[i].substring(8) : this.lines[i];
            // The first byte is 0xC0 plus the record length in bytes, so C9 gives 9.
            int length = firstByte(line.substring(0, 2)) ^ 0xC0;
            int addr = firstByte(line.substring(4, 6));
            // Each data byte from the fourth on covers four addresses. The loop stops at the
            // record length or at the end of a short line.
            for (int k = 6; k < 2 * length + 2 && k + 1 < line.length(); k += 2, addr += 4) {
                int v = firstByte(line.substring(k, k + 2));
                for (int j = 0; j < 4 && addr + j < result.data.length; j++) {
                    // Two bits per unit, lowest first: 0xE4 gives 0, 1, 2, 3 for addr..addr+3.
                    // Addresses past 255 are dropped.
                    result.data[addr + j] = (v >> (2 * j)) & 0x3;
                }
            }
        }
        // The records that came are decoded, but the result is not returned when any record is
        // missing.
        if (this.failed) {
            throw new CBusNetworkMMIIncompleteException("MMI incomplete: " + this.lineCount + " of " + RECORDS + " records");
        }
        return result;
    }
}
