/*
 * Reads the first two arguments of a "dali" line into one lowercased key. It runs session create
 * and remove itself and passes every other key, with the remaining tokens, to a
 * DaliGatewayCommand. The command objects are made once in the constructor and reused on every
 * call, so they are shared by all callers.
 */
package unnamed;

import com.brinono.cgate.cbus.dali.session.DaliSession;
import com.brinono.cgate.cbus.dev.CBusDaliGateway;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The "dali" command: "dali gateway ..." and "dali session ..." hand the rest of the line to the
 * DALI command their help texts name. primary_address reads with three arguments and writes with
 * four; "session create" and "session remove" start and end a named session on a gateway.
 */
public final class DaliCommand extends Command
{
    /**
     * Keyed by the lowercased group and name joined by one space, exactly as runCommand builds its
     * lookup key.
     */
    private final Map<String, DaliGatewayCommand> commands = new HashMap<>();
    /**
     * This and the next command both serve "gateway primary_address"; runCommand picks one by how
     * many arguments follow.
     */
    private final GetPrimaryAddressCommand getPrimaryAddress = new GetPrimaryAddressCommand();
    private final SetPrimaryAddressCommand setPrimaryAddress = new SetPrimaryAddressCommand();

    public DaliCommand()
    {
        accessControl = new AccessLevel(5);
        setDescription("DALI gateway and session commands.");
        commands.put("gateway paged_recall", new PagedRecallCommand());
        commands.put("gateway paged_store", new PagedStoreCommand());
        commands.put("gateway short_map", new ShortAddressMapCommand());
        commands.put("gateway read_extended_parameters", new ReadExtendedParametersCommand());
        commands.put("gateway write_extended_parameters", new WriteExtendedParametersCommand());
        commands.put("gateway set_extended_parameters", new SetExtendedParametersCommand());
        commands.put("session set_ext_params", new SetSessionExtParamsCommand());
        setHelpText(new String[] {
            "dali gateway paged_recall <cdg> <address> <count>",
            "dali gateway paged_store <cdg> <address> <value-0> ... [value-15]",
            "dali gateway short_map <cdg> <line>",
            "dali gateway primary_address <cdg> <line> <object-id> [primary-address]",
            "dali gateway read_extended_parameters <cdg>",
            "dali gateway write_extended_parameters <cdg>",
            "dali gateway set_extended_parameters <cdg> <address> <value-0> ... [value-15]",
            "dali session create <session-name> <cdg>",
            "dali session remove <session-name>",
            "dali session set_ext_params <session-name> <address> <value-0> ... [value-15]"
        });
    }

    /**
     * Registers "dali" with the command registry; called at start-up with the other commands.
     */
    public static void register()
    {
        CommandRegistry.register("dali", new DaliCommand());
    }

    @Override
    protected boolean runCommand(AccessContext context, StringTokenizer tokens, Response response)
    {
        String group = nextArg(tokens);
        String name = nextArg(tokens);
        if (group == null || name == null)
        {
            syntaxError(response, "dali gateway|session <command> ...");
            return false;
        }
        // Locale.ENGLISH keeps lowercasing the same under any default locale, so "GATEWAY
        // Short_Map" becomes "gateway short_map" and matches the map.
        String key = group.toLowerCase(Locale.ENGLISH) + " " + name.toLowerCase(Locale.ENGLISH);
        DaliGatewayCommand command;
        if (key.equals("session create") || key.equals("session remove"))
        {
            // Session create and remove are handled here and always answer false, as do the syntax
            // errors below; only a delegated command decides the return value.
            runSession(context, key.equals("session create"), tokens, response);
            return false;
        }
        else if (key.equals("gateway primary_address"))
        {
            // Group and name are already consumed, so "dali gateway primary_address cdg 1 oid 7"
            // leaves four tokens, which is more than three, and writes; with three tokens it
            // reads.
            command = (tokens.countTokens() > 3) ? setPrimaryAddress : getPrimaryAddress;
        }
        else
        {
            // Unknown keys give null here, and the null check below turns that into a syntax
            // error.
            command = commands.get(key);
        }
        if (command == null)
        {
            syntaxError(response, "dali " + key + " is not a DALI command");
            return false;
        }
        return command.execute(context, tokens, response);
    }

    private void runSession(AccessContext context, boolean create, StringTokenizer tokens, Response response)
    {
        try
        {
            // Create needs a session name and a gateway, while remove needs only the name.
            assertMinArgumentCount(tokens, response, create ? 2 : 1);
            String name = nextArg(tokens);
            // The gateway is looked up only for create; remove keeps it null and never uses it.
            CBusDaliGateway gateway = create ? DaliGatewayCommand.findGatewayByObjectId(this, context, nextArg(tokens), response) : null;
            // Extra tokens are rejected before any session is created or removed.
            noMoreArgs(tokens, response);
            if (create)
            {
                // Per the error text below, null means a session of that name is already active; a
                // new session belongs to the gateway's project.
                DaliSession session = DaliSessionManager.getInstance().createSession(name, gateway.getNetwork().project);
                if (session == null)
                {
                    syntaxError(response, "<session-name=(" + name + ")> is already an active session");
                    return;
                }
                session.setSourceGateway(gateway);
            }
            else if (DaliSessionManager.getInstance().removeSession(name) == null)
            {
                syntaxError(response, "<session-name=(" + name + ")> is not an active session");
                return;
            }
            // Success is reported only after the session change has been made.
            ok(response);
        }
        catch (ArgException e)
        {
            // the reply is already set
        }
    }
}
