package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.dev.CBus2OutputUnit;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.AccessContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PciStandIn;

/**
 * A learn that moved a group of a 2-output unit: the tags follow and, with "tag-autosave", the
 * project is saved through its store: a project converted since it loaded saves only its database.
 */
class LearnUpdaterTest {

    @TempDir
    Path dir;

    /** The example project on the stand-in, loaded with tag-autosave and started. */
    private CBusBaseNetwork startHome(PciStandIn standIn) throws Exception {
        standIn.start();
        String xml = new String(Files.readAllBytes(Paths.get("example/project/HOME.xml")), StandardCharsets.UTF_8);
        Files.write(dir.resolve("HOME.xml"), xml.replace("127.0.0.1:10001", "127.0.0.1:" + standIn.getPort()).getBytes(StandardCharsets.UTF_8));
        // initialise resets every setting, so it comes before the two values set for this test.
        ConfigRegistry.instance.initialise();
        ConfigRegistry.instance.definitions.get("project.dir").value = dir.toString();
        ConfigRegistry.instance.definitions.get("tag-autosave").value = "yes";
        ProjectManager.loadProject("HOME", new AccessContext(7), true, false);
        ProjectManager.startProject("HOME");
        Project project = ProjectManager.getProject("HOME");
        CBusBaseNetwork network = project.getNetworks().get(0);
        // Waits up to 300 × 100 ms = 30 s until the network runs and has synchronised once, shown
        // by a last sync time other than 0.
        for (int i = 0; i < 300 && (!network.isRunning() || network.getLastSyncTime().getTime() == 0L); i++) {
            Thread.sleep(100);
        }
        return network;
    }

    /** A 2-output unit whose first group slot held the given group before the learn. */
    private static void putUnitInGroup(CBusBaseNetwork network, int address, int group) {
        // The unit is built by hand, so the updater sees the group it held before the learn.
        CBus2OutputUnit unit = new CBus2OutputUnit(address, (CBusNetwork) network);
        unit.groups[0] = group;
        unit.groupCount = 1;
        network.units[address] = unit;
    }

    /**
     * The project converted to its database (the XML removed), the tags updated after a learn on
     * unit 12, and the saved database read back.
     */
    private TagDatabase learnOnUnit12AndReload(CBusBaseNetwork network) throws Exception {
        // After conversion the XML is deleted, so a save has to go through the database. The test
        // checks that no XML reappears.
        XmlToSqlConverter.convert("HOME", "HOME");
        Files.delete(dir.resolve("HOME.xml"));

        boolean updated = new LearnUpdater().updateTagsAfterLearn(
                (CBusLightingApplication) network.getApplication(56, true), 12);

        assertTrue(updated);
        TagDatabase saved = TagDatabase.create();
        // The database is read back from disk, so the test sees what was saved, not what is in
        // memory.
        saved.loadFromFileWithUrl("HOME", dir.resolve("HOME/HOME.db").toUri().toURL());
        return saved;
    }

    @Test
    void aLearnWithTagAutosaveSavesTheMovedGroup() throws Exception {
        PciStandIn standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=RELAY2:12:0" });
        CBusBaseNetwork network = startHome(standIn);
        // The unit's group slot held group 1; after the learn its parameter 80 (group 0 on the
        // stand-in) names group 0.
        putUnitInGroup(network, 12, 1);

        TagDatabase saved = learnOnUnit12AndReload(network);

        assertFalse(dir.resolve("HOME.xml").toFile().exists());
        // Kitchen was group 1's tag and follows unit 12 to group 0.
        assertEquals("Kitchen", saved.getTagNameForAddress("254/56/0"));
        ProjectManager.closeProjectByName("HOME");
        standIn.close();
    }

    @Test
    void aLearnThatSwapsTwoGroupsKeepsBothTags() throws Exception {
        PciStandIn standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=RELAY2:12:2", "unit=RELAY2:13:1" });
        CBusBaseNetwork network = startHome(standIn);
        // Unit 12 moves from group 1 to group 2 and unit 13 from group 2 to group 1.
        putUnitInGroup(network, 12, 1);
        putUnitInGroup(network, 13, 2);

        TagDatabase saved = learnOnUnit12AndReload(network);

        // Kitchen moves from group 1 to 2 and Lounge from 2 to 1. Neither tag overwrites the other
        // in the swap.
        assertEquals("Kitchen", saved.getTagNameForAddress("254/56/2"));
        assertEquals("Lounge", saved.getTagNameForAddress("254/56/1"));
        ProjectManager.closeProjectByName("HOME");
        standIn.close();
    }
}
