/*
 * Points event output at a file with no extension by overwriting entries in the process-wide
 * ConfigRegistry. It then starts the manager's event output, logs one event and checks that its
 * text appears in the file. The old values are saved first and put back in finally, so later tests
 * see the registry unchanged.
 */
package com.brinono.cgate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.sys.SysEvent;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.ConfigItem;
import unnamed.ConfigRegistry;

/**
 * With use-event-file=old the manager writes the events to the event file, also when the file
 * name has no extension.
 */
class EventFileTest {

    @TempDir
    Path dir;

    @Test
    void eventFileWithoutExtensionGetsTheEvents() throws Exception {
        // The probe socket is closed as soon as its port is read, so nothing listens on closedPort
        // when the socket event output connects.
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        Path file = dir.resolve("events");
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("use-event-file", "old");
        settings.put("event-filename", file.toString());
        // A buffer size of 0 is relied on so that the file is read straight after logging with no
        // flush.
        settings.put("event-file.buffer-size", "0");
        // no event server on a fixed port: the event socket goes to a port nobody listens on
        settings.put("event-mode", "socket");
        settings.put("event-host", "127.0.0.1");
        settings.put("event-port", Integer.toString(closedPort));
        Map<String, String> old = new HashMap<String, String>();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            // Each value is saved before it is overwritten, so the finally block can restore
            // exactly these keys.
            ConfigItem item = ConfigRegistry.instance.definitions.get(e.getKey());
            old.put(e.getKey(), item.value);
            item.value = e.getValue();
        }
        try {
            new CGateManager().startEventOutput();
            // The event text is what the test later searches for in the file.
            SysEvent.log(1, 700, null, "event file probe");
            String text = new String(Files.readAllBytes(file), "UTF-8");
            assertTrue(text.contains("event file probe"), text);
        } finally {
            for (Map.Entry<String, String> e : old.entrySet())
                ConfigRegistry.instance.definitions.get(e.getKey()).value = e.getValue();
        }
    }
}
