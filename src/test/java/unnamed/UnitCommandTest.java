package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.core.CBusUnitSpecification;
import com.brinono.cgate.cbus.net.CBusSocketNetwork;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.io.StringWriter;
import java.util.StringTokenizer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PciStandIn;

/**
 * The ID command on a unit of a network on the stand-in: the identify reply, and an address with
 * no unit.
 */
class UnitCommandTest {

    private PciStandIn standIn;
    private CBusSocketNetwork network;
    private final AccessContext ctx = new AccessContext(9);

    @BeforeEach
    void openNetwork() throws Exception {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=OUTPUT8:12:1,2" });
        standIn.start();
        network = (CBusSocketNetwork) new CBusProjectFile("UNITNET").getConfigSource().createNetwork("254", "socket", "127.0.0.1:" + standIn.getPort(), null);
        network.responseDelay = 300;
        network.open(null);
        network.units[12] = CBusUnitSpecification.createUnit(network, 12, "OUTPUT8", "1.0", null);
    }

    @AfterEach
    void close() throws Exception {
        network.close(null);
        standIn.close();
    }

    private String run(IdCommand command, String args) {
        StringWriter out = new StringWriter();
        Response r = new Response(out);
        command.execute(ctx, new StringTokenizer(args), r);
        r.finishCommand();
        return out.toString().trim();
    }

    @Test
    void idTypeAsksTheUnitAndRepliesWithItsType() {
        assertEquals("300 p/254/12 type=OUTPUT8", run(new IdCommand(), "//UNITNET/254/p/12 type"));
    }

    @Test
    void idOnAnAddressWithNoUnitIsRefused() {
        String reply = run(new IdCommand(), "//UNITNET/254/p/40 type");
        assertTrue(reply.startsWith("401 "), reply);
    }
}
