/*
 * Exposed ramp method for a group. It reads a level and a ramp time from the arguments, then an
 * optional force word, and passes them to the group's sendRamp with the caller's command result.
 * The value sendRamp returns becomes the method result.
 */
package unnamed;

import com.brinono.cgate.sys.expose.MethodParameterException;

import java.util.StringTokenizer;

final class GroupRampHandler extends ExposedCommandHandler
{

    /**
     * Arguments: level, time, and optionally "force".
     */
    @Override
    public final MethodResult invoke(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
        throws MethodParameterException
    {
        int[] ramp = levelAndTime(stringtokenizer);
        // A third token other than force, in any case, leaves force false rather than raising an
        // error.
        boolean force = stringtokenizer.hasMoreTokens() && stringtokenizer.nextToken().equalsIgnoreCase("force");
        return new MethodResult(owner.sendRamp(ramp[0], ramp[1], force, clockfixlistener.getCommandResult()));
    }

    /**
     * The level and the time of a ramp's arguments: { level, time }.
     */
    static int[] levelAndTime(StringTokenizer stringtokenizer)
        throws MethodParameterException
    {
        // Each number error is turned into a MethodParameterException, so a bad level is reported
        // before the time token is read.
        int level;
        try
        {
            level = AddressResolver.parseLevel(stringtokenizer);
        }
        catch(NumberFormatException numberformatexception)
        {
            throw new MethodParameterException("Bad level");
        }
        int time;
        try
        {
            time = AddressResolver.parseTime(stringtokenizer, true);
        }
        catch(NumberFormatException numberformatexception1)
        {
            throw new MethodParameterException("Bad time");
        }
        return new int[] { level, time };
    }

    private CBusGroup owner;

    GroupRampHandler(CBusGroup cbusgroup)
    {
        super();
        owner = cbusgroup;
    }
}
