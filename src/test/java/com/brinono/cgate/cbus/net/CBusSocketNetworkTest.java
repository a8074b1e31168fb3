package com.brinono.cgate.cbus.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkNoPortException;
import com.brinono.cgate.cbus.core.CBusNetworkPortFailureException;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PciStandIn;
import unnamed.CBusProjectFile;
import unnamed.CBusStatusCommand;
import unnamed.LightingOnCommand;
import unnamed.ReplyPacket;

class CBusSocketNetworkTest {

    private PciStandIn standIn;
    private CBusSocketNetwork network;

    @BeforeEach
    void startStandIn() throws Exception {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=DIMMER4:12:1,2", "unit=RELAY4:13" });
        standIn.start();
    }

    @AfterEach
    void stop() throws Exception {
        if (network != null) {
            network.close(null);
        }
        standIn.close();
    }

    /**
     * Builds network 254 of project TESTNET without opening it, so a test can set responseDelay
     * first.
     */
    private CBusSocketNetwork socketNetwork(int port) {
        return new CBusSocketNetwork(new CBusProjectFile("TESTNET"), "socket", "127.0.0.1:" + port, "254", null);
    }

    @Test
    void opensResetsAndReadsAConfirmedReplyThroughTheQueue() throws Exception {
        network = socketNetwork(standIn.getPort());
        network.open(null);
        assertEquals(CBusBaseNetwork.STATE_RUNNING, network.interfaceState);
        assertTrue(network.isOk());
        assertEquals(1, network.getPciAddress());

        CBusStatusCommand query = new CBusStatusCommand();
        String type = query.queryString1(network.getDefaultSession(), network, 12);

        assertTrue(query.getGotConfirm());
        assertEquals("DIMMER4", type);
    }

    @Test
    void aRepeatedPrefixGoesCompressedAndIsStillAnswered() throws Exception {
        network = socketNetwork(standIn.getPort());
        network.open(null);

        String type = new CBusStatusCommand().queryString1(network.getDefaultSession(), network, 13);
        String version = new CBusStatusCommand().queryString2(network.getDefaultSession(), network, 13);

        assertEquals("RELAY4", type);
        assertEquals("1.0", version);
        // The two queries to unit 13 begin alike, so the transmitter keeps that beginning as
        // compressPrefix, and both answers still arrive.
        assertEquals("\\46" + "0D00", network.transmitter.compressPrefix);
    }

    @Test
    void anAbsentUnitIsConfirmedButGivesNoReply() throws Exception {
        network = socketNetwork(standIn.getPort());
        network.responseDelay = 300;
        network.open(null);

        CBusStatusCommand query = new CBusStatusCommand();
        // Unit 40 is not in the PciStandIn's list, so the confirmed query returns null and marks
        // the unit lost.
        assertNull(query.queryString1(network.getDefaultSession(), network, 40));
        assertTrue(query.isUnitLost());
    }

    @Test
    void aLostConnectionIsReportedAndClosesTheNetwork() throws Exception {
        network = socketNetwork(standIn.getPort());
        network.responseDelay = 300;
        network.open(null);
        // Closing the PciStandIn drops the connection. Up to 5 lighting commands (application 0x38
        // = 56, group 1) are then sent while the network still reports running, so that a write
        // fails on the dropped link.
        standIn.close();

        for (int i = 0; i < 5 && network.isRunning(); i++) {
            LightingOnCommand on = new LightingOnCommand(null);
            on.target(0x38, 1);
            on.setNetwork(network);
            try {
                on.send();
            } catch (Exception e) {
                // the send fails once the connection is gone
            }
        }
        // Waits in 20 ms steps for up to 1 s until getState() is 4 and interfaceState is
        // STATE_CLOSED, as the two are checked separately.
        for (int i = 0; i < 50 && (network.getState() != 4 || !CBusBaseNetwork.STATE_CLOSED.equals(network.interfaceState)); i++) {
            Thread.sleep(20);
        }

        assertEquals(CBusBaseNetwork.STATE_CLOSED, network.interfaceState);
        assertEquals(4, network.getState());
    }

    @Test
    void aRefusedConnectionIsAPortFailureAndLeavesTheNetworkClosed() throws Exception {
        // Binds a free loopback port and closes it at once, leaving a port with no listener to
        // refuse the connection.
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        CBusSocketNetwork refused = socketNetwork(port);

        CBusNetworkPortFailureException e = assertThrows(CBusNetworkPortFailureException.class, () -> refused.open(null));

        assertTrue(e.getMessage().contains("refused"), e.getMessage());
        assertEquals(CBusBaseNetwork.STATE_CLOSED, refused.interfaceState);
        assertEquals(4, refused.getState());
    }

    @Test
    void anEmptyAddressIsABadHostAndLeavesTheNetworkClosed() {
        CBusSocketNetwork empty = new CBusSocketNetwork(new CBusProjectFile("TESTNET"), "socket", "", "254", null);

        assertThrows(CBusNetworkNoPortException.class, () -> empty.open(null));

        assertEquals(CBusBaseNetwork.STATE_CLOSED, empty.interfaceState);
    }

    @Test
    void aFailedReadIsReportedAndClosesTheNetwork() throws Exception {
        network = socketNetwork(standIn.getPort());
        network.open(null);

        // Closing the receiver's input stream makes its next read fail, which is expected to close
        // the network as a lost connection does.
        network.receiver.input.close();

        for (int i = 0; i < 50 && (network.getState() != 4 || !CBusBaseNetwork.STATE_CLOSED.equals(network.interfaceState)); i++) {
            Thread.sleep(20);
        }
        assertEquals(CBusBaseNetwork.STATE_CLOSED, network.interfaceState);
        assertEquals(4, network.getState());
    }

    @Test
    void aReplyShorterThanItsPathIsLeftUnparsed() {
        // A reply built from this text alone, with no network or session, keeps the whole text as
        // its command text.
        ReplyPacket reply = new ReplyPacket("8601FE0601020304", null, null);

        assertEquals("8601FE0601020304", reply.getCommandText());
    }
}
