/*
 * Each test starts from ConfigRegistry.instance.initialise(), so settings changed by one test do
 * not reach the next. The tests load a file with two bad lines, write and reload a default file
 * when one is missing, and change options through SetOptionCommand. Results are read back with
 * GlobalConfig.get.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.config.ConfigFileNotFoundException;
import com.brinono.cgate.sys.AccessContext;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringTokenizer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigRegistryTest {

    @TempDir
    Path dir;

    @BeforeEach
    void define() {
        ConfigRegistry.instance.initialise();
    }

    @Test
    void fileLoadsAndBadLinesAreReported() throws Exception {
        Path file = dir.resolve("server.conf");
        Files.writeString(file, "# settings\ncommand-port = 20999\nno equals sign here\nno-such-setting=1\n\nproject.start=HOME\n");

        MethodResult result = ConfigRegistry.instance.load(file.toString(), false, false);

        assertEquals(2, result.errors.size());
        assertTrue(result.errors.get(0).startsWith("line 3:"));
        assertTrue(result.errors.get(1).contains("no-such-setting"));
        assertEquals("20999", GlobalConfig.get("command-port", "20023"));
        assertEquals("HOME", GlobalConfig.get("project.start", ""));
    }

    @Test
    void missingFileIsWrittenAsDefault() throws Exception {
        String file = dir.resolve("missing.txt").toString();
        assertThrows(ConfigFileNotFoundException.class, () -> ConfigRegistry.instance.load(file, false, false));

        ConfigRegistry.instance.writeDefault(file);

        String text = Files.readString(Path.of(file));
        assertTrue(text.contains("command-port=20023\n"));
        assertTrue(text.contains("global-event-level=5\n"));
        assertEquals(0, ConfigRegistry.instance.load(file, false, false).errors.size());
        // The reloaded default file also sets event-port to 20024, a value the test never wrote
        // itself.
        assertEquals("20024", GlobalConfig.get("event-port", null));
    }

    @Test
    void setOptionChangesASettingThatMayChangeWhileRunning() {
        assertTrue(setOption("lighting.learn-update no").startsWith("200 "));
        assertTrue(setOption("command-port 1").startsWith("408 "));
        assertEquals("no", GlobalConfig.get("lighting.learn-update", "yes"));
        assertEquals("20023", GlobalConfig.get("command-port", "20023"));
    }

    /**
     * Runs SetOptionCommand with AccessContext(9) against a Response on a StringWriter, and
     * returns everything written once finishCommand has run.
     */
    private static String setOption(String args) {
        StringWriter out = new StringWriter();
        Response r = new Response(out);
        new SetOptionCommand().execute(new AccessContext(9), new StringTokenizer(args), r);
        r.finishCommand();
        return out.toString();
    }
}
