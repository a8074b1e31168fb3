package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.core.CBusUnitSpecification;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ID command on a unit of a network on the stand-in: the identify replies, and an address with
 * no unit; the unit's registers above 255 are read from their page.
 */
class UnitCommandTest {

    private StandInNetwork net;

    @BeforeEach
    void openNetwork() throws Exception {
        net = new StandInNetwork("UNITNET", "unit=PCI:1", "unit=OUTPUT8:12:1,2");
        net.network.units[12] = CBusUnitSpecification.createUnit(net.network, 12, "OUTPUT8", "1.0", null);
    }

    @AfterEach
    void close() throws Exception {
        net.close();
    }

    @Test
    void idTypeAsksTheUnitAndRepliesWithItsType() {
        assertEquals("300 p/254/12 type=OUTPUT8", net.run(new IdCommand(), "//UNITNET/254/p/12 type"));
        assertEquals("300 p/254/12 manufacturer=STANDIN", net.run(new IdCommand(), "//UNITNET/254/p/12 man"));
    }

    @Test
    void registersAbove255AreReadFromTheirPageAndThenPageZeroAgain() {
        CBusUnit unit = net.network.units[12];
        assertArrayEquals(new int[] { 0, 0 }, unit.readRegisters(net.network.getDefaultSession(), 578, 2));
        assertArrayEquals(new int[] { 0x38, 0xFF }, unit.readRegisters(net.network.getDefaultSession(), 33, 2));
    }

    @Test
    void idOnAnAddressWithNoUnitIsRefused() {
        String reply = net.run(new IdCommand(), "//UNITNET/254/p/40 type");
        assertTrue(reply.startsWith("401 "), reply);
    }
}
