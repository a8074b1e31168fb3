/*
 * Opens a fresh StandInNetwork with a PCI and a KEY8 unit for each test. It registers the trigger,
 * enable and temperature commands once for the class and feeds command lines through a new
 * CommandRegistry. assertValue polls both sides: the level the PciStandIn recorded and the value
 * held by the network's application group. So it waits until the SAL has reached the wire and the
 * echoed SAL has been parsed. The save-state test sets two ConfigRegistry entries and resets them
 * to null afterwards.
 */
package com.brinono.cgate.cbus.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.app.enablecontrol.CBusEnableControlApplication;
import com.brinono.cgate.cbus.app.temperature.CBusTemperatureBroadcastApplication;
import com.brinono.cgate.cbus.app.triggercontrol.CBusTriggerControlApplication;
import com.brinono.cgate.cmd.Response;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringTokenizer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.AddressMatchSet;
import unnamed.CBusApplication;
import unnamed.CommandRegistry;
import unnamed.ConfigRegistry;
import unnamed.StandInNetwork;

/**
 * ENABLE SET and TEMPERATURE BROADCAST, registered as their help text says and run through the
 * command registry, on a network on the stand-in: the SAL goes on the wire, and the monitored SAL
 * that comes back sets the variable's or the group's value; a saved enable state goes out the
 * same way when the application is first enabled.
 */
class ApplicationCommandsTest {

    private StandInNetwork net;

    /**
     * Runs once before any test, so every run call finds these commands already registered.
     */
    @BeforeAll
    static void registerCommands() {
        CBusTriggerControlApplication.registerCommands();
        CBusEnableControlApplication.registerCommands();
        CBusTemperatureBroadcastApplication.registerCommands();
    }

    @BeforeEach
    void openNetwork() throws Exception {
        net = new StandInNetwork("APPNET", "unit=PCI:1", "unit=KEY8:20");
    }

    @AfterEach
    void close() throws Exception {
        net.close();
    }

    /**
     * Takes the first token as the command name and passes the rest as the tokenizer, along with
     * the full line. finishCommand completes the response before the buffer is read. trim drops
     * the line ending, so callers can test prefixes such as "200 ".
     */
    private String run(String line) {
        StringWriter out = new StringWriter();
        Response r = new Response(out);
        StringTokenizer st = new StringTokenizer(line);
        new CommandRegistry().execute(net.ctx, st.nextToken(), st, r, false, null, line, null);
        r.finishCommand();
        return out.toString().trim();
    }

    private void assertValue(int app, int group, int value) throws Exception {
        // Polls every 20 ms for up to 3 seconds until both values match. The asserts after the
        // loop then show which side fell short.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end
                && (net.standIn.getLevel(app, group) != value || net.network.getApplication(app, false).findGroup(group).getValue() != value))
            Thread.sleep(20);
        assertEquals(value, net.standIn.getLevel(app, group));
        assertEquals(value, net.network.getApplication(app, false).findGroup(group).getValue());
    }

    @Test
    void enableSetSendsTheValueAndTheVariableTakesIt() throws Exception {
        // force is given because group 7 has seen no traffic yet. The next test reaches the
        // unforced case through the wildcard instead.
        assertTrue(run("enable set //APPNET/254/203/7 42 force").startsWith("200 "));
        assertValue(203, 7, 42);
    }

    @Test
    void aVariableMadeThroughTheWildcardTakesAnEnableSet() throws Exception {
        CBusApplication app = net.network.getApplication(203, true);
        assertTrue(app.isEnabled());
        // Validating "*" with the create flag true prepares the variables in advance, after which
        // an enable set without force is accepted.
        app.validateAddress("*", new AddressMatchSet(), true, null);
        assertTrue(run("enable set //APPNET/254/203/7 42").startsWith("200 "));
        assertValue(203, 7, 42);
    }

    @Test
    void temperatureBroadcastSendsQuarterDegrees() throws Exception {
        // 21.5 degrees in quarter degrees is 21.5 × 4 = 86, the value assertValue waits for.
        assertTrue(run("TEMPERATURE BROADCAST //APPNET/254/25/3 21.5 force").startsWith("200"));
        assertValue(25, 3, 86);
    }

    @Test
    void aSavedEnableStateIsRestoredWhenTheApplicationIsFirstEnabled(@TempDir Path dir) throws Exception {
        // The file is named network-unit-application-group, here APPNET-254-203-9, and holds the
        // saved value 42.
        Files.writeString(dir.resolve("APPNET-254-203-9"), "42");
        set("project.dir", dir.toString());
        set("enable.save-state", "yes");
        try {
            // Asking for application 203 with create set to true enables it after the config
            // entries are set. The saved 42 then goes out and comes back as group 9's value.
            assertTrue(net.network.getApplication(203, true).isEnabled());
            assertValue(203, 9, 42);
        } finally {
            set("project.dir", null);
            set("enable.save-state", null);
        }
    }

    /**
     * Writes straight into the shared registry entry; passing null resets it.
     */
    private static void set(String name, String value) {
        ConfigRegistry.instance.definitions.get(name).value = value;
    }
}
