package com.brinono.cgate.cbus.app.triggercontrol;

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
import unnamed.CBusProjectFile;

/**
 * TRIGGER EVENT and TRIGGER MAX on a trigger group of a network on the stand-in: the trigger SAL
 * goes on the wire, and the monitored SAL that comes back sets the group's value.
 */
class TriggerCommandTest {

    private static final String GROUP = "//TRIGNET/254/202/5";

    private PciStandIn standIn;
    private CBusSocketNetwork network;
    private final AccessContext ctx = new AccessContext(9);

    @BeforeEach
    void openNetwork() throws Exception {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=KEY8:20" });
        standIn.start();
        CBusProjectFile project = new CBusProjectFile("TRIGNET");
        network = (CBusSocketNetwork) project.getConfigSource().createNetwork("254", "socket", "127.0.0.1:" + standIn.getPort(), null);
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

    private void assertValue(int value) throws Exception {
        CBusTriggerControlApplication app = (CBusTriggerControlApplication) network.getApplication(202, false);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && (standIn.getLevel(202, 5) != value || app.findGroup(5).getValue() != value))
            Thread.sleep(20);
        assertEquals(value, standIn.getLevel(202, 5));
        assertEquals(value, app.findGroup(5).getValue());
    }

    @Test
    void eventAndMaxGoOnTheWireAndComeBackAsTheGroupValue() throws Exception {
        // a new group is not ok until traffic for it has been seen, so the first event is forced
        assertTrue(run(new TriggerEventCommand(), GROUP + " 7 force").startsWith("200 "));
        assertValue(7);
        assertTrue(run(new TriggerMaxCommand(), GROUP).startsWith("200 "));
        assertValue(255);
    }

    @Test
    void aNewGroupRefusesAnEventThatIsNotForced() {
        assertTrue(run(new TriggerEventCommand(), GROUP + " 7").startsWith("408 "));
    }
}
