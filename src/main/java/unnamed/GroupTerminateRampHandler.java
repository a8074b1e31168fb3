package unnamed;

import java.util.StringTokenizer;

final class GroupTerminateRampHandler extends ExposedCommandHandler
{

    /**
     * Sends the terminate ramp command; the argument "force" sends it whatever the group's state.
     */
    @Override
    public final MethodResult invoke(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
    {
        // Only the next token is checked. Any other word means not forced, and clockfixlistener
        // must not be null.
        boolean force = stringtokenizer.hasMoreTokens() && stringtokenizer.nextToken().equalsIgnoreCase("force");
        return new MethodResult(owner.sendTerminateRamp(clockfixlistener.getCommandResult(), force));
    }

    private CBusGroup owner;

    GroupTerminateRampHandler(CBusGroup cbusgroup)
    {
        super();
        owner = cbusgroup;
    }
}
