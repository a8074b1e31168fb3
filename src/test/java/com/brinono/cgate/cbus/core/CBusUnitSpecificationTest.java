package com.brinono.cgate.cbus.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.dev.CBusOutputUnit;
import com.brinono.cgate.cbus.net.CBusSocketNetwork;

import org.junit.jupiter.api.Test;

import unnamed.CBusProjectFile;

/**
 * The unit catalog shipped with the program (unitspec/cbusunits.xml, as /cbusunit.spe without it)
 * picks the class and its parameters by type pattern and version range.
 */
class CBusUnitSpecificationTest {

    @Test
    void aWildcardTypeWithinItsVersionRangeGetsItsClassAndTerminalCount() {
        // The network is never opened, so nothing connects to this address; it only gives the unit
        // an owner.
        CBusNetwork network = new CBusSocketNetwork(new CBusProjectFile("SPECNET"), "socket", "127.0.0.1:1", "254", null);
        CBusUnit unit = CBusUnitSpecification.createUnit(network, 12, "RELAY12", "2.10", null);

        assertEquals(CBusOutputUnit.class, unit.getClass());
        assertEquals(4, ((CBusOutputUnit) unit).getTerminalCount());
        assertEquals("RELAY12", unit.getTypeName());
        assertEquals("2.10", unit.getVersionString());
    }

    @Test
    void aVersionBeyondEveryRangeFindsNoSpecification() {
        // 100.0 is above the top of the range (99.99) compared field by field, so no entry fits.
        assertNull(CBusUnitSpecification.findUnitDetails("OUTPUT8", "100.0", null));
        // Fields compare as numbers: 100 > 99, so "99.100" is the higher version even though it
        // sorts lower as text.
        assertTrue(CBusUnitSpecification.compareVersions("99.100", "99.99") > 0);
    }

    @Test
    void aFirmwareRevisionTheCatalogDoesNotListFallsBackToTypeAndVersion() {
        // The revision "4A" matches no entry, yet the lookup still resolves the class from type
        // and version alone.
        assertEquals(CBusOutputUnit.class, CBusUnitSpecification.findUnitDetails("RELAY12", "2.10", "4A").unitClass);
        assertEquals(CBusOutputUnit.class, CBusUnitSpecification.findUnitDetailsByType("RELAY12", "4A").unitClass);
    }
}
