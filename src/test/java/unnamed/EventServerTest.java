/*
 * Starts an EventServer on a free port in a daemon thread, connects to it over loopback, and
 * checks that an event logged through SysEvent.log arrives as a text line on that connection. The
 * free port is found by opening and closing a ServerSocket on port 0. connect retries while the
 * server thread may not yet be listening. Lines from events that other tests log are skipped until
 * one ends with the probe text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.sys.SysEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EventServerTest {

    @Test
    void loggedEventReachesEventPortClient() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Thread server = new Thread(new EventServer(port, false), "test-eventserver");
        // As a daemon, the server thread does not keep the JVM alive after the tests end.
        server.setDaemon(true);
        server.start();

        try (Socket client = connect(port)) {
            // A 200 ms read timeout lets the loop log the probe again while the client is not yet
            // registered; with 50 tries, the wait is bounded at about 10 s.
            client.setSoTimeout(200);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String line = null;
            // The server registers the client's writer on its own thread, so the event is logged
            // again until it arrives; events of other tests may come in between.
            for (int i = 0; i < 50 && line == null; i++) {
                SysEvent.log(1, 700, null, "event-port probe");
                try {
                    line = in.readLine();
                    while (!line.endsWith("event-port probe")) {
                        line = in.readLine();
                    }
                } catch (SocketTimeoutException e) {
                    line = null;
                }
            }
            assertNotNull(line);
            // Event code 700 appears in the line between spaces.
            assertTrue(line.contains(" 700 "), line);
        }
    }

    private static Socket connect(int port) throws IOException, InterruptedException {
        // i runs from 0 to 50, so there are up to 51 attempts 100 ms apart, and the last failure
        // is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (i >= 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
