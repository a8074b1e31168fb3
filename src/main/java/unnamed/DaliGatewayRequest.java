package unnamed;

/**
 * A request to a DALI gateway, which always replies in the long form: the gateway's header, then
 * the reply body.
 */
public abstract class DaliGatewayRequest extends UnitReplyCommand
{
    private final int minLength;

    protected DaliGatewayRequest(CommandResult commandResult, int minLength)
    {
        super(commandResult);
        this.minLength = minLength;
    }

    @Override
    protected boolean matchesExtended(String text)
    {
        // Text shorter than minLength is rejected before the base class looks at it.
        return text.length() >= minLength && super.matchesExtended(text);
    }

    @Override
    protected boolean acceptsShort(String text)
    {
        // Gateways reply only in the long form, so a short reply is never taken as this one's.
        return false;
    }

    /**
     * The reply's first byte less base (the bytes it counts beyond the data), or -1 when it is no
     * hex byte.
     */
    protected static int replyLength(String body, int base)
    {
        try
        {
            // With base 0x82, the header "85" gives 3.
            return firstByte(body.substring(0, 2)) - base;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
