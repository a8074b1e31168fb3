/*
 * Exposed command that turns its group off, passing false and the listener's command result. The
 * outcome is wrapped in a MethodResult; argument tokens are ignored.
 */
package unnamed;

import java.util.StringTokenizer;

final class CGroupOffHandler extends ExposedCommandHandler
{

    @Override
    public final MethodResult invoke(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
    {
        return new MethodResult(owner.turnOff(false, clockfixlistener.getCommandResult()));
    }

    private CGroup owner;

    CGroupOffHandler(CGroup cgroup)
    {
        super();
        owner = cgroup;
    }
}
