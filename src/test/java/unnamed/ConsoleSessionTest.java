package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.sys.SysEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The console session runs on given streams, with no banner, and its initial command "e+s0c0"
 * puts the system events on its output.
 */
class ConsoleSessionTest {

    @Test
    void consoleShowsEventsAndAnswersCommands() throws Exception {
        // Made before the session so that the cc read by "get cc State" is there.
        CommandContextRegistry.getInstance();
        // Only the two commands this test sends are registered.
        CommandRegistry.register("get", new GetCommand());
        CommandRegistry.register("getstatus", new GetStatusCommand());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port, and the listener is bound to loopback only. Accepting one
        // connection gives the client end and the console end of one socket pair.
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, listener.getLocalPort());
             Socket console = listener.accept()) {
            new CommandSession(console.getInputStream(), console.getOutputStream(), "e+s0c0", true);
            // The short timeout makes each probe try give up quickly; 50 tries of 200 ms bound the
            // wait to about 10 s.
            client.setSoTimeout(200);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            // The session applies its initial command on its own thread, so the event is logged
            // again until it arrives; events of other tests may come in between.
            String event = null;
            for (int i = 0; i < 50 && event == null; i++) {
                SysEvent.log(1, 700, null, "console probe");
                try {
                    String line = in.readLine();
                    while (!line.endsWith("console probe")) {
                        line = in.readLine();
                    }
                    event = line;
                } catch (SocketTimeoutException e) {
                    event = null;
                }
            }
            assertNotNull(event);

            // Answers get a longer timeout than the probe loop, since one is always expected.
            client.setSoTimeout(10000);
            Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
            // Commands end with CR LF.
            out.write("get cc State\r\n");
            out.flush();
            String line = in.readLine();
            // Event lines start with their time stamp, answers with their three-digit code.
            while (!line.matches("\\d{3}[ -].*")) {
                line = in.readLine();
            }
            assertTrue(line.startsWith("300 cc: State="), line);
            // the console runs at level 5, below the level getstatus needs
            out.write("getstatus //HOME/254/p/12 1\r\n");
            out.flush();
            line = in.readLine();
            while (!line.matches("\\d{3}[ -].*")) {
                line = in.readLine();
            }
            assertEquals("420 Access denied.", line);
        }
    }
}
