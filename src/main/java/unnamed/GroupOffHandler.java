package unnamed;

import java.util.StringTokenizer;

final class GroupOffHandler extends ExposedCommandHandler
{

    /**
     * Sends the group off; the argument "force" sends it whatever the group's state.
     */
    @Override
    public final MethodResult invoke(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
    {
        // Only the next token is looked at. Any other word means not forced and is consumed.
        boolean force = stringtokenizer.hasMoreTokens() && stringtokenizer.nextToken().equalsIgnoreCase("force");
        // clockfixlistener must not be null, because its command result is read directly.
        return new MethodResult(owner.sendOff(clockfixlistener.getCommandResult(), force));
    }

    private CBusGroup owner;

    GroupOffHandler(CBusGroup cbusgroup)
    {
        super();
        owner = cbusgroup;
    }
}
