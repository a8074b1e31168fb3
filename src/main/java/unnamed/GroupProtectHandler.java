/*
 * Exposed method that marks its group as protected; it ignores any arguments and always reports
 * success.
 */
package unnamed;

import java.util.StringTokenizer;

final class GroupProtectHandler extends ExposedCommandHandler
{

    @Override
    public final MethodResult invoke(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
    {
        owner.setProtected(true);
        return new MethodResult(true);
    }

    private CBusGroup owner;

    GroupProtectHandler(CBusGroup cbusgroup)
    {
        super();
        owner = cbusgroup;
    }
}
