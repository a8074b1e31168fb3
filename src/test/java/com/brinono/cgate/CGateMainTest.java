package com.brinono.cgate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brinono.cgate.project.ProjectNotLoadedException;

import standin.PciStandIn;
import unnamed.ProjectManager;

/**
 * The program as a user starts it: main with a config file, the example project on the stand-in,
 * then a command over the command port.
 */
class CGateMainTest {

    @TempDir
    Path dir;

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void startsAndAnswersOnTheCommandPort() throws Exception {
        PciStandIn standIn = new PciStandIn(0, new String[] { "unit=PCI:1", "unit=DIMMER4:12:1,2" });
        standIn.start();
        Path projects = Files.createDirectories(dir.resolve("project"));
        String xml = new String(Files.readAllBytes(Paths.get("example/project/HOME.xml")), "UTF-8");
        Files.write(projects.resolve("HOME.xml"), xml.replace("127.0.0.1:10001", "127.0.0.1:" + standIn.getPort()).getBytes("UTF-8"));
        int commandPort = freePort();
        // a scene whose play group is switched on over the command port below
        Path scenes = Files.createDirectories(dir.resolve("scene").resolve("living"));
        Files.write(scenes.resolve("evening"), "play //HOME/254/56/10\nset //HOME/254/56/2 128\n".getBytes("UTF-8"));
        Path config = dir.resolve("server.conf");
        Files.write(config, ("project.dir=" + projects + "\nproject.start=HOME\nproject.default=HOME\n"
                + "command-port=" + commandPort + "\nevent-port=" + freePort() + "\n"
                + "use-scenes=yes\nscene-base=" + scenes.getParent() + "\n"
                + "enable-xml-to-sql-background-job=no\nconsole.enable-commands=no\n").getBytes("UTF-8"));
        Thread main = new Thread(() -> CGate.main(new String[] { "-c", config.toString() }), "main");
        main.setDaemon(true);
        main.start();

        String answer = null;
        long end = System.currentTimeMillis() + 30000;
        while (answer == null && System.currentTimeMillis() < end) {
            try (Socket s = new Socket("127.0.0.1", commandPort)) {
                s.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                assertTrue(in.readLine().startsWith("201"));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.print("get cgate Version\r\n");
                out.flush();
                answer = in.readLine();
            } catch (java.net.ConnectException e) {
                Thread.sleep(200);
            }
        }
        assertTrue(answer != null && answer.startsWith("300") && answer.contains("Version="), String.valueOf(answer));
        // the network syncs its units once it is open, first resetting the interface; a command
        // sent during that reset gets no level back, so the play group is switched after the sync
        end = System.currentTimeMillis() + 30000;
        long synced = 0L;
        while (synced == 0L && System.currentTimeMillis() < end) {
            try {
                synced = ProjectManager.getProject("HOME").getNetworks().get(0).getLastSyncTime().getTime();
            } catch (ProjectNotLoadedException | ArrayIndexOutOfBoundsException e) {
            }
            Thread.sleep(100);
        }
        // the scene loaded once the project's network was there, so its play group plays it
        try (Socket s = new Socket("127.0.0.1", commandPort)) {
            s.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            in.readLine();
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            // the scene protects its play group when it binds it
            String bound = "";
            end = System.currentTimeMillis() + 10000;
            while (!bound.endsWith("Protected=yes") && System.currentTimeMillis() < end) {
                out.print("get //HOME/254/56/10 Protected\r\n");
                out.flush();
                bound = in.readLine();
            }
            assertTrue(bound.endsWith("Protected=yes"), bound);
            out.print("new //HOME/254/56/2\r\non //HOME/254/56/10\r\n");
            out.flush();
            assertTrue(in.readLine().startsWith("200"));
            assertTrue(in.readLine().startsWith("200"));
        }
        end = System.currentTimeMillis() + 5000;
        while (standIn.getLevel(56, 2) != 128 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(128, standIn.getLevel(56, 2));
        standIn.close();
    }
}
