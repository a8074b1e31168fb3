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
        return new MethodResult(owner.ramp(false, level, time, clockfixlistener.getCommandResult()));
    }

    private CGroup owner;

    CGroupRampHandler(CGroup cgroup)
    {
        super();
        owner = cgroup;
    }
}
