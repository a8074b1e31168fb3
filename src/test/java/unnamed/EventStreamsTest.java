/*
 * Checks four paths that events take out of the process. The load-change port carries TraceLog
 * lines, the config-change port carries EventLogger lines, an EventSocketClient connects out to a
 * listener and sends SysEvent lines, and an EventFilePrinter appends SysEvent lines to a file.
 * Servers run on daemon threads on free ports and are reached through connect, which retries while
 * they start. awaitLine repeats the send until the marked line is read, because a client is
 * registered on the server's thread some time after it connects.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The load-change and config-change ports, the event socket (event-mode=socket) and the event
 * printer pass on the lines of their logs.
 */
class EventStreamsTest {

    @Test
    void loadChangePortGetsTraceLogLines() throws Exception {
        int port = freePort();
        startDaemon(new LoadChangeServer(port, false));
        try (Socket client = connect(port)) {
            String line = awaitLine(client, "load change probe", () -> TraceLog.write("load change probe"));
            assertNotNull(line);
        }
    }

    @Test
    void configChangePortGetsEventLoggerLines() throws Exception {
        int port = freePort();
        startDaemon(new ConfigChangeServer(port, false));
        // The registry's signature supplies the address that the config-change line must start
        // with.
        CommandContextRegistry cc = CommandContextRegistry.getInstance();
        try (Socket client = connect(port)) {
            String line = awaitLine(client, "#InterfaceState=probe", () -> EventLogger.logInterfaceState(cc.signature, "probe"));
            assertNotNull(line);
            assertTrue(line.startsWith(cc.signature.getAddress()), line);
        }
    }

    @Test
    void eventSocketConnectsOutAndSendsEvents() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            EventSocketClient eventSocket = new EventSocketClient();
            // The client opens the connection itself, so accept returns its peer; the client's
            // socket field is closed in finally to end that connection.
            eventSocket.connect(InetAddress.getLoopbackAddress().getHostAddress(), listener.getLocalPort());
            try (Socket peer = listener.accept()) {
                String line = awaitLine(peer, "event socket probe", () -> SysEvent.log(1, 700, null, "event socket probe"));
                assertNotNull(line);
            } finally {
                eventSocket.socket.close();
            }
        }
    }

    @Test
    void eventPrinterAppendsEventsToItsFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("printer.log");
        // The file is filled beforehand to show that open appends rather than truncating.
        Files.writeString(file, "earlier line\n");
        EventFilePrinter printer = new EventFilePrinter();
        printer.open(file.toString());
        try {
            SysEvent.log(1, 700, null, "printer probe");
            // above the global event level (5): not written
            SysEvent.log(9, 700, null, "too detailed");
            // The file is read while the printer is still open, so the test expects each event to
            // be on disk once log returns.
            String text = Files.readString(file);
            assertTrue(text.startsWith("earlier line\n"), text);
            assertTrue(text.contains("printer probe"), text);
            assertFalse(text.contains("too detailed"), text);
        } finally {
            // The printer's writer field is closed directly to release the file.
            printer.writer.close();
        }
    }

    private static int freePort() throws IOException {
        // Closing the probe frees the port for the server to bind.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private static void startDaemon(Runnable server) {
        // The thread name carries the server's class name, which tells test threads apart.
        Thread thread = new Thread(server, "test-" + server.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    private static Socket connect(int port) throws IOException, InterruptedException {
        // i runs from 0 to 50, so there are up to 51 attempts 100 ms apart before the last
        // ConnectException is rethrown.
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

    /**
     * The writer of a new client is registered on the server's own thread, so the line is sent
     * again until it arrives; lines of other tests may come in between.
     */
    private static String awaitLine(Socket socket, String marker, Runnable send) throws IOException {
        socket.setSoTimeout(200);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // With 50 tries at a 200 ms read timeout, a silent socket makes this return null after
        // about 10 s.
        for (int i = 0; i < 50; i++) {
            send.run();
            try {
                String line = in.readLine();
                // Lines from other sources are read past until one ends with the marker.
                while (!line.endsWith(marker)) {
                    line = in.readLine();
                }
                return line;
            } catch (SocketTimeoutException e) {
                // not registered yet
            }
        }
        // Null tells the caller that the marker never arrived, and each caller asserts a non-null
        // line.
        return null;
    }
}
