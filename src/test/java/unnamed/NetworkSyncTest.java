package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.dev.CBusOutputUnit;
import com.brinono.cgate.cbus.dev.CBusPCILocal;
import com.brinono.cgate.cbus.net.CBusSocketNetwork;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PciStandIn;

/**
 * A network on the stand-in is synced: the units it finds are created as the classes the unit
 * specification names for their types.
 */
class NetworkSyncTest {

    private PciStandIn standIn;
    private CBusSocketNetwork network;

    @BeforeEach
    void openNetwork() throws Exception {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=OUTPUT8:12:1,2", "unit=DIMMER4:13:3", "unit=GADGET:20" });
        standIn.start();
        network = (CBusSocketNetwork) new CBusProjectFile("SYNCNET").getConfigSource().createNetwork("254", "socket", "127.0.0.1:" + standIn.getPort(), null);
        network.responseDelay = 300;
        network.open(null);
    }

    @AfterEach
    void close() throws Exception {
        network.close(null);
        standIn.close();
    }

    @Test
    void aSyncFindsEachUnitAsTheClassOfItsType() {
        NetworkSync sync = new NetworkSync(network);
        sync.resume();
        sync.runSync();

        assertTrue(network.getUnit(1) instanceof CBusPCILocal);
        assertEquals(CBusOutputUnit.class, network.getUnit(12).getClass());
        assertEquals(CBusOutputUnit.class, network.getUnit(13).getClass());
        assertEquals(4, ((CBusOutputUnit) network.getUnit(13)).getTerminalCount());
        // A type the specification does not list still gets a unit, of the base class.
        CBusUnit other = network.getUnit(20);
        assertEquals(CBusUnit.class, other.getClass());
        assertTrue(other.usingBaseClass);
        assertEquals("GADGET", other.getTypeName());
        assertNull(network.getUnit(30));
    }
}
