/*
 * Each test gets a fresh session: connect() binds a one-connection loopback listener, accepts the
 * client's socket and runs a CommandSession on it in its own thread. It then reads the 201 banner
 * before any command is sent. The commands the tests use are registered once for the class. send
 * writes one CRLF-terminated line and skips continuation lines, so every assertion looks at the
 * final line's three-digit code.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives a real command session over a loopback socket, as a client on the command port does.
 */
class CommandSessionTest {

    private Socket client;
    private BufferedReader in;
    private Writer out;

    @BeforeAll
    static void registerCommands() {
        CommandContextRegistry.getInstance();
        CommandRegistry.register("get", new GetCommand());
        CommandRegistry.register("set", new SetCommand());
        CommandRegistry.register("do", new DoCommand());
        CommandRegistry.register("net open", new NetOpenCommand());
    }

    @BeforeEach
    void connect() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The listener is closed once its single connection is accepted; a backlog of 1 suffices
        // because only this client connects.
        try (ServerSocket listener = new ServerSocket(0, 1, loopback)) {
            client = new Socket(loopback, listener.getLocalPort());
            Socket accepted = listener.accept();
            new Thread(new CommandSession(accepted), "test-session").start();
        }
        // The 10 s read timeout makes a missing answer fail the test instead of hanging it.
        client.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
        String banner = in.readLine();
        assertTrue(banner.startsWith("201 Service ready: "), banner);
    }

    @AfterEach
    void close() throws IOException {
        client.close();
    }

    /** Sends one line and returns the final line of its answer (the first with a space after the code). */
    private String send(String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
        String answer = in.readLine();
        // An optional leading bracketed tag and its space are removed before reading the fourth
        // character. A space there ends the answer and any other character means more lines
        // follow; a null from a closed connection also stops the loop.
        while (answer != null && answer.replaceFirst("^\\[[^]]*\\] ", "").charAt(3) != ' ') {
            answer = in.readLine();
        }
        return answer;
    }

    @Test
    void getAnswersWithTheParameterOfTheObject() throws IOException {
        String answer = send("get cc EventLevel");
        assertTrue(answer.startsWith("300 "), answer);
        assertTrue(answer.contains(": EventLevel="), answer);
    }

    @Test
    void unknownCommandGetsSyntaxError() throws IOException {
        String answer = send("frobnicate cc");
        assertTrue(answer.startsWith("400 "), answer);
    }

    @Test
    void setChangesTheParameterThatGetThenShows() throws IOException {
        try {
            String answer = send("set cc EventLevel 7");
            assertTrue(answer.startsWith("200 "), answer);
            assertTrue(send("get cc EventLevel").endsWith("EventLevel=7"));
        } finally {
            // EventLevel is set back to 5 even when an assertion fails, because the value set
            // through one session is still there for the next test's session.
            send("set cc EventLevel 5");
        }
    }

    @Test
    void setOutsideTheRangeIsRefusedWith405() throws IOException {
        // 12 lies outside the range EventLevel accepts, while 7 and 5 lie inside it.
        String answer = send("set cc EventLevel 12");
        assertTrue(answer.startsWith("405 "), answer);
    }

    @Test
    void doRunsTheMethodOfTheObject() throws IOException {
        String answer = send("do cc gc");
        assertTrue(answer.startsWith("202 "), answer);
    }

    @Test
    void doOfUnknownMethodGets402() throws IOException {
        String answer = send("do cc nosuchmethod");
        assertTrue(answer.startsWith("402 "), answer);
    }

    @Test
    void unknownObjectGets401() throws IOException {
        String answer = send("get nosuchobject EventLevel");
        assertTrue(answer.startsWith("401 "), answer);
    }

    @Test
    void taggedCommandHasItsTagOnTheAnswer() throws IOException {
        String answer = send("[q1] get cc EventLevel");
        assertTrue(answer.startsWith("[q1] 300 "), answer);
    }

    @Test
    void loneStarIsSyntaxErrorAndTheSessionGoesOn() throws IOException {
        assertEquals("400 Syntax Error.", send("*"));
        assertTrue(send("get cc EventLevel").startsWith("300 "));
    }

    @Test
    void twoWordCommandIsFoundByBothWords() throws IOException {
        // "net open" runs (and finds no such project); "net" alone is no command
        assertTrue(send("NET Open //NOPE/254").startsWith("401 "));
        assertTrue(send("net //NOPE/254").startsWith("400 "));
    }

    @Test
    void aBackgroundSignBeforeOneLetterIsAnsweredAndTheSessionGoesOn() throws IOException {
        assertTrue(send("&x").startsWith("400 "));
        assertTrue(send("get cc EventLevel").startsWith("300 "));
    }
}
