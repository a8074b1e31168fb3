package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * The command port refuses a host that "accept-connections-from" does not name.
 */
class CommandServerTest {

    @Test
    void hostNotAcceptedIsDisconnected() throws Exception {
        ConfigItem port = ConfigRegistry.instance.definitions.get("command-port");
        ConfigItem accept = ConfigRegistry.instance.definitions.get("accept-connections-from");
        String oldPort = port.value;
        String oldAccept = accept.value;
        try (ServerSocket probe = new ServerSocket(0)) {
            port.value = Integer.toString(probe.getLocalPort());
        }
        // a documentation address (TEST-NET-1), never this host
        accept.value = "192.0.2.1";
        try {
            Thread server = new Thread(new CommandServer(false), "test-commandserver");
            server.setDaemon(true);
            server.start();
            Socket client = null;
            for (int i = 0; i < 100 && client == null; i++) {
                try {
                    client = new Socket("127.0.0.1", Integer.parseInt(port.value));
                } catch (ConnectException e) {
                    Thread.sleep(50);
                }
            }
            client.setSoTimeout(5000);
            // no banner: the connection is closed
            assertEquals(-1, client.getInputStream().read());
            client.close();
        } finally {
            port.value = oldPort;
            accept.value = oldAccept;
        }
    }
}
