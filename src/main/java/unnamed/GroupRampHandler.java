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
        boolean force = stringtokenizer.hasMoreTokens() && stringtokenizer.nextToken().equalsIgnoreCase("force");
        return new MethodResult(owner.sendRamp(level, time, force, clockfixlistener.getCommandResult()));
    }

    private CBusGroup owner;

    GroupRampHandler(CBusGroup cbusgroup)
    {
        super();
        owner = cbusgroup;
    }
}
