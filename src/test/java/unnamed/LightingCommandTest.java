package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.net.CBusSocketNetwork;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.io.StringWriter;
import java.util.StringTokenizer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PciStandIn;

/**
 * ON, OFF, RAMP and TERMINATERAMP on a lighting group of a network on the stand-in: the command
 * goes on the wire (the stand-in's level changes) and the monitored SAL that comes back shows as
 * the group's Level.
 */
class LightingCommandTest {

    private static final String GROUP = "//LIGHTNET/254/56/1";

    private PciStandIn standIn;
    private CBusSocketNetwork network;
    private final AccessContext ctx = new AccessContext(9);

    @BeforeEach
    void openNetwork() throws Exception {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=DIMMER4:12:1,2" });
        standIn.start();
        network = new CBusSocketNetwork(new CBusProjectFile("LIGHTNET"), "socket", "127.0.0.1:" + standIn.getPort(), "254", null);
        network.responseDelay = 300;
        network.open(null);
    }

    @AfterEach
    void close() throws Exception {
        network.close(null);
        standIn.close();
    }

    private String run(Command command, String args) {
        StringWriter out = new StringWriter();
        Response r = new Response(out);
        command.execute(ctx, new StringTokenizer(args), r);
        r.finishCommand();
        return out.toString().trim();
    }

    private void assertLevel(int level) throws Exception {
        String reply = "";
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            reply = run(new GetCommand(), GROUP + " Level");
            if (standIn.getLevel(56, 1) == level && reply.endsWith("Level=" + level))
                break;
            Thread.sleep(20);
        }
        assertEquals(level, standIn.getLevel(56, 1));
        assertTrue(reply.endsWith("Level=" + level), reply);
    }

    @Test
    void onRampOffAndTerminateRampReachTheWireAndComeBackAsTheLevel() throws Exception {
        assertTrue(run(new OnCommand(), GROUP).startsWith("200 "));
        assertLevel(255);
        assertTrue(run(new RampCommand(), GROUP + " 128").startsWith("200 "));
        assertLevel(128);
        assertTrue(run(new OffCommand(), GROUP).startsWith("200 "));
        assertLevel(0);
        assertTrue(run(new TerminateRampCommand(), GROUP).startsWith("200 "));
        assertLevel(0);
    }

    @Test
    void onAnAddressThatIsNoGroupIsRefused() {
        String reply = run(new OnCommand(), "//LIGHTNET/254/56/300");
        assertTrue(reply.startsWith("400 "), reply);
    }

    @Test
    void ciSetsAGroupLevelAndReadsItBack() throws Exception {
        NetworkValueCommand ci = new NetworkValueCommand();
        assertEquals("310 7 200", run(ci, "7 set 2 //LIGHTNET/254/56 1 1 200"));
        String reply = "";
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && !reply.equals("310 7 200")) {
            reply = run(ci, "7 get 2 //LIGHTNET/254/56 1 1");
            Thread.sleep(20);
        }
        assertEquals("310 7 200", reply);
        // a group whose level has never been seen is not ok yet
        assertEquals("310 7 -2", run(ci, "7 get 2 //LIGHTNET/254/56 5 1"));
    }
}
