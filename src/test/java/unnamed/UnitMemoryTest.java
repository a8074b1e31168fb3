package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.core.CBusUnitSpecification;
import com.brinono.cgate.cbus.net.CBusSocketNetwork;
import com.brinono.cgate.cbus.pp.PPBadParamFormatException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PciStandIn;

/**
 * A unit's program parameters read and written by their program method on the stand-in: unit 12
 * keeps its parameters in direct memory (parameter recall/store), unit 13 in paged memory (page
 * select, then recall/store within the page).
 */
class UnitMemoryTest
{
    @TempDir
    static Path specDir;

    private static PciStandIn standIn;
    private static CBusSocketNetwork network;
    private static CBusUnit direct;
    private static CBusUnit paged;
    private static String oldSpecDir;

    private static String param(String name, String type, int address, String method)
    {
        return "<Param><Name>" + name + "</Name><Type>" + type + "</Type><Address>" + address + "</Address>"
            + "<Protection>none</Protection><ProgramMethod>" + method + "</ProgramMethod></Param>";
    }

    @BeforeAll
    static void openNetwork() throws Exception
    {
        Files.write(specDir.resolve("DIRECT1.xml"), ("<Parameters>" + param("Level", "int", 40, "direct")
            + param("Name", "string", 50, "direct").replace("</Address>", "</Address><ArraySize>4</ArraySize>")
            + "</Parameters>").getBytes(StandardCharsets.UTF_8));
        Files.write(specDir.resolve("PAGED1.xml"), ("<Parameters>" + param("Trim", "int", 0x130, "paged")
            + "</Parameters>").getBytes(StandardCharsets.UTF_8));
        oldSpecDir = ConfigRegistry.instance.definitions.get("pp.spec-base-directory").value;
        ConfigRegistry.instance.definitions.get("pp.spec-base-directory").value = specDir.toString();
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=DIRECT1:12", "unit=PAGED1:13" });
        standIn.start();
        network = new CBusSocketNetwork(new CBusProjectFile("MEMTEST"), "socket", "127.0.0.1:" + standIn.getPort(), "254", null);
        network.open(null);
        direct = CBusUnitSpecification.createUnit(network, 12, "DIRECT1", "1.0", null);
        paged = CBusUnitSpecification.createUnit(network, 13, "PAGED1", "1.0", null);
    }

    @AfterAll
    static void closeNetwork() throws Exception
    {
        ConfigRegistry.instance.definitions.get("pp.spec-base-directory").value = oldSpecDir;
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

    @Test
    void directParametersAreStoredAndRecalledFromTheUnit() throws Exception
    {
        UnitMemory memory = memoryOf(direct);
        memory.setParam("Level", "0x25", null);
        memory.setParam("Name", "Hall", null);
        memory.saveToUnit(null, null, new ArrayList<String>(), null, null, network.getDefaultSession());

        UnitMemory fresh = memoryOf(direct);
        assertEquals("0x25", fresh.readParam("Level", null, null, network.getDefaultSession()));
        assertEquals("Hall", fresh.readParam("Name", null, null, network.getDefaultSession()));
        CBusCommandRequest recall = new CBusCommandRequest();
        recall.attach(network.getDefaultSession(), network);
        recall.setRange(12, 40, 1);
        recall.send();
        assertEquals(0x25, recall.getRegisters(40, 1)[0]);
    }

    @Test
    void pagedParametersGoToTheirPageAndComeBackFromIt() throws Exception
    {
        UnitMemory memory = memoryOf(paged);
        memory.setParam("Trim", "0x42", null);
        memory.saveToUnit(null, null, new ArrayList<String>(), null, null, network.getDefaultSession());

        UnitMemory fresh = memoryOf(paged);
        assertEquals("0x42", fresh.readParam("Trim", null, null, network.getDefaultSession()));
        // Page 0 holds nothing at the same offset.
        SetPageCommand page = new SetPageCommand();
        page.attach(network.getDefaultSession(), network);
        page.setPage(13, 0);
        page.send();
        CBusCommandRequest recall = new CBusCommandRequest();
        recall.attach(network.getDefaultSession(), network);
        recall.setRange(13, 0x30, 1);
        recall.send();
        assertEquals(0, recall.getRegisters(0x30, 1)[0]);
    }

    @Test
    void aValueThatIsNoNumberIsRefusedWithTheParameterNamed() throws Exception
    {
        UnitMemory memory = memoryOf(direct);

        PPBadParamFormatException e = assertThrows(PPBadParamFormatException.class, () -> memory.setParam("Level", "lots", null));
        assertTrue(e.getMessage().contains("Level"), e.getMessage());
    }
}
