package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The commands of the command interface by name (names match without regard to case), and the
 * point where each command line of a session is run.
 */
public final class CommandRegistry
{

    /**
     * A name may be two words ("trigger event"); such a command is found when a line starts with
     * both words.
     */
    public static void register(String s, Command command)
    {
        // Lower-cased with Locale.ENGLISH so keys do not depend on the default locale. Registering
        // a name again replaces the earlier command.
        String s1 = s.toLowerCase(Locale.ENGLISH);
        commands.put(s1, command);
        // The test is greater than 0, so a name starting with a space adds no empty first word.
        if(s1.indexOf(' ') > 0)
            firstWords.add(s1.substring(0, s1.indexOf(' ')));
    }

    /**
     * Runs the command named by the first word of a line with the rest of the line's tokens. An
     * unknown name is answered with 400, a command that fails unexpectedly with 500. Returns true
     * when the session is to be closed.
     */
    public final boolean execute(AccessContext accesscontext, String s, StringTokenizer stringtokenizer, Response response, boolean flag, CommandSession commandsession, String s1, ObjectSignature objectsignature)
    {
        String s2 = s.toLowerCase(Locale.ENGLISH);
        // Only a known first word followed by another token is tried as a two-word name.
        if(firstWords.contains(s2) && stringtokenizer.hasMoreTokens())
        {
            String s3 = stringtokenizer.nextToken();
            if(commands.containsKey((new StringBuilder(s2)).append(" ").append(s3.toLowerCase(Locale.ENGLISH)).toString()))
            {
                // The second token is consumed, and the command receives only what follows it.
                s2 = (new StringBuilder(s2)).append(" ").append(s3.toLowerCase(Locale.ENGLISH)).toString();
            } else
            {
                // The second token was already read, so the rest of the line is rebuilt with it in
                // front. Tokens are rejoined with single spaces, so the tokens survive but the
                // original spacing does not.
                StringBuilder stringbuilder = new StringBuilder(s3);
                while(stringtokenizer.hasMoreTokens())
                    stringbuilder.append(" ").append(stringtokenizer.nextToken());
                stringtokenizer = new StringTokenizer(stringbuilder.toString());
            }
        }
        Command command = commands.get(s2);
        if(command == null)
        {
            // Echoes the name as the client typed it, not lower-cased.
            response.setResponse(400, (new StringBuilder("Unknown command: ")).append(s).toString());
            return false;
        }
        try
        {
            // The command's return value decides whether the session closes. Only RuntimeException
            // is caught; an Error passes through.
            return command.execute(accesscontext, stringtokenizer, response);
        }
        catch(RuntimeException runtimeexception)
        {
            // The log gets s1 and the exception; the client gets only the exception text.
            SysEvent.log(SysEvent.errorLevel, SysEvent.errorCode, objectsignature, (new StringBuilder("Command failed: ")).append(s1).append(" (").append(runtimeexception.toString()).append(")").toString());
            response.setResponse(500, runtimeexception.toString());
            return false;
        }
    }

    /**
     * Both are static, shared by every session and synchronized. Nothing here removes a first
     * word.
     */
    private static Hashtable<String, Command> commands = new Hashtable<>();
    private static Set<String> firstWords = Collections.synchronizedSet(new HashSet<>());
}
