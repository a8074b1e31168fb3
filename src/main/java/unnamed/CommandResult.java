package unnamed;

import com.brinono.cgate.cmd.Response;

/**
 * Who asked for a bus command: the id the client gave the command, the session it came from and
 * the response it answers on. Replies and events caused by the command are marked with it.
 */
public final class CommandResult
{

    /**
     * The origin as text to append to a log line, such as " sessionId=cmd1 commandId=7"; "" when
     * nothing is known.
     */
    public final String describe()
    {
        StringBuilder stringbuilder = new StringBuilder();
        if(objectName != null)
            stringbuilder.append(" sessionId=").append(objectName);
        if(commandId != null)
            stringbuilder.append(" commandId=").append(commandId);
        return stringbuilder.toString();
    }

    /**
     * Any of these may be null; describe leaves a null one out.
     */
    public String commandId;
    public String objectName;
    public Response response;
}
