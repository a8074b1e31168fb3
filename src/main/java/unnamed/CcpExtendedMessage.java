package unnamed;

import com.brinono.cgate.ccp.message.CcpConstants;

/**
 * A message of a packet of type 129: it carries the result code of its operation.
 */
public final class CcpExtendedMessage extends CcpMessage {

    /**
     * Null until assigned; nothing here checks it.
     */
    public CcpConstants.ResultCode resultCode;
}
