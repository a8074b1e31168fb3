package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The commands of the command interface by name (names match without regard to case), and the
 * point where each command line of a session is run.
 */
public final class CommandRegistry
{

    public static void register(String s, Command command)
    {
        commands.put(s.toLowerCase(Locale.ENGLISH), command);
    }

    /**
     * Runs the command named by the first word of a line with the rest of the line's tokens. An
     * unknown name is answered with 400, a command that fails unexpectedly with 500. Returns true
     * when the session is to be closed.
     */
    public final boolean execute(AccessContext accesscontext, String s, StringTokenizer stringtokenizer, Response response, boolean flag, CommandSession commandsession, String s1, ObjectSignature objectsignature)
    {
        Command command = (Command)commands.get(s.toLowerCase(Locale.ENGLISH));
        if(command == null)
        {
            response.setResponse(400, (new StringBuilder("Unknown command: ")).append(s).toString());
            return false;
        }
        try
        {
            return command.execute(accesscontext, stringtokenizer, response);
        }
        catch(RuntimeException runtimeexception)
        {
            SysEvent.log(SysEvent.errorLevel, SysEvent.errorCode, objectsignature, (new StringBuilder("Command failed: ")).append(s1).append(" (").append(runtimeexception.toString()).append(")").toString());
            response.setResponse(500, runtimeexception.toString());
            return false;
        }
    }

    private static Hashtable<String, Command> commands = new Hashtable<>();
}
