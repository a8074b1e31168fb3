package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * The SendCommand class provides an interface for sending arbitrary CAL
 * commands to a network (and waiting for a response synchronously)
 */
public final class SendCommand extends Command {

    /**
     * Constructor. Sets up the access level and help text for this
     * command.
     *
     */
    public SendCommand() {
        super();
        // Access level 5 is required because raw CAL text reaches the network without validation.
        accessControl = new AccessLevel(5);
        setHelpText(new String[]{
            "syntax: Send <network-id> <command>",
            "Sends the literal command <command> to the network."});
    }

    /**
     * Run this command (it's been matched).
     *
     * @param ctx       The access context.
     * @param st        The StringTokenizer containing the command
     *                    arguments.
     * @param r         The Response object to write the response into.
     *
     * @return always false.
     */
    @Override
    public final boolean runCommand(AccessContext ctx,
            StringTokenizer st, Response r) {

        // grab and parse arguments
        String arg = null;
        // Only the first token after the network id is sent, so the command must contain no
        // spaces.
        String commandStr = null;
        if ((arg = nextArg(st)) == null) {
            syntaxError(r);
            return false;
        } else if ((commandStr = nextArg(st)) == null) {
            syntaxError(r);
            return false;
        }

        // Find objects addressed
        AddressMatchSet    entries;
        AddressResolver resolver = new AddressResolver();
        try {
            entries = resolver.resolve(ctx.getAddressBase(), arg, false, null);
        }
        catch (AddressParseException e) {
            r.setResponse(401, e.getMessage());
            return false;
        }

        // Create a command and run
        if ((entries != null) && (entries.matches.size() > 0)) {
            // Every matching network is sent the command, and each one writes its own response in
            // turn.
            for (Enumeration e = entries.matches.elements(); e.hasMoreElements(); ) {
                ManagedObject obj = (ManagedObject)e.nextElement();

                if (obj instanceof CBusNetwork) {
                    CBusNetwork network = (CBusNetwork)obj;
                    // Each network gets its own session, tied to an info response created from r.
                    CalSession c = new CalSession(r.createInfo());
                    c.listener = ctx.getSession();
                    c.setNetwork(network);
                    // The command is upper-cased before sending, whatever case the caller used.
                    c.setPacket(commandStr.toUpperCase());
                    // A blocking call with no retries waits for the single reply before its
                    // response is read.
                    c.setResponseExpected(true);
                    c.retryOverride = 0;
                    c.setPriority(1);
                    try {
                        c.send();
                    }
                    catch (CBusCommandException e1) {
                        r.setResponseWithSignature(524,
                                    network.signature,
                                   "Command send error");
                        continue;
                    }
                    r.setResponse(300, "Response="+c.getLine(0));
                }
            }
        } else {
            // Error : object(s) not found.
            r.setResponse(401, null);
        }


        return false;
    }
}
