/*
 * Runs unit-level commands against a StandInNetwork named UNITNET, which declares a PCI at 1, an
 * OUTPUT8 at 12 on groups 1 and 2, a DINDIM4 at 30 and a THERMO1 at 31. Each test passes a command
 * object and a command line to net.run and checks the reply text. The three-digit code carries the
 * result, and the fourth character is a dash on continuation lines and a space on the last line. A
 * fresh network is opened before each test and closed after it.
 */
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
 * Unit commands on a network on the stand-in: ID (the identify replies, and an address with no
 * unit), GETKFI (the unit's key indicators) and SAVE_TO_NVM (on a unit that keeps its settings in
 * non-volatile memory); the unit's registers above 255 are read from their page, and an OEM
 * unit's firmware version is the one its probe read.
 */
class UnitCommandTest {

    /**
     * Rebuilt for each test by openNetwork; its network field exposes the units array, indexed by
     * unit address.
     */
    private StandInNetwork net;

    @BeforeEach
    void openNetwork() throws Exception {
        net = new StandInNetwork("UNITNET", "unit=PCI:1", "unit=OUTPUT8:12:1,2", "unit=DINDIM4:30", "unit=THERMO1:31");
        // Fills the units table for 12 and 30 so that commands addressed to them find a CBusUnit;
        // slot 31 is filled only by the firmware test.
        net.network.units[12] = CBusUnitSpecification.createUnit(net.network, 12, "OUTPUT8", "1.0", null);
        net.network.units[30] = CBusUnitSpecification.createUnit(net.network, 30, "DINDIM4", "1.0", null);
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
        // Address 578 lies above 255, so this read goes through its register page; the next read
        // of 33 returning 0x38, 0xFF shows that page zero was selected again.
        assertArrayEquals(new int[] { 0, 0 }, unit.readRegisters(net.network.getDefaultSession(), 578, 2));
        assertArrayEquals(new int[] { 0x38, 0xFF }, unit.readRegisters(net.network.getDefaultSession(), 33, 2));
    }

    @Test
    void sendToAnAbsentUnitIsNotRetriedAndAClosedNetworkAnswersOnlyTheError() throws Exception {
        long start = System.currentTimeMillis();
        String reply = net.run(new SendCommand(), "//UNITNET/254 \\4663002101");
        // one wait for the reply (300 ms), not one per retry
        assertTrue(System.currentTimeMillis() - start < 3 * net.network.responseDelay, reply);
        // Once the network is closed, the send must answer with a 524 error alone and no 300 line.
        net.network.close(null);
        reply = net.run(new SendCommand(), "//UNITNET/254 \\460C002101");
        assertTrue(reply.startsWith("524 ") && !reply.contains("300"), reply);
    }

    @Test
    void idOnAnAddressWithNoUnitIsRefused() {
        // Address 40 has no entry in the units table.
        String reply = net.run(new IdCommand(), "//UNITNET/254/p/40 type");
        assertTrue(reply.startsWith("401 "), reply);
    }

    @Test
    void getKfiReadsTheLevelsOfTheUnitsGroups() {
        // Turning group 2 on first makes kfi2 read 255, while kfi8 stays 0 on the final line of
        // the reply.
        net.run(new OnCommand(), "//UNITNET/254/56/2");
        String reply = net.run(new GetKfiCommand(), "//UNITNET/254/56 12");
        assertTrue(reply.contains("300-kfi2=255") && reply.endsWith("300 kfi8=0"), reply);
    }

    @Test
    void saveToNvmExecutesAndPollsUntilTheUnitIsDone() {
        assertEquals("200 OK.", net.run(new SaveToNvmCommand(), "//UNITNET/254/p/30"));
    }

    @Test
    void idAndRecallEndTheReplyWhenATagNamesAUnitAndOneOfItsOutputs() throws Exception {
        CBusProjectFile project = (CBusProjectFile) net.network.project;
        project.createTagDatabase();
        TagDatabase db = project.getTagDatabase();
        // Fills the tag database from the live network before unit 12 can be found and tagged.
        db.updateNetwork(net.network, null, false, true);
        com.brinono.cgate.tag.model.Unit unit = db.findUnit(db.getInstallation().getProject().getNetwork(0), "12");
        db.setField(unit, "TagName", "Desk");
        // The unit and its first output share the tag; both replies show that !Desk resolves to
        // unit 12.
        db.setField(unit.getOutput(0), "TagName", "Desk");
        db.rebuildIndexes();
        AddressResolver.setTagLookup(new TagDatabaseService());
        try {
            assertEquals("300 p/254/12 type=OUTPUT8", net.run(new IdCommand(), "//UNITNET/!Desk type"));
            assertEquals("300 //UNITNET/254/p/12: recall=$38(56)", net.run(new RecallCommand(), "//UNITNET/!Desk 33"));
        } finally {
            // Clears the global tag lookup so that later tests resolve addresses without the tag
            // database.
            AddressResolver.setTagLookup(null);
        }
    }

    @Test
    void firmwareVersionOfAnOemUnitIsTheVersionItsProbeRead() {
        CBusUnit unit = CBusUnitSpecification.createUnit(net.network, 31, "THERMO1", "1.0", null);
        net.network.units[31] = unit;
        // The probe run here reads firmware version 0.0.0, which GET then reports.
        unit.runChecks(net.network.getDefaultSession());
        assertEquals("300 //UNITNET/254/p/31: FirmwareVersion=0.0.0", net.run(new GetCommand(), "//UNITNET/254/p/31 FirmwareVersion"));
    }

    @Test
    void getstatusWhereAnEarlierUnitFailsEndsWithOneFinalLine() {
        // unit 5 is known to the network but not on the bus
        net.network.units[5] = CBusUnitSpecification.createUnit(net.network, 5, "OUTPUT8", "1.0", null);
        // The wildcard covers every unit, so the failure of unit 5 comes before the replies from
        // later units.
        String reply = net.run(new GetStatusCommand(), "//UNITNET/254/p/* 1");
        String[] lines = reply.split("\r\n");
        for (int i = 0; i < lines.length - 1; i++) {
            // Each line but the last has a dash after its code.
            assertEquals('-', lines[i].charAt(3), reply);
        }
        // Only the last line has a space there, which ends the reply.
        assertEquals(' ', lines[lines.length - 1].charAt(3), reply);
    }
}
