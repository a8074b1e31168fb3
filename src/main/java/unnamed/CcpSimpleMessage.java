package unnamed;

/**
 * A message of a packet whose type carries no result code.
 */
public final class CcpSimpleMessage extends CcpMessage {
}
