package com.brinono.cgate.cbus.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkNoPortException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.PciStandIn;
import unnamed.CBusProjectFile;
import unnamed.CBusStatusCommand;

/**
 * An "etherlite" network opens through the device-server driver, whose serial port 0 is the
 * stand-in's TCP port (portio.base-port), and its units answer.
 */
class CBusEtherliteNetworkTest {

    private PciStandIn standIn;
    private CBusBaseNetwork network;

    @AfterEach
    void close() throws Exception {
        if (network != null) {
            network.close(null);
        }
        standIn.close();
        // The property is cleared after each test so that later tests do not pick up this run's
        // port.
        System.clearProperty("portio.base-port");
    }

    @Test
    void anEtherliteNetworkOpensThroughTheDeviceServerDriver() throws Exception {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=DIMMER4:12:1,2" });
        standIn.start();
        System.setProperty("portio.base-port", Integer.toString(standIn.getPort()));
        network = new CBusProjectFile("ETHERLITE").getConfigSource().createNetwork("254", "etherlite", "127.0.0.1:0", null);
        network.responseDelay = 500;

        network.open(null);

        assertEquals(CBusBaseNetwork.STATE_RUNNING, network.interfaceState);
        assertEquals(1, network.getPciAddress());
        assertEquals("DIMMER4", new CBusStatusCommand().queryString1(network.getDefaultSession(), network, 12));
    }

    @Test
    void anAddressWithoutAPortIsReportedAndLeavesTheNetworkClosed() throws Exception {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1" });
        // The PciStandIn is created but not started, because the failing open needs no peer; it
        // still exists so that close() can close it.
        network = new CBusProjectFile("ETHERLITE").getConfigSource().createNetwork("254", "etherlite", "127.0.0.1", null);

        CBusNetworkNoPortException e = assertThrows(CBusNetworkNoPortException.class, () -> network.open(null));

        assertEquals("Port not found: 127.0.0.1", e.getMessage());
        assertEquals(CBusBaseNetwork.STATE_CLOSED, network.interfaceState);
    }
}
