package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.dev.CBusOutputUnit;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.model.Level;
import com.brinono.cgate.tag.model.NetVar;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringTokenizer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example project (example/project/HOME.xml) loaded through ProjectManager and the XML
 * project store, and the tag commands.
 */
class ProjectTagTest {

    @TempDir
    Path dir;

    private final AccessContext context = new AccessContext(7);

    /**
     * This writes the definition's value directly. The registry is initialised first, so these
     * values replace its defaults.
     */
    private static void set(String name, String value) {
        ConfigRegistry.instance.definitions.get(name).value = value;
    }

    @BeforeEach
    void loadExample() throws Exception {
        // Only the copy in the temporary folder is loaded, so the save and rename tests never
        // write to the example file.
        Files.copy(Paths.get("example/project/HOME.xml"), dir.resolve("HOME.xml"));
        ConfigRegistry.instance.initialise();
        set("project.dir", dir.toString());
        set("project.store", "file");
        set("project.default", "HOME");
        ProjectManager.loadProject("HOME", context, true, false);
    }

    @AfterEach
    void close() throws Exception {
        // Closing the project after each test lets the next loadProject start fresh.
        ProjectManager.closeProjectByName("HOME");
    }

    /**
     * The reply is read only after finishCommand has ended the command.
     */
    private String run(Command command, String args) {
        StringWriter out = new StringWriter();
        Response response = new Response(out);
        command.execute(context, new StringTokenizer(args), response);
        response.finishCommand();
        return out.toString();
    }

    @Test
    void dbgetReadsATagName() {
        // Network 254, application 56, group 1 is the same group that is reached below through
        // getNetwork(0), "56" and "1".
        String out = run(new TagGetCommand(), "254/56/1/TagName");

        assertTrue(out.contains("300 254/56/1/TagName=Kitchen"), out);
    }

    @Test
    void dbgetReadsALevelOfANetVar() throws Exception {
        TagDatabase db = ProjectManager.getProject("HOME").getTagDatabase();
        NetVar netVar = new NetVar();
        netVar.setAddress("7");
        Level level = new Level();
        level.setAddress("3");
        level.setTagName("Warm");
        netVar.addLevel(level);
        // The net var is added to the model directly rather than through setField, so the indexes
        // are rebuilt before the address lookup.
        db.findApplication(db.getInstallation().getProject().getNetwork(0), "56").addNetVar(netVar);
        db.rebuildIndexes();

        String out = run(new TagGetCommand(), "254/56/7/3/TagName");

        assertTrue(out.contains("300 254/56/7/3/TagName=Warm"), out);
    }

    @Test
    void dbrenameChangesATagName() throws Exception {
        // A quoted name with a space counts as one argument.
        String out = run(new TagRenameCommand(), "254/56/2 \"Family Room\"");

        assertTrue(out.startsWith("200"), out);
        assertEquals("Family Room", ProjectManager.getProject("HOME").getTagDatabase().getTagNameForAddress("254/56/2"));
    }

    @Test
    void dbsaveWritesTheChangedTagsToTheProjectFile() throws Exception {
        TagDatabase db = ProjectManager.getProject("HOME").getTagDatabase();
        // setField changes only the database in memory. The check below loads a new database from
        // the saved file, so it sees what dbsave wrote.
        db.setField(db.findGroup(db.findApplication(db.getInstallation().getProject().getNetwork(0), "56"), "1"), "TagName", "Pantry");

        String out = run(new TagSaveCommand(), "");

        assertTrue(out.startsWith("200"), out);
        TagDatabase saved = TagDatabase.create();
        saved.loadFromFileWithUrl("HOME", new File(dir.toFile(), "HOME.xml").toURI().toURL());
        assertEquals("Pantry", saved.getTagNameForAddress("254/56/1"));
    }

    @Test
    void dbcreateAndTagUnitStoreALiveOutputUnitWithItsOutputs() throws Exception {
        ProjectManager.startProject("HOME");
        CBusBaseNetwork network = ProjectManager.getProject("HOME").getNetworks().get(0);
        // No sync runs here, so a 4-output unit is placed at address 12 by hand after the project
        // has started.
        network.units[12] = new CBusOutputUnit(12, (CBusNetwork) network, 4);

        assertTrue(run(new TagCreateCommand(), "").startsWith("200"));
        String out = run(new TagCommandHandler(), "unit //HOME/254/p/12");

        assertTrue(out.startsWith("200 OK: //HOME/254/p/12"), out);
        // The unit created by TAG UNIT is the first unit of network 0 and keeps all 4 outputs.
        assertEquals(4, ProjectManager.getProject("HOME").getTagDatabase().getInstallation().getProject().getNetwork(0).getUnit(0).getOutput().length);
    }

    @Test
    void dbcreatenetAddsANetworkWithItsInterface() throws Exception {
        // The arguments are the address (12), the name (Garage), the interface type (socket) and
        // the interface address. A 301 reply carries the new OID.
        String out = run(new CreateNetworkCommand(), "12 Garage socket 127.0.0.1:10002");

        assertTrue(out.startsWith("301 OID="), out);
        TagDatabase db = ProjectManager.getProject("HOME").getTagDatabase();
        assertEquals("Garage", db.getTagNameForAddress("12"));
        // The new network follows 254, so it is at index 1.
        assertEquals("127.0.0.1:10002", db.getInstallation().getProject().getNetwork(1).getInterface().getInterfaceAddress());
    }

    @Test
    void dbcreatenetRefusesAnAddressThatIsTaken() {
        // 254 is already a network of the project, so the command answers 401.
        String out = run(new CreateNetworkCommand(), "254 Other socket 127.0.0.1:10002");

        assertTrue(out.startsWith("401") && out.contains("Network address already exists"), out);
    }

    @Test
    void aProjectNameThatIsNotValidIsRefused() {
        // A name containing "/" is refused before anything is loaded.
        ProjectException e = assertThrows(ProjectException.class,
                () -> ProjectManager.loadProject("HOME/1", context, true, false));

        assertEquals("Invalid project name", e.getMessage());
        assertTrue(run(new TagSaveCommand(), "NOT-VALID").startsWith("408"));
    }
}
