package unnamed;

import com.brinono.cgate.ccp.message.CcpConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The header of a CCP packet and the messages that follow it.
 */
public final class CcpHeader {

    public int signature;
    public CcpConstants.PacketType packetType;
    public int options;
    public int sequence;
    /**
     * getMessages returns this list itself, so messages are added to and read from it directly.
     * The list is never replaced.
     */
    private final List<CcpMessage> messages = new ArrayList<CcpMessage>();

    public final List<CcpMessage> getMessages() {
        return messages;
    }
}
