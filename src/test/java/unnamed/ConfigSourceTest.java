/*
 * Each test creates its own CBusProjectFile under a distinct name and works on its ConfigSource.
 * It creates networks by name, type and address and reads them back by name. The tests cover
 * type-name lookup, an unknown type, a name already in use, and a networks file read from
 * config-path.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetworksException;
import com.brinono.cgate.cbus.core.CBusNetworksNoClassException;
import com.brinono.cgate.cbus.net.CBusSocketNetwork;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSourceTest {

    @Test
    void aNetworkTypeNameLoadsItsClassWithTheArgumentsInOrder() throws Exception {
        ConfigSource networks = new CBusProjectFile("TYPES").getConfigSource();

        // The type is given as "Socket" yet yields a CBusSocketNetwork, and getType keeps the
        // spelling as given.
        CBusBaseNetwork network = networks.createNetwork("254", "Socket", "127.0.0.1:10001", null);

        assertTrue(network instanceof CBusSocketNetwork);
        assertEquals("254", network.name);
        assertEquals("Socket", network.getType());
        assertEquals("127.0.0.1:10001", network.getAddress());
        assertSame(network, networks.getNetworkByName("254"));
    }

    @Test
    void anUnknownTypeIsNoClass() {
        ConfigSource networks = new CBusProjectFile("NOCLASS").getConfigSource();

        assertThrows(CBusNetworksNoClassException.class, () -> networks.createNetwork("254", "nosuch", "x", null));
        // A failed create registers nothing, so the list of names stays empty.
        assertEquals("", networks.getNetworkNames());
    }

    @Test
    void aNameInUseKeepsTheFirstNetwork() throws Exception {
        ConfigSource networks = new CBusProjectFile("TWICE").getConfigSource();
        CBusBaseNetwork first = networks.createNetwork("254", "socket", "127.0.0.1:10001", null);

        // The second create under name 254 throws, and the first network stays registered and is
        // listed once.
        assertThrows(CBusNetworksException.class, () -> networks.createNetwork("254", "socket", "127.0.0.1:10002", null));

        assertSame(first, networks.getNetworkByName("254"));
        assertEquals("254", networks.getNetworkNames());
    }

    @Test
    void aPrimaryInTheNetworksFileDoesNotShiftTheNextEntry(@TempDir Path dir) throws Exception {
        ConfigRegistry.instance.initialise();
        ConfigRegistry.instance.definitions.get("config-path").value = dir.toString();
        try {
            // Lines hold tab-separated name, type, address and a fourth field that is empty on the
            // second line; network 253 must still get its own address.
            Files.write(dir.resolve("netfile.networks"), "254\tsocket\t127.0.0.1:10001\tprimary1\n253\tsocket\t127.0.0.1:10002\t\n".getBytes());
            ConfigSource networks = new CBusProjectFile("NETFILE").getConfigSource();
            networks.loadNetworksFromFile();
            assertEquals("127.0.0.1:10002", ((CBusBaseNetwork) networks.getNetworkByName("253")).getAddress());
        } finally {
            // config-path also steers where unit specifications are read
            ConfigRegistry.instance.initialise();
        }
    }
}
