/*
 * Runs the whole program from its main entry point, much as a user would start it. It uses a
 * PciStandIn on a port the system picks and a config file written to a temporary directory. It
 * then polls the command port until the HOME network reports State=ok. The example HOME project is
 * copied with its network address rewritten to the PciStandIn's real port, so the test does not
 * depend on port 10001.
 */
package com.brinono.cgate;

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

import standin.PciStandIn;

/**
 * The program as a user starts it: main with a config file, the example project on the stand-in,
 * then its network's state asked over the command port.
 */
class CGateMainTest {

    @TempDir
    Path dir;

    /**
     * Binding port 0 makes the system pick a free port. The socket is closed before the number is
     * returned, so the program can bind that port later.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void startsAndAnswersOnTheCommandPort() throws Exception {
        // Port 0 lets the PciStandIn choose its own port, which getPort reads back. It starts with
        // a single PCI unit at address 1.
        PciStandIn standIn = new PciStandIn(0, new String[] { "unit=PCI:1" });
        standIn.start();
        Path projects = Files.createDirectories(dir.resolve("project"));
        String xml = new String(Files.readAllBytes(Paths.get("example/project/HOME.xml")), "UTF-8");
        Files.write(projects.resolve("HOME.xml"), xml.replace("127.0.0.1:10001", "127.0.0.1:" + standIn.getPort()).getBytes("UTF-8"));
        int commandPort = freePort();
        Path config = dir.resolve("server.conf");
        // project.start=HOME makes main load HOME at startup, and the polling loop below depends
        // on that. Each port comes from its own freePort call.
        Files.write(config, ("project.dir=" + projects + "\nproject.start=HOME\nproject.default=HOME\n"
                + "command-port=" + commandPort + "\nevent-port=" + freePort() + "\n"
                + "enable-xml-to-sql-background-job=no\nconsole.enable-commands=no\n").getBytes("UTF-8"));
        // The thread is a daemon, so a main that never returns does not keep the JVM alive after
        // the test ends.
        Thread main = new Thread(() -> CGate.main(new String[] { "-c", config.toString() }), "main");
        main.setDaemon(true);
        main.start();

        String answer = null;
        // The whole wait is limited to 30 seconds. Each failed attempt costs a 200 ms sleep plus
        // the connect and read time.
        long end = System.currentTimeMillis() + 30000;
        // the project named in project.start is loaded and its network opened on the stand-in
        while ((answer == null || !answer.endsWith("State=ok")) && System.currentTimeMillis() < end) {
            // Every attempt opens a fresh connection. A ConnectException, thrown while main has
            // not yet bound the command port, is swallowed and the loop retries.
            try (Socket s = new Socket("127.0.0.1", commandPort)) {
                s.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                // The server sends a 201 greeting line before it reads any command.
                assertTrue(in.readLine().startsWith("201"));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                // The command ends in CRLF. The reply is the single next line, and any answer not
                // ending in State=ok loops again.
                out.print("get //HOME/254 State\r\n");
                out.flush();
                answer = in.readLine();
            } catch (java.net.ConnectException e) {
            }
            Thread.sleep(200);
        }
        // The failure message is the last answer, or "null" if no connection ever got a reply.
        assertTrue(answer != null && answer.startsWith("300") && answer.endsWith("State=ok"), String.valueOf(answer));
        standIn.close();
    }
}
