package unnamed;

import com.brinono.cgate.ccp.message.CcpConstants;

/**
 * One message of a CCP packet: its operation, the id of the result it refers to and its data.
 */
public abstract class CcpMessage {

    public CcpConstants.OpCode opCode;
    public boolean hasData;
    public int resultId;
    public ByteList data;
}
