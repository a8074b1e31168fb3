package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The lighting jobs on a network on the stand-in: ON, OFF, RAMP, TERMINATERAMP, CI, NEW, DO,
 * GETSTATE, TREE, SCENE and a control c-group. Each command goes on the wire (the stand-in's level
 * changes), and the monitored SAL that comes back shows in the group's Level and state.
 */
class LightingCommandTest {

    /**
     * Group 1 of application 56 on network 254, the group most tests drive.
     */
    private static final String GROUP = "//LIGHTNET/254/56/1";

    private StandInNetwork net;

    @BeforeEach
    void openNetwork() throws Exception {
        net = new StandInNetwork("LIGHTNET", "unit=PCI:1", "unit=DIMMER4:12:1,2");
    }

    @AfterEach
    void close() throws Exception {
        net.close();
    }

    private void assertLevel(int level) throws Exception {
        String reply = "";
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            reply = net.run(new GetCommand(), GROUP + " Level");
            if (net.standIn.getLevel(56, 1) == level && reply.endsWith("Level=" + level))
                break;
            Thread.sleep(20);
        }
        assertEquals(level, net.standIn.getLevel(56, 1));
        assertTrue(reply.endsWith("Level=" + level), reply);
    }

    @Test
    void onRampOffAndTerminateRampReachTheWireAndComeBackAsTheLevel() throws Exception {
        assertTrue(net.run(new OnCommand(), GROUP).startsWith("200 "));
        assertLevel(255);
        assertTrue(net.run(new RampCommand(), GROUP + " 128").startsWith("200 "));
        assertLevel(128);
        assertTrue(net.run(new OffCommand(), GROUP).startsWith("200 "));
        assertLevel(0);
        assertTrue(net.run(new TerminateRampCommand(), GROUP).startsWith("200 "));
        // Terminating a ramp that has already reached 0 leaves the level at 0.
        assertLevel(0);
    }

    @Test
    void onAnAddressThatIsNoGroupIsRefused() {
        // Group 300 is refused with a reply starting 400.
        String reply = net.run(new OnCommand(), "//LIGHTNET/254/56/300");
        assertTrue(reply.startsWith("400 "), reply);
    }

    @Test
    void ciSetsAGroupLevelAndReadsItBack() throws Exception {
        // the lighting application is there once the network has been synchronised
        net.network.getApplication(56, true);
        NetworkValueCommand ci = new NetworkValueCommand();
        // The set reply echoes id 7 and the value 200 at once; the get is then repeated until the
        // level has come back from the wire.
        assertEquals("310 7 200", net.run(ci, "7 set 2 //LIGHTNET/254/56 1 1 200"));
        String reply = "";
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && !reply.equals("310 7 200")) {
            reply = net.run(ci, "7 get 2 //LIGHTNET/254/56 1 1");
            Thread.sleep(20);
        }
        assertEquals("310 7 200", reply);
        // a group whose level has never been seen is not ok yet
        assertEquals("310 7 -2", net.run(ci, "7 get 2 //LIGHTNET/254/56 5 1"));
    }

    @Test
    void newGroupsSwitchOnWithAllOnAndGetstateShowsThemOk() throws Exception {
        // NEW makes groups 1 and 2 known in the state new before any level has been seen for them.
        assertTrue(net.run(new NewCommand(), GROUP).startsWith("200 "));
        assertTrue(net.run(new NewCommand(), "//LIGHTNET/254/56/2").startsWith("200 "));
        assertTrue(net.run(new GetStateCommand(), GROUP).endsWith("state=new"));
        // DO answers 202 at once, and the groups turn ok only once their monitored level returns.
        assertTrue(net.run(new DoCommand(), "//LIGHTNET/254/56 AllOn").startsWith("202 "));
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && !net.run(new GetStateCommand(), "//LIGHTNET/254/56/2").endsWith("state=ok"))
            Thread.sleep(20);
        assertEquals(255, net.standIn.getLevel(56, 1));
        assertEquals(255, net.standIn.getLevel(56, 2));
        assertTrue(net.run(new GetStateCommand(), "//LIGHTNET/254/56/2").endsWith("state=ok"));
    }

    @Test
    void treeListsTheLightingApplicationAndItsGroupLevels() throws Exception {
        net.run(new OnCommand(), GROUP);
        assertLevel(255);
        String tree = net.run(new NetworkDumpCommand(), "//LIGHTNET/254");
        // The application line shows 56 together with its hex $38.
        assertTrue(tree.contains(" Application 56 ($38) [lighting]"), tree);
        assertTrue(tree.contains("level=255"), tree);
        // listing creates no groups: a group never addressed is neither listed nor known after
        assertTrue(!tree.contains("  3 ($3)"), tree);
        assertTrue(net.run(new GetCommand(), "//LIGHTNET/254/56/3 Level").startsWith("401"));
    }

    @Test
    void taggingTheNetworkTagsOnlyItsGroupsAndCreatesNone() throws Exception {
        net.run(new OnCommand(), GROUP);
        assertLevel(255);
        // The tag database is created and then updated from the network; group 3, never addressed,
        // must still answer 401 afterwards.
        CBusProjectFile project = (CBusProjectFile) net.network.project;
        project.createTagDatabase();
        project.getTagDatabase().updateNetwork(net.network, null, false, false);
        assertTrue(net.run(new GetCommand(), "//LIGHTNET/254/56/3 Level").startsWith("401"));
    }

    @Test
    void sceneCommandPlaysTheActionsOfANamedScene() throws Exception {
        // The scene file lives in a folder named after the set, so this scene is living/evening.
        File dir = Files.createTempDirectory("scenes").toFile();
        File set = new File(dir, "living");
        set.mkdir();
        FileWriter w = new FileWriter(new File(set, "evening"));
        // The scene's play group is 10, and it sets group 1 to 255 and group 2 to 128, with a
        // further 4 on that line.
        w.write("play //LIGHTNET/254/56/10\nset " + GROUP + " 255\nset //LIGHTNET/254/56/2 128 4\n");
        w.close();
        // the scene's groups are known to the network
        net.run(new NewCommand(), GROUP);
        net.run(new NewCommand(), "//LIGHTNET/254/56/2");
        Thread manager = new Thread(new SceneManager(set));
        manager.setDaemon(true);
        manager.start();
        // the manager loads its scenes when its thread starts
        String reply = "";
        long end = System.currentTimeMillis() + 3000;
        // Play is retried until the manager thread has loaded its scenes and the reply starts with
        // 200.
        while (System.currentTimeMillis() < end && !reply.startsWith("200"))
            reply = net.run(new SceneCommand(), "play living evening");
        assertTrue(reply.startsWith("200"), reply);
        while (System.currentTimeMillis() < end && (net.standIn.getLevel(56, 1) != 255 || net.standIn.getLevel(56, 2) != 128))
            Thread.sleep(20);
        assertEquals(255, net.standIn.getLevel(56, 1));
        assertEquals(128, net.standIn.getLevel(56, 2));
        // An unknown scene name in a known set gives 401.
        assertTrue(net.run(new SceneCommand(), "play living morning").startsWith("401 "));
        // switching the scene's play group on plays it again
        net.run(new OffCommand(), "//LIGHTNET/254/56/2");
        // Group 2 is first switched off and watched until it reads 0, so reaching 128 again can
        // only come from the replay; both waits share this one 3 s deadline.
        end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && net.standIn.getLevel(56, 2) != 0)
            Thread.sleep(20);
        net.run(new OnCommand(), "//LIGHTNET/254/56/10");
        while (System.currentTimeMillis() < end && net.standIn.getLevel(56, 2) != 128)
            Thread.sleep(20);
        assertEquals(128, net.standIn.getLevel(56, 2));
    }

    @Test
    void aControlCGroupSwitchesAllItsMembers() throws Exception {
        net.run(new NewCommand(), GROUP);
        net.run(new NewCommand(), "//LIGHTNET/254/56/2");
        // the c-groups file names the members after the name and mode; the first member counts too
        File dir = Files.createTempDirectory("cgroups").toFile();
        // The single line gives the name kitchen, the mode control, and then both groups as
        // members.
        Files.writeString(new File(dir, "cgroups.txt").toPath(), "kitchen control " + GROUP + " //LIGHTNET/254/56/2\n");
        ConfigItem path = ConfigRegistry.instance.definitions.get("config-path");
        // config-path points at the temp folder only while loading and is reset to null
        // afterwards, even if load throws.
        path.value = dir.toString();
        try {
            new CGroupSet().load("cgroups.txt");
        } finally {
            path.value = null;
        }
        // DO on the c-group's name switches every member on.
        assertTrue(net.run(new DoCommand(), "kitchen On").startsWith("202 "));
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && (net.standIn.getLevel(56, 1) != 255 || net.standIn.getLevel(56, 2) != 255))
            Thread.sleep(20);
        assertEquals(255, net.standIn.getLevel(56, 1));
        assertEquals(255, net.standIn.getLevel(56, 2));
    }

    @Test
    void ciRecallWriteToAUnitThatDoesNotAnswerRepliesWithAnError() {
        // unit 13 is known to the network but not on the bus
        net.network.units[13] = com.brinono.cgate.cbus.core.CBusUnitSpecification.createUnit(net.network, 13, "DIMMER4", "1.0", null);
        // 13 * 256 + 40 = 3368, with 13 in the high byte and 40 in the low; with no answer, the
        // set replies -2.
        assertEquals("310 7 -2", net.run(new NetworkValueCommand(), "7 set 9 //LIGHTNET/254 " + (13 * 256 + 40) + " 1 5"));
    }

    @Test
    void doWithArgumentsReachesEveryMatchedObject() {
        net.network.getApplication(56, true);
        net.network.getApplication(57, true);
        // The wildcard matches applications 56 and 57; every reply line but the last is marked
        // 202-, and the last is marked with 202 and a space.
        String reply = net.run(new DoCommand(), "//LIGHTNET/254/* AllRamp 100 0");
        assertTrue(reply.startsWith("202-Done: //LIGHTNET/254/56") && reply.endsWith("202 Done: //LIGHTNET/254/57"), reply);
    }
}
