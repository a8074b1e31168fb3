package com.brinono.cgate.cbus.app.lighting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.net.CBusSocketNetwork;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressSyntaxException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PciStandIn;
import unnamed.AddressMatchSet;
import unnamed.CBusGroup;
import unnamed.CBusProjectFile;
import unnamed.ClockFixListener;
import unnamed.CommandResult;
import unnamed.MethodResult;

/**
 * On, off and ramp on a lighting group of a network on the stand-in: the command goes on the wire
 * (the stand-in's group level changes) and the monitored SAL that comes back sets the group's
 * Level attribute.
 */
class LightingGroupStandInTest {

    private PciStandIn standIn;
    private CBusSocketNetwork network;
    private CBusLightingApplication app;
    private final AccessContext ctx = new AccessContext(3);

    @BeforeEach
    void openNetwork() throws Exception {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=DIMMER4:12:1,2" });
        standIn.start();
        network = new CBusSocketNetwork(new CBusProjectFile("TESTNET"), "socket", "127.0.0.1:" + standIn.getPort(), "254", null);
        network.open(null);
        app = (CBusLightingApplication) network.getApplication(56, true);
    }

    @AfterEach
    void close() throws Exception {
        network.close(null);
        standIn.close();
    }

    private CBusGroup group(String address) throws Exception {
        AddressMatchSet matches = new AddressMatchSet();
        app.validateAddress(address, matches, true, null);
        return (CBusGroup) matches.getMatch(0);
    }

    private void invokeAndWait(CBusGroup group, String method, String args, int level) throws Exception {
        MethodResult result = group.invokeMethodWithArgs(method, ctx, args, new ClockFixListener((CommandResult) null));
        assertTrue(result.completed);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end
                && (standIn.getLevel(56, 1) != level || !group.getAttribute("Level", ctx).equals(Integer.toString(level))))
            Thread.sleep(20);
        assertEquals(level, standIn.getLevel(56, 1));
        assertEquals(Integer.toString(level), group.getAttribute("Level", ctx));
    }

    @Test
    void onOffAndRampReachTheWireAndComeBackAsTheLevel() throws Exception {
        CBusGroup group = group("1");
        invokeAndWait(group, "On", "", 255);
        invokeAndWait(group, "Ramp", "128 0", 128);
        invokeAndWait(group, "Off", "", 0);
    }

    @Test
    void anAddressThatIsNoGroupIsRefused() {
        assertThrows(AddressSyntaxException.class, () -> group("300"));
    }
}
