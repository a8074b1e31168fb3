package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.core.CBusNetworkUnraveller;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.core.CBusUnitSpecification;
import com.brinono.cgate.cbus.net.CBusSocketNetwork;
import com.brinono.cgate.cbus.pp.PPBadParamFormatException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PciStandIn;

/**
 * A unit's program parameters read and written by their program method on the stand-in, as the
 * shipped specification of the interface gives them (unitspec/PCI.xml: ClockGenEnable, bit 0 of
 * parameter 0x70 in direct memory, parameter recall/store).
 */
class UnitMemoryTest
{
    /**
     * One network and PciStandIn are shared by all tests, so values written to the unit in one
     * test stay there for the next.
     */
    private static PciStandIn standIn;
    private static CBusSocketNetwork network;
    private static CBusUnit pci;

    @BeforeAll
    static void openNetwork() throws Exception
    {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1" });
        standIn.start();
        network = new CBusSocketNetwork(new CBusProjectFile("MEMTEST"), "socket", "127.0.0.1:" + standIn.getPort(), "254", null);
        network.open(null);
        // The PCI unit is created directly at address 1 because no sync runs.
        pci = CBusUnitSpecification.createUnit(network, 1, "PCI", "1.0", null);
    }

    @AfterAll
    static void closeNetwork() throws Exception
    {
        network.close(null);
        standIn.close();
    }

    private static UnitMemory memoryOf(CBusUnit unit) throws Exception
    {
        UnitMemory memory = new UnitMemory(unit.signature.getAddress(), "test", null);
        memory.unitObject = unit;
        memory.initSpec(unit.getTypeName(), unit.getVersionString(), null);
        return memory;
    }

    /** The interface's memory with one parameter, as a unit specification file gives it. */
    private static UnitMemory memoryWith(Path dir, String param) throws Exception
    {
        Path xml = dir.resolve("SPEC.xml");
        // Each file holds one parameter with protection set to none, written to the test's own
        // folder.
        Files.write(xml, ("<Parameters><Param>" + param + "<Protection>none</Protection></Param></Parameters>").getBytes());
        UnitMemory memory = new UnitMemory(pci.signature.getAddress(), "test", null);
        memory.unitObject = pci;
        memory.spec = CBusNetworkUnraveller.loadUnitSpecFile(xml.toString());
        return memory;
    }

    @Test
    void directParametersAreStoredAndRecalledFromTheUnit() throws Exception
    {
        UnitMemory memory = memoryOf(pci);
        memory.setParam("ClockGenEnable", "1", null);
        // The save writes the changed cells to the unit. A new UnitMemory then reads the value
        // back from the unit rather than from this object.
        memory.saveToUnit(null, null, new ArrayList<String>(), null, null, network.getDefaultSession());

        UnitMemory fresh = memoryOf(pci);
        assertEquals("1", fresh.readParam("ClockGenEnable", null, null, network.getDefaultSession()));
        CBusCommandRequest recall = new CBusCommandRequest();
        recall.attach(network.getDefaultSession(), network);
        recall.setRange(1, 0x70, 1);
        recall.send();
        // Parameter 0x70 is read directly from the unit. A value of 1 is bit 0, ClockGenEnable,
        // set.
        assertEquals(1, recall.getRegisters(0x70, 1)[0]);
    }

    @Test
    void aValueThatIsNoNumberIsRefusedWithTheParameterNamed() throws Exception
    {
        UnitMemory memory = memoryOf(pci);

        // The error message names the parameter, so the caller can tell which value was refused.
        PPBadParamFormatException e = assertThrows(PPBadParamFormatException.class, () -> memory.setParam("ClockGenEnable", "lots", null));
        assertTrue(e.getMessage().contains("ClockGenEnable"), e.getMessage());
    }

    @Test
    void aStringSetAtAnArrayIndexFillsTheCellsFromThatIndex(@TempDir Path dir) throws Exception
    {
        UnitMemory memory = memoryWith(dir, "<Name>Label</Name><Type>string</Type><Address>0x40</Address><ArraySize>8</ArraySize><ProgramMethod>direct</ProgramMethod>");
        // Label[3] lands at 0x42 (0x40 + 3 − 1), so array indexes count from 1. The cell after the
        // string reads 0.
        memory.setParam("Label[3]", "ab", null);
        assertEquals('a', memory.memory[0x42].currentValue);
        assertEquals('b', memory.memory[0x43].currentValue);
        assertEquals(0, memory.memory[0x44].currentValue);
    }

    @Test
    void aPagedParameterOnPageOneIsMarkedWrittenAfterTheSave(@TempDir Path dir) throws Exception
    {
        // 0x110 is page 1, offset 0x10.
        UnitMemory memory = memoryWith(dir, "<Name>Far</Name><Type>int</Type><Address>0x110</Address><ProgramMethod>paged</ProgramMethod>");
        memory.setParam("Far", "5", null);
        memory.saveToUnit(null, null, new ArrayList<String>(), null, null, network.getDefaultSession());
        // After the save, no change bits remain and the unit's value matches the one that was set.
        assertEquals(0, memory.memory[0x110].changeMask);
        assertEquals(5, memory.memory[0x110].unitValue);
    }
}
