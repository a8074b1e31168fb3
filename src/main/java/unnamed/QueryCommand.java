package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * A binary status request for one application: the interface answers with three records
 * (header Cn/Dn, application, start address, then two bits per group or, for application FF, per
 * unit).
 */
public class QueryCommand extends ByteStringUtil {

    protected static final int RECORDS = 3;

    public boolean failed = false;
    private String application;

    public QueryCommand() {
        super(null);
        this.responseExpected = true;
        // Completion waits for all three records.
        this.mode = RECORDS;
    }

    /**
     * Must be called before send. With no application set, no reply ever matches.
     */
    public final void setTarget(int app) {
        this.application = toHexByte(app);
        this.packet = "\\05FF007A" + this.application + "00";
    }

    @Override
    public void send() throws CBusCommandException {
        try {
            super.send();
        } finally {
            // Set in finally, so failed is also true when send throws.
            this.failed = !this.complete;
        }
    }

    /**
     * A record that came through a bridge, behind the header of the unit that sent it.
     */
    @Override
    public boolean matchesConfirm(String s) {
        // The 8-character header is stripped. The length check leaves at least the 6 characters
        // matchesReply needs.
        return isResponseHeader(s) && s.length() >= 14 && matchesReply(s.substring(8));
    }

    @Override
    public boolean matchesReply(String s) {
        // The application byte sits at characters 2 and 3, after the Cn or Dn header.
        return s.length() >= 6 && (s.charAt(0) == 'C' || s.charAt(0) == 'D') && s.substring(2, 4).equals(this.application);
    }
}
