package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.dev.CBus3IOUnit;
import com.brinono.cgate.cbus.dev.CBusOutputUnit;
import com.brinono.cgate.cbus.dev.CBusPCILocal;
import com.brinono.cgate.cbus.net.CBusSocketNetwork;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A network on the stand-in is synced: the units it finds are created as the classes the unit
 * specification names for their types.
 */
class NetworkSyncTest {

    private StandInNetwork net;
    private CBusSocketNetwork network;

    @BeforeEach
    void openNetwork() throws Exception {
        // These are units at addresses 1, 12, 13, 14 and 20. GADGET is a type that is not in the
        // unit specification, and address 30 has no unit.
        net = new StandInNetwork("SYNCNET", "unit=PCI:1", "unit=OUTPUT8:12:1,2", "unit=DIMMER4:13:3", "unit=IO3:14", "unit=GADGET:20");
        network = net.network;
    }

    @AfterEach
    void close() throws Exception {
        net.close();
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aSyncFindsEachUnitAsTheClassOfItsType() {
        NetworkSync sync = new NetworkSync(network);
        sync.resume();
        sync.runSync();

        assertTrue(network.getUnit(1) instanceof CBusPCILocal);
        assertEquals(CBusOutputUnit.class, network.getUnit(12).getClass());
        assertEquals(CBusOutputUnit.class, network.getUnit(13).getClass());
        // DIMMER4 is built as the output-unit class with 4 terminals.
        assertEquals(4, ((CBusOutputUnit) network.getUnit(13)).getTerminalCount());
        assertEquals(CBus3IOUnit.class, network.getUnit(14).getClass());
        assertEquals("ok", network.getUnit(14).getStateName());
        // A type the specification does not list still gets a unit, of the base class.
        CBusUnit other = network.getUnit(20);
        assertEquals(CBusUnit.class, other.getClass());
        assertTrue(other.usingBaseClass);
        assertEquals("GADGET", other.getTypeName());
        assertNull(network.getUnit(30));
    }

    @Test
    void netOpenAfterNetCloseSyncsTheUnits() throws Exception {
        TaskManager.start(null);
        // The constructor already opened the network, so it is closed first and then opened again.
        net.run(new NetCloseCommand(), "//SYNCNET/254");
        net.run(new NetOpenCommand(), "//SYNCNET/254");
        // The sync after NET OPEN finishes later, so this polls for up to 100 × 100 ms = 10 s for
        // unit 13 to appear.
        for (int i = 0; i < 100 && network.getUnit(13) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(CBusOutputUnit.class, network.getUnit(13).getClass());
        net.run(new NetCloseCommand(), "//SYNCNET/254");
    }
}
