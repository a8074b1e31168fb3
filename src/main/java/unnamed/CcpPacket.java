package unnamed;

/**
 * A parsed CCP packet: its header (with the messages) and, when the last message was cut short,
 * the bytes that were left.
 */
public final class CcpPacket {

    public CcpHeader header;
    public ByteList remainder;
}
