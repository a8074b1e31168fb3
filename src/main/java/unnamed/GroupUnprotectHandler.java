/*
 * Exposed method that clears its group's protected flag; it ignores any arguments and always
 * reports success.
 */
package unnamed;

import java.util.StringTokenizer;

final class GroupUnprotectHandler extends ExposedCommandHandler
{

    @Override
    public final MethodResult invoke(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
    {
        owner.setProtected(false);
        return new MethodResult(true);
    }

    private CBusGroup owner;

    GroupUnprotectHandler(CBusGroup cbusgroup)
    {
        super();
        owner = cbusgroup;
    }
}
