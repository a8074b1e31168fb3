package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.AccessContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PciStandIn;

/**
 * The clock fix that a clock-failure reply starts (the gateway check): the example project's
 * network runs on the stand-in, the interface reports its clock off, and the fix enables it with
 * the shipped unit catalog (unitspec/cbusunits.xml: the PCI is clock-capable) and the interface's
 * parameters (unitspec/PCI.xml: ClockGenEnable, bit 0 of parameter 0x70).
 */
class ClockFixerTest {

    @TempDir
    Path dir;

    private PciStandIn standIn;
    private final AccessContext context = new AccessContext(7);

    private static void set(String name, String value) {
        ConfigRegistry.instance.definitions.get(name).value = value;
    }

    @BeforeEach
    void loadExample() throws Exception {
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1" });
        standIn.start();
        String xml = new String(Files.readAllBytes(Paths.get("example/project/HOME.xml")), StandardCharsets.UTF_8);
        Files.write(dir.resolve("HOME.xml"), xml.replace("127.0.0.1:10001", "127.0.0.1:" + standIn.getPort()).getBytes(StandardCharsets.UTF_8));
        // The registry is reset before the project settings are applied; teardown resets it again
        // so later tests do not inherit project.dir.
        ConfigRegistry.instance.initialise();
        set("project.dir", dir.toString());
        set("project.store", "file");
        set("project.default", "HOME");
        ProjectManager.loadProject("HOME", context, true, false);
    }

    @AfterEach
    void close() throws Exception {
        ProjectManager.closeProjectByName("HOME");
        standIn.close();
        ConfigRegistry.instance.initialise();
    }

    @Test
    void theGatewayCheckEnablesTheInterfaceClock() throws Exception {
        Project project = ProjectManager.getProject("HOME");
        ProjectManager.startProject("HOME");
        CBusBaseNetwork network = project.getNetworks().get(0);
        // Wait up to 50 × 100 ms = 5 s for the network to start running.
        for (int i = 0; i < 50 && !network.isRunning(); i++) {
            Thread.sleep(100);
        }
        network.identifyUnit(network.getDefaultSession(), 1);

        network.handleSyncCommand(null, -2);

        CBusCommandRequest recall = new CBusCommandRequest();
        recall.attach(network.getDefaultSession(), network);
        // One register at 0x70 of unit 1 is read back from the unit, not from a cached value.
        recall.setRange(1, 0x70, 1);
        recall.send();
        // Bit 0 is ClockGenEnable.
        assertEquals(1, recall.getRegisters(0x70, 1)[0] & 1);
    }
}
