/*
 * Network 254 is opened on a socket to the PciStandIn, and only then is network 10 of type bridge
 * created with address "254/5", which names unit 5 of network 254. The routing network therefore
 * has to be open before the bridged one. The test checks the bridged network through its unit
 * table, a status query and its MMI table, then sends a lighting command and polls both ends for
 * the result.
 */
package com.brinono.cgate.cbus.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.PciStandIn;
import unnamed.CBusProjectFile;
import unnamed.CBusStatusCommand;

/**
 * A network behind a bridge unit of a network on the stand-in opens through that bridge, its
 * units answer through it, and lighting SAL sent on it reaches the groups behind the bridge and
 * sets the level of the bridged network's group.
 */
class CBusBridgeNetworkTest {

    private PciStandIn standIn;
    private CBusBaseNetwork routing;
    private CBusBaseNetwork bridged;

    /**
     * The bridged network is closed before the routing network it travels through, then the
     * PciStandIn; the null checks cover a test that stopped before assigning them.
     */
    @AfterEach
    void close() throws Exception {
        if (bridged != null) {
            bridged.close(null);
        }
        if (routing != null) {
            routing.close(null);
        }
        standIn.close();
    }

    @Test
    void aBridgedNetworkOpensAndItsUnitsAnswerThroughTheBridge() throws Exception {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=BRIDGE2:5", "far=BRIDGE2F:254", "far=RELAY4:7:9" });
        standIn.start();
        CBusProjectFile project = new CBusProjectFile("BRIDGED");
        routing = project.getConfigSource().createNetwork("254", "socket", "127.0.0.1:" + standIn.getPort(), null);
        routing.responseDelay = 500;
        routing.open(null);
        bridged = project.getConfigSource().createNetwork("10", "bridge", "254/5", null);
        bridged.responseDelay = 500;

        bridged.open(null);

        assertEquals(CBusBaseNetwork.STATE_RUNNING, bridged.interfaceState);
        assertNotNull(((CBusBridgeNetwork) bridged).getBridgeUnit());
        assertNotNull(bridged.getUnit(7));
        assertEquals("RELAY4", bridged.getUnit(7).getTypeName());
        assertEquals("RELAY4", new CBusStatusCommand().queryString1(bridged.getDefaultSession(), bridged, 7));
        assertTrue(bridged.mmiTable.entries[254].isPresent());

        CBusLightingApplication lighting = (CBusLightingApplication) bridged.getApplication(56, true);
        assertTrue(lighting.getGroup(9).sendOn(null, true));
        // The level is polled every 20 ms for up to 3 s, since sendOn returns before either side
        // shows the new level; the loop ends early only when both read 255.
        long end = System.currentTimeMillis() + 3000;
        while ((standIn.getLevel(5, 56, 9) != 255 || lighting.getGroup(9).getLevel() != 255) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(255, standIn.getLevel(5, 56, 9));
        // The two-argument getLevel reads group 9 on the routing network's own side, and -1 there
        // shows the command was applied only behind unit 5.
        assertEquals(-1, standIn.getLevel(56, 9));
        assertEquals(255, lighting.getGroup(9).getLevel());
    }
}
