package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * The command port takes only the hosts that "accept-connections-from" names.
 */
class CommandServerTest {

    /** Starts a command server with the given accept-connections-from and connects to it. */
    private static Socket connect(String accept) throws Exception {
        ConfigItem port = ConfigRegistry.instance.definitions.get("command-port");
        ConfigItem acceptItem = ConfigRegistry.instance.definitions.get("accept-connections-from");
        String oldPort = port.value;
        // A free port is found, then released so the server can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port.value = Integer.toString(probe.getLocalPort());
        }
        // Both items are read by the server when it starts. The port is put back only after a
        // client got in, so by then the server has already read it.
        acceptItem.value = accept;
        try {
            Thread server = new Thread(new CommandServer(false), "test-commandserver");
            server.setDaemon(true);
            server.start();
            Socket client = null;
            // Retry for up to 100 × 50 ms = 5 s until the server listens. If it never does, client
            // stays null and the next line fails.
            for (int i = 0; i < 100 && client == null; i++) {
                try {
                    client = new Socket("127.0.0.1", Integer.parseInt(port.value));
                } catch (ConnectException e) {
                    Thread.sleep(50);
                }
            }
            // A session that hangs fails the read after 5 s instead of blocking the test.
            client.setSoTimeout(5000);
            return client;
        } finally {
            port.value = oldPort;
        }
    }

    @Test
    void hostNotAcceptedIsDisconnected() throws Exception {
        // a documentation address (TEST-NET-1), never this host
        try (Socket client = connect("192.0.2.1")) {
            // no banner: the connection is closed
            assertEquals(-1, client.getInputStream().read());
        } finally {
            // The list is cleared so later tests run without a host filter.
            ConfigRegistry.instance.definitions.get("accept-connections-from").value = null;
        }
    }

    @Test
    void unknownHostNameInTheListIsAnsweredNotLeftHanging() throws Exception {
        // the port keeps working: the session refuses the client, as the access check can not
        // resolve every host of the list
        try (Socket client = connect("no-such-host.invalid 127.0.0.1")) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            // The refusal is answered with a line rather than a silent hang.
            assertEquals("421 Connection refused.", in.readLine());
        } finally {
            ConfigRegistry.instance.definitions.get("accept-connections-from").value = null;
        }
    }
}
