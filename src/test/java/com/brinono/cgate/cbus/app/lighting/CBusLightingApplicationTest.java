package com.brinono.cgate.cbus.app.lighting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.app.CBusPhantomGroup;
import com.brinono.cgate.cbus.net.CBusSocketNetwork;

import java.io.StringWriter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.CBusProjectFile;
import unnamed.CommandResult;
import unnamed.EventWriter;
import unnamed.Groups;
import unnamed.TraceLog;

/**
 * Monitored lighting SAL through the application's own parser: the network is built but not
 * opened, so nothing goes on the wire.
 */
class CBusLightingApplicationTest {

    private CBusLightingApplication app;

    @BeforeEach
    void createApplication() {
        CBusSocketNetwork network = new CBusSocketNetwork(new CBusProjectFile("TESTNET"), "socket", "127.0.0.1:1", "254", null);
        app = (CBusLightingApplication) Groups.createApplication(network, 56);
    }

    private boolean monitor(String sal) {
        return app.processResponse(sal, 12, new CommandResult[0]);
    }

    @Test
    void onAndOffSetTheLevelOfAnAutomaticPhantomGroup() {
        // 79 01 is an on for group 1. The group was unknown, so it is created as a phantom group.
        assertTrue(monitor("7901"));
        assertTrue(app.findGroup(1) instanceof CBusPhantomGroup);
        assertEquals(255, app.findGroup(1).getLevel());
        // 01 01 is an off for group 1.
        assertTrue(monitor("0101"));
        assertEquals(0, app.findGroup(1).getLevel());
    }

    @Test
    void oneMessageCanCarrySeveralCommandsAndARampKeepsItsLevel() {
        StringWriter trace = new StringWriter();
        EventWriter writer = new EventWriter(trace, "trace");
        TraceLog.addListener(writer);
        try {
            // a ramp of group 2, an on of group 3 and a terminate ramp of group 2
            assertTrue(monitor("0A0280" + "7903" + "0902"));
        } finally {
            TraceLog.removeListener(writer);
        }
        // The ramp's level byte 0x80 is 128, and the terminate ramp leaves group 2 at that level.
        assertEquals(128, app.findGroup(2).getLevel());
        assertEquals(255, app.findGroup(3).getLevel());
        // the on carries no ramp time of the ramp before it
        assertTrue(trace.toString().contains("lighting on //TESTNET/254/56/3 #"), trace.toString());
        assertTrue(trace.toString().contains("lighting terminateramp //TESTNET/254/56/2 #level=128"), trace.toString());
    }

    @Test
    void aLabelIsSkippedByItsLengthAndTheNextCommandIsApplied() {
        // label code A3: the label and three data bytes, then an on for group 4
        assertTrue(monitor("A3040000" + "7904"));
        assertEquals(255, app.findGroup(4).getLevel());
    }

    @Test
    void learnStartAndEndSwitchLearningAndRecordTheGroup() {
        // 03 01 05 00 starts learning with group 5; 03 81 06 00 ends it and records group 6.
        assertTrue(monitor("03010500"));
        assertTrue(app.learningProperty.value);
        assertEquals(5, app.learnGroupProperty.value);
        assertTrue(monitor("03810600"));
        assertFalse(app.learningProperty.value);
        assertEquals(6, app.learnGroupProperty.value);
    }

    @Test
    void aTruncatedRampOrAnUnknownCommandIsRejected() {
        // A ramp without its level byte is rejected, and no group is created for it.
        assertFalse(monitor("0A05"));
        assertNull(app.findGroup(5));
        // FF is not a known command, so no group 6 is created either.
        assertFalse(monitor("FF06"));
        assertNull(app.findGroup(6));
    }
}
