/*
 * Exposed command that turns its group on, passing true and the listener's command result.
 * Argument tokens are ignored.
 */
package unnamed;

import java.util.StringTokenizer;

final class CGroupOnHandler extends ExposedCommandHandler
{

    @Override
    public final MethodResult invoke(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
    {
        return new MethodResult(owner.turnOn(true, clockfixlistener.getCommandResult()));
    }

    private CGroup owner;

    CGroupOnHandler(CGroup cgroup)
    {
        super();
        owner = cgroup;
    }
}
