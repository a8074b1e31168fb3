/*
 * Closes the named network, or, given the argument *, every network ProjectManager lists; each
 * network's sync timer is stopped before it is closed. All argument checks run before any network
 * is touched, so a missing, unresolved or trailing argument closes nothing. Each network reports
 * its own 200 or 408, and one failure does not stop the rest.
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

public final class NetCloseCommand extends Command {
    public NetCloseCommand() {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Close a network in the current project, or all networks in all projects");
    }
    
    @Override
    protected boolean runCommand(final AccessContext ctx, final StringTokenizer st, final Response resp) {
        List nets;
        try {
            final String netAddr = this.nextArg(st);
            if (netAddr == null) {
                this.syntaxErrorMissingParam(resp, "<network>");
                return false;
            }
            // The * form skips address resolution, and an empty list gives 132 instead of the 401
            // used for a named address.
            if (netAddr.equals("*")) {
                nets = ProjectManager.getNetworks();
                if (nets.size() == 0) {
                    resp.setResponse(132, "no networks found");
                    return false;
                }
            }
            else {
                nets = this.argAsNetworkList(netAddr, resp, "<network>", ctx);
                if (nets.size() == 0) {
                    resp.setResponse(401, null);
                    return false;
                }
            }
            this.noMoreArgs(st, resp);
        }
        catch (ArgException e1) {
            return false;
        }
        // One listener is shared by every close call in the loop.
        final ClockFixListener cfl = new ClockFixListener(resp);
        for (final CBusBaseNetwork net : (List<CBusBaseNetwork>) nets) {
            try {
                // The sync timer is stopped before close. If either call throws, the network gets
                // 408 with the exception text.
                net.stopSyncTimer();
                net.close(cfl);
                resp.setResponse(200, net.signature.getAddress());
            }
            catch (CBusNetworkException e1) {
                resp.setResponse(408, net.signature.getAddress() + ": " + e1.getMessage());
            }
        }
        return false;
    }
}
