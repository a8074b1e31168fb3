package unnamed;

/**
 * Marks a unit that carries its own sub-addressed devices (a DALI gateway and the other units that
 * route through themselves); ReplyPacket unwraps the extra address level of their replies.
 */
public interface DaliGatewayInterface
{
}
