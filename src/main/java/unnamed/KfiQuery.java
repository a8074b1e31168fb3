package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * A query for the KFI values of a unit. The request form of this query is not known, so it is
 * refused when sent rather than put on the bus in a guessed form.
 */
public class KfiQuery extends ByteStringUtil {

    private int source;

    private int networkNumber;

    private int unitId;

    public KfiQuery(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setTarget(int source, CBusBaseNetwork network) {
        this.source = source;
        setNetwork(network);
    }

    public final void setNetwork(int networkNumber) {
        this.networkNumber = networkNumber;
    }

    public final void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    @Override
    public void send() throws CBusCommandException {
        throw new CBusCommandException("KFI query not supported");
    }

    /**
     * The eight KFI values of a reply line: the bytes after its 8-character header, or null when
     * the line is short or not hex.
     */
    public static int[] parseKfiValues(String reply) {
        if (reply == null || reply.length() < 24)
            return null;
        int[] values = new int[8];
        try {
            for (int i = 0; i < 8; i++)
                values[i] = firstByte(reply.substring(8 + i * 2, 10 + i * 2));
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    @Override
    public boolean matchesConfirm(String s) {
        return false;
    }

    @Override
    public boolean matchesReply(String s) {
        return false;
    }
}
