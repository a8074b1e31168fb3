/*
 * Each test starts a PciStandIn with the listed units and a CBusSocketNetwork on its port, either
 * through open or through StandInNetwork. Afterwards countAt on the PciStandIn and network.units
 * show where units ended up. close shuts the network before the PciStandIn, and network is
 * null-checked in case a test fails before it was set.
 */
package com.brinono.cgate.cbus.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.net.CBusSocketNetwork;
import com.brinono.cgate.sys.AccessContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.PciStandIn;
import unnamed.CBusProjectFile;
import unnamed.ReaddressResult;
import unnamed.SetCommand;
import unnamed.StandInNetwork;
import unnamed.UnitReaddresser;

/**
 * Units that share an address on the stand-in are found by their serial numbers and moved apart;
 * a single unit is moved with its unlock code.
 */
class CBusNetworkUnravellerTest {

    private PciStandIn standIn;
    private CBusSocketNetwork network;

    private void open(String... units) throws Exception {
        standIn = new PciStandIn(0, units);
        standIn.start();
        network = new CBusSocketNetwork(new CBusProjectFile("UNRAVEL"), "socket", "127.0.0.1:" + standIn.getPort(), "254", null);
        // Set before open, so the value applies from the first exchange.
        network.responseDelay = 500;
        network.open(null);
    }

    @AfterEach
    void close() throws Exception {
        if (network != null) {
            network.close(null);
        }
        standIn.close();
    }

    @Test
    void twoUnitsAtOneAddressAreMovedApart() throws Exception {
        open("unit=PCI:1", "unit=OUTPUT8:20", "unit=OUTPUT8:20");

        // The unravel is invoked by method name with AccessContext(9) and an empty argument
        // string. completed must be true when the call returns.
        assertTrue(network.invokeMethodWithArgs("Unravel", new AccessContext(9), "", null).completed);

        assertEquals(1, standIn.countAt(20));
        int moved = -1;
        // Scans all 256 addresses, skipping 1 (the PCI) and 20, and requires exactly one other
        // occupied address. For example, a unit moved to 21 sets moved to 21, and any further hit
        // fails the first assert.
        for (int a = 0; a < 256; a++) {
            if (a != 1 && a != 20 && standIn.countAt(a) > 0) {
                assertEquals(-1, moved, "a second unit moved, to " + a);
                moved = a;
            }
        }
        assertTrue(moved >= 0, "no unit moved");
        assertNotNull(network.units[20]);
        assertNotNull(network.units[moved]);
        // lock must return null here, which the test takes to mean the unravel released the
        // operation lock.
        assertFalse(network.operationLock.lock(network) != null, "the unravel left the network locked");
    }

    @Test
    void setAddressMovesOneOfTwoUnitsAtAnAddress() throws Exception {
        // The fields are reassigned so that close cleans up this network and PciStandIn too.
        StandInNetwork net = new StandInNetwork("READDRESS", "unit=PCI:1", "unit=OUTPUT8:20", "unit=OUTPUT8:20");
        standIn = net.standIn;
        network = net.network;

        // p/20 names the unit at 20, and the reply names its new address, 21.
        assertEquals("200 OK: //READDRESS/254/p/21", net.run(new SetCommand(), "//READDRESS/254/p/20 Address 21"));

        assertEquals(1, standIn.countAt(20));
        assertEquals(1, standIn.countAt(21));
        assertNotNull(network.units[21]);
    }

    @Test
    void aSingleUnitIsReaddressedWithItsUnlockCode() throws Exception {
        open("unit=PCI:1", "unit=RELAY4:30");

        // Moves the one unit at 30 to 40. The last argument is 0 here, against 2 in the
        // empty-address test.
        ReaddressResult result = new UnitReaddresser(network, null).readdressWithRetries(30, 40, false, false, false, 0);

        assertTrue(result.isSuccessful());
        assertEquals(40, result.toAddress);
        assertEquals(0, standIn.countAt(30));
        assertEquals(1, standIn.countAt(40));
    }

    @Test
    void anEmptyAddressIsReportedAndNothingMoves() throws Exception {
        open("unit=PCI:1", "unit=RELAY4:30");

        // Address 50 holds no unit, so the result is unsuccessful with status 1. Address 60 stays
        // empty both on the PciStandIn and in network.units.
        ReaddressResult result = new UnitReaddresser(network, null).readdressWithRetries(50, 60, false, false, false, 2);

        assertFalse(result.isSuccessful());
        assertEquals(1, result.status);
        assertEquals(0, standIn.countAt(60));
        assertNull(network.units[60]);
    }
}
