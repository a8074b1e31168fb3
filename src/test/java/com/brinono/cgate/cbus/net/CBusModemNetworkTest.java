/*
 * modemNetwork builds the whole setup for each test: a PciStandIn whose modem entry holds the
 * accepted user and password, and a socat process linking a pseudo-terminal to its TCP port. It
 * also creates a modem network on that link, with number, username and password set in the
 * network's configuration. The two tests differ only in the password passed in, so one opens and
 * the other is refused.
 */
package com.brinono.cgate.cbus.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkStreamFailureException;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.PciStandIn;
import unnamed.CBusProjectFile;
import unnamed.CBusStatusCommand;
import unnamed.ConfigRegistry;

/**
 * A "modem" network on a pseudo-terminal that socat joins to the stand-in in its modem mode: it
 * dials, logs in, opens and reaches its units, and hangs up on close; a refused login fails the
 * open.
 */
class CBusModemNetworkTest {

    private PciStandIn standIn;
    private Process socat;
    private CBusBaseNetwork network;

    /**
     * Only socat and the PciStandIn are shut here: the open test closes its network itself to time
     * the hang-up, and the refused open leaves it closed.
     */
    @AfterEach
    void close() throws Exception {
        if (socat != null) {
            socat.destroy();
            socat.waitFor();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    private CBusBaseNetwork modemNetwork(String password) throws Exception {
        // The test is skipped, not failed, where socat is missing. The assumption runs before any
        // field is set, so close() checks both for null.
        assumeTrue(new File("/usr/bin/socat").canExecute(), "socat is not installed");
        standIn = new PciStandIn(0, new String[] { "modem=installer,secret", "unit=PCI:1", "unit=RELAY4:13" });
        standIn.start();
        String link = Files.createTempDirectory("pty").resolve("ttyModem").toString();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:127.0.0.1:" + standIn.getPort()).start();
        // Waits up to 100 × 50 ms = 5 s for socat to create the link; the network is created on
        // that path either way.
        for (int i = 0; i < 100 && !new File(link).exists(); i++) {
            Thread.sleep(50);
        }
        network = new CBusProjectFile("MODEM").getConfigSource().createNetwork("254", "modem", link, null);
        set("number", "5551234");
        set("username", "installer");
        set("password", password);
        network.responseDelay = 500;
        return network;
    }

    private void set(String name, String value) {
        // Looks up the registered definition by name, adds an entry for it to this network's
        // configuration, and sets the value on what add returns.
        network.networkConfig.add(ConfigRegistry.instance.definitions.get(name)).value = value;
    }

    @Test
    void aModemNetworkDialsLogsInAndHangsUp() throws Exception {
        modemNetwork("secret").open(null);

        assertEquals(CBusBaseNetwork.STATE_RUNNING, network.interfaceState);
        assertEquals("RELAY4", new CBusStatusCommand().queryString1(network.getDefaultSession(), network, 13));
        long start = System.currentTimeMillis();
        network.close(null);

        // 3 s guard time, then "+++" and "ATH0" are each answered OK; an unanswered hang-up is
        // tried again and takes 13 s
        assertTrue(System.currentTimeMillis() - start < 6000);
        assertEquals(CBusBaseNetwork.STATE_CLOSED, network.interfaceState);
    }

    @Test
    void aRefusedLoginFailsTheOpen() throws Exception {
        CBusBaseNetwork refused = modemNetwork("wrong");

        CBusNetworkStreamFailureException e = assertThrows(CBusNetworkStreamFailureException.class, () -> refused.open(null));

        assertEquals("Connect failed: Aborting, received bad response: REJECTED", e.getMessage());
        assertEquals(CBusBaseNetwork.STATE_CLOSED, refused.interfaceState);
    }
}
