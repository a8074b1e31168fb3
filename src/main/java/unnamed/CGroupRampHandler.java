/*
 * Exposed command that ramps its group to a level over a time, both parsed from the command's
 * tokens, and wraps the outcome in a MethodResult.
 */
package unnamed;

import com.brinono.cgate.sys.expose.MethodParameterException;

import java.util.StringTokenizer;

final class CGroupRampHandler extends ExposedCommandHandler
{

    /**
     * Arguments: level and time.
     */
    @Override
    public final MethodResult invoke(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
        throws MethodParameterException
    {
        // levelAndTime returns a two-element array, with the level at index 0 and the time at
        // index 1.
        int[] ramp = GroupRampHandler.levelAndTime(stringtokenizer);
        // Passes false as the first argument, then the level, the time and the listener's command
        // result.
        return new MethodResult(owner.ramp(false, ramp[0], ramp[1], clockfixlistener.getCommandResult()));
    }

    private CGroup owner;

    CGroupRampHandler(CGroup cgroup)
    {
        super();
        owner = cgroup;
    }
}
