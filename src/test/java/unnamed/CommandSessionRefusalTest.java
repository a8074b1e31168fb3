package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * A client from a host that "accept-connections-from" does not name gets 421 and is disconnected.
 */
class CommandSessionRefusalTest {

    @Test
    void hostOutsideTheAcceptListIsRefused() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Another loopback address, so the client is not the host the setting names.
        InetAddress otherLocal = InetAddress.getByAddress(new byte[] {127, 0, 0, 2});
        ConfigRegistry.instance.setValue("accept-connections-from", "127.0.0.1", null);
        try (ServerSocket listener = new ServerSocket(0)) {
            Socket client;
            try {
                client = new Socket(loopback, listener.getLocalPort(), otherLocal, 0);
            } catch (IOException e) {
                Assumptions.abort("no second loopback address here: " + e.getMessage());
                return;
            }
            try (Socket c = client; Socket accepted = listener.accept()) {
                new Thread(new CommandSession(accepted), "test-refused-session").start();
                c.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("421 Connection refused.", in.readLine());
                assertNull(in.readLine());
            }
        } finally {
            ConfigRegistry.instance.setValue("accept-connections-from", "all", null);
        }
    }
}
