package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.AccessContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PciStandIn;

/**
 * The background job converting an XML project that then loads from its database with the default
 * store and with the "sqlite-file" store, and the job leaving a project that does not convert as
 * it was.
 */
class XmlToSqlConverterTest {

    @TempDir
    Path dir;

    private static void set(String name, String value) {
        ConfigRegistry.instance.definitions.get(name).value = value;
    }

    @BeforeEach
    void settings() {
        ConfigRegistry.instance.initialise();
        set("project.dir", dir.toString());
        set("project.default", "HOME");
    }

    @Test
    void theJobConvertsAnXmlProjectThatThenLoadsFromItsDatabaseAndStartsItsNetwork() throws Exception {
        PciStandIn standIn = new PciStandIn(0, new String[] { "unit=PCI:1" });
        standIn.start();
        String xml = new String(Files.readAllBytes(Paths.get("example/project/HOME.xml")), StandardCharsets.UTF_8);
        // The project's interface address is pointed at PciStandIn's port so that the converted
        // network can start.
        Files.write(dir.resolve("HOME.xml"), xml.replace("127.0.0.1:10001", "127.0.0.1:" + standIn.getPort()).getBytes(StandardCharsets.UTF_8));

        // The job is run directly on this thread, so its results can be checked right after.
        new ProjectXmlToSqlJob().run();

        // After the conversion the XML is moved to HOME/XML Backup files, and the database is at
        // HOME/HOME.db.
        assertFalse(dir.resolve("HOME.xml").toFile().exists());
        assertTrue(dir.resolve("HOME/XML Backup files/HOME.xml").toFile().isFile());
        assertTrue(dir.resolve("HOME/HOME.db").toFile().isFile());
        ProjectManager.loadProject("HOME", new AccessContext(7), true, false);
        ProjectManager.startProject("HOME");
        Project project = ProjectManager.getProject("HOME");
        CBusBaseNetwork network = project.getNetworks().get(0);
        // This polls for up to 50 × 100 ms = 5 s for the network to reach running.
        for (int i = 0; i < 50 && !network.isRunning(); i++) {
            Thread.sleep(100);
        }
        assertEquals("Kitchen", project.getTagDatabase().getTagNameForAddress("254/56/1"));
        assertEquals(CBusBaseNetwork.STATE_RUNNING, network.interfaceState);
        // The project is closed before it is loaded again with the other store.
        ProjectManager.closeProjectByName("HOME");
        // the "sqlite-file" store reads the same database
        set("project.store", "sqlite-file");
        ProjectManager.loadProject("HOME", new AccessContext(7), true, false);
        assertEquals("Kitchen", ProjectManager.getProject("HOME").getTagDatabase().getTagNameForAddress("254/56/1"));
        ProjectManager.closeProjectByName("HOME");
        standIn.close();
    }

    @Test
    void aProjectThatFailsToConvertKeepsItsXml() throws Exception {
        File broken = dir.resolve("BROKEN.xml").toFile();
        // This XML is cut off after its opening tags, so the conversion fails. The file must stay
        // in place, and no database folder is created for it.
        Files.write(broken.toPath(), "<Installation><Project>".getBytes(StandardCharsets.UTF_8));

        new ProjectXmlToSqlJob().run();

        assertTrue(broken.isFile());
        assertFalse(new File(dir.toFile(), "BROKEN/BROKEN.db").exists());
    }
}
