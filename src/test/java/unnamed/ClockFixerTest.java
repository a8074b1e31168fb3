package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusUnitSpecification;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.AccessContext;

import java.lang.reflect.Field;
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
 * Setting a unit's clock: the example project's network runs on the stand-in with a clock-capable
 * unit at 12 (the unit catalog says so); its ClockGenEnable parameter (bit 0 of parameter 40 in
 * its unit specification) is written through the unit's program memory.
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
        standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=CLOCK1:12" });
        standIn.start();
        String xml = new String(Files.readAllBytes(Paths.get("example/project/HOME.xml")), StandardCharsets.UTF_8);
        Files.write(dir.resolve("HOME.xml"), xml.replace("127.0.0.1:10001", "127.0.0.1:" + standIn.getPort()).getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("CLOCK1.xml"), ("<Parameters><Param><Name>ClockGenEnable</Name><Type>bit</Type><Address>40</Address>"
            + "<Protection>none</Protection><ProgramMethod>direct</ProgramMethod></Param></Parameters>").getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("cbusunits.xml"), ("<CBusUnits><Unit><Type>CLOCK1</Type><ClassName>com.brinono.cgate.cbus.core.CBusUnit</ClassName>"
            + "<ClockCapable>true</ClockCapable><FirmwareRevisions><Revision><MinVersion>1.0</MinVersion><MaxVersion>9.9</MaxVersion>"
            + "</Revision></FirmwareRevisions></Unit></CBusUnits>").getBytes(StandardCharsets.UTF_8));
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
        // The test catalog replaced the unit specifications; the next user loads the shipped ones.
        for (String name : new String[] { "catalog", "unitSpecs" }) {
            Field field = CBusUnitSpecification.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    void enablingAClockWritesClockGenEnableIntoTheUnit() throws Exception {
        Project project = ProjectManager.getProject("HOME");
        ProjectManager.startProject("HOME");
        CBusBaseNetwork network = project.getNetworks().get(0);
        for (int i = 0; i < 50 && !network.isRunning(); i++) {
            Thread.sleep(100);
        }
        network.identifyUnit(network.getDefaultSession(), 12);
        set("pp.spec-base-directory", dir.toString());
        set("unitcatalog.directory", dir.toString());

        new ClockFixer(network, null).setClockEnabled(12, true);

        CBusCommandRequest recall = new CBusCommandRequest();
        recall.attach(network.getDefaultSession(), network);
        recall.setRange(12, 40, 1);
        recall.send();
        assertEquals(1, recall.getRegisters(40, 1)[0] & 1);
    }
}
