package com.brinono.cgate.cbus.app.triggercontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.StandInNetwork;

/**
 * TRIGGER EVENT and TRIGGER MAX on a trigger group of a network on the stand-in: the trigger SAL
 * goes on the wire, and the monitored SAL that comes back sets the group's value.
 */
class TriggerCommandTest {

    private static final String GROUP = "//TRIGNET/254/202/5";

    private StandInNetwork net;

    @BeforeEach
    void openNetwork() throws Exception {
        // Each test gets a fresh network with a PCI at 1 and a KEY8 at 20.
        net = new StandInNetwork("TRIGNET", "unit=PCI:1", "unit=KEY8:20");
    }

    @AfterEach
    void close() throws Exception {
        net.close();
    }

    private void assertValue(int value) throws Exception {
        CBusTriggerControlApplication app = (CBusTriggerControlApplication) net.network.getApplication(202, false);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && (net.standIn.getLevel(202, 5) != value || app.findGroup(5).getValue() != value))
            Thread.sleep(20);
        assertEquals(value, net.standIn.getLevel(202, 5));
        assertEquals(value, app.findGroup(5).getValue());
    }

    @Test
    void eventAndMaxGoOnTheWireAndComeBackAsTheGroupValue() throws Exception {
        // a new group is not ok until traffic for it has been seen, so the first event is forced
        assertTrue(net.run(new TriggerEventCommand(), GROUP + " 7 force").startsWith("200 "));
        assertValue(7);
        // TRIGGER MAX sets the group to 255.
        assertTrue(net.run(new TriggerMaxCommand(), GROUP).startsWith("200 "));
        assertValue(255);
    }

    @Test
    void aNewGroupRefusesAnEventThatIsNotForced() {
        // Refused with 408 because no traffic has been seen yet for the new group.
        assertTrue(net.run(new TriggerEventCommand(), GROUP + " 7").startsWith("408 "));
    }
}
