/*
 * The open test starts a PciStandIn, lets socat create a pseudo-terminal link to its TCP port and
 * opens a serial network on that link. The other test needs neither socat nor a started PciStandIn
 * and only checks the error for a device path that does not exist.
 */
package com.brinono.cgate.cbus.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkNoPortException;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.PciStandIn;
import unnamed.CBusProjectFile;
import unnamed.CBusStatusCommand;

/**
 * A "serial" network on a pseudo-terminal that socat joins to the stand-in: the baud probe is
 * answered, the network opens and its units answer; a port that does not exist is reported.
 */
class CBusSerialNetworkTest {

    private PciStandIn standIn;
    private Process socat;
    private CBusBaseNetwork network;

    /**
     * Each resource is closed only if it was set, network first, then socat, then the PciStandIn,
     * because the second test never creates the last two.
     */
    @AfterEach
    void close() throws Exception {
        if (network != null) {
            network.close(null);
        }
        if (socat != null) {
            socat.destroy();
            socat.waitFor();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    @Test
    void aSerialNetworkOnAPtyProbesTheBaudRateOpensAndReachesItsUnits() throws Exception {
        assumeTrue(new File("/usr/bin/socat").canExecute(), "socat is not installed");
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=RELAY4:13" });
        standIn.start();
        String link = Files.createTempDirectory("pty").resolve("ttyBus").toString();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:127.0.0.1:" + standIn.getPort()).start();
        // Polls for the link every 50 ms at most 100 times (5 s), since socat creates it only some
        // time after the process starts.
        for (int i = 0; i < 100 && !new File(link).exists(); i++) {
            Thread.sleep(50);
        }
        network = new CBusProjectFile("SERIAL").getConfigSource().createNetwork("254", "serial", link, null);
        network.responseDelay = 500;

        network.open(null);

        assertEquals(CBusBaseNetwork.STATE_RUNNING, network.interfaceState);
        assertEquals("RELAY4", new CBusStatusCommand().queryString1(network.getDefaultSession(), network, 13));
    }

    @Test
    void aPortThatDoesNotExistIsReported() throws Exception {
        network = new CBusProjectFile("SERIAL").getConfigSource().createNetwork("254", "serial", "/dev/ttyNoSuchPort", null);

        CBusNetworkNoPortException e = assertThrows(CBusNetworkNoPortException.class, () -> network.open(null));

        assertEquals("Port not found: /dev/ttyNoSuchPort", e.getMessage());
        // A failed open leaves STATE_CLOSED, and the after-each method then calls close on that
        // closed network.
        assertEquals(CBusBaseNetwork.STATE_CLOSED, network.interfaceState);
    }
}
