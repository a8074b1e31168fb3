/*
 * Resolves one network address and attaches each resulting network, answering 200 or 408 per
 * network with its address. An argument error, an empty result (reported as 401) or a trailing
 * token stops the run before any network is attached. Unlike the close command, there is no * form
 * and no sync timer step.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Command.ArgException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.List;
import java.util.StringTokenizer;

public final class NetOpenCommand extends Command {
    public NetOpenCommand() {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Open a network in the current project");
        this.setHelpText(new String[] { "syntax: NET OPEN <net-address>", "Open a network.", " <net-address> is a valid network address." });
    }
    
    @Override
    protected boolean runCommand(final AccessContext ctx, final StringTokenizer st, final Response resp) {
        List nets;
        try {
            final String netAddr = this.nextArg(st);
            nets = this.argAsNetworkList(netAddr, resp, "<network>", ctx);
            if (nets.size() == 0) {
                resp.setResponse(401, null);
                return false;
            }
            this.noMoreArgs(st, resp);
        }
        catch (ArgException e1) {
            return false;
        }
        final ClockFixListener cfl = new ClockFixListener(resp);
        // A failed attach reports 408 with the exception text, and the loop goes on to the next
        // network; one listener serves all the attaches.
        for (final CBusBaseNetwork net : (List<CBusBaseNetwork>) nets) {
            try {
                net.attach(cfl);
                resp.setResponse(200, net.signature.getAddress());
            }
            catch (CBusNetworkException e2) {
                resp.setResponse(408, net.signature.getAddress() + ": " + e2.getMessage());
            }
        }
        return false;
    }
}
