package unnamed;

import com.brinono.cgate.cbus.net.CBusSocketNetwork;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.io.StringWriter;
import java.util.StringTokenizer;

import standin.PciStandIn;

/**
 * For the command tests: network 254 of a project, opened on a stand-in with the given units.
 */
public final class StandInNetwork {

    public final PciStandIn standIn;
    public final CBusSocketNetwork network;
    public final AccessContext ctx = new AccessContext(9);

    public StandInNetwork(String project, String... units) throws Exception {
        standIn = new PciStandIn(0, units);
        standIn.start();
        // Network 254 is built through the project's config source and connected to PciStandIn's
        // local port.
        network = (CBusSocketNetwork) new CBusProjectFile(project).getConfigSource().createNetwork("254", "socket", "127.0.0.1:" + standIn.getPort(), null);
        // This is in ms. UnitCommandTest times a send against three of these delays.
        network.responseDelay = 300;
        network.open(null);
    }

    public void close() throws Exception {
        // The network is closed before PciStandIn, so the network's connection is ended first.
        network.close(null);
        standIn.close();
    }

    /**
     * Runs the command with the arguments; the reply lines, trimmed.
     */
    public String run(Command command, String args) {
        StringWriter out = new StringWriter();
        Response r = new Response(out);
        command.execute(ctx, new StringTokenizer(args), r);
        r.finishCommand();
        // Trimming drops the trailing line ending, so tests can compare whole replies.
        return out.toString().trim();
    }
}
