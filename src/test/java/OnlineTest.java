/*
 * Runs the request opcode against an HTTP server started as a separate Java process. It also runs
 * it against ServerSocket instances the test controls, so that it can send a reply that is not
 * JSON or drop the connection. request() writes the server URL into the script's string slot and
 * installs a script that sends the body and then polls at label L. framesUntilAnswered() steps
 * frames until GameData.requestStatus leaves 1. Tests run in name order because the c_ test ends
 * the game, which would stop any test after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online request of opcode 63/196, against the stand-in of stubs/ and two sockets. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    // script slots: the URL line of text.txt and the member name "score"
    private static final int URL = 3, SCORE = 4;
    /**
     * Handle of the server process, destroyed after the last test.
     */
    private static Process server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = freePort();
        // The Java runtime that runs the tests also launches the server, giving it the source file
        // directly and the port as its only argument.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging stderr into stdout leaves the process a single output stream.
        server = new ProcessBuilder(java, "stubs/RequestServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        long end = System.currentTimeMillis() + 30000;
        // Polls every 100 ms and fails if 30 seconds pass or the process exits before the port
        // accepts a connection.
        while (!listening(port)) {
            assertTrue("the stand-in server starts", System.currentTimeMillis() < end && server.isAlive());
            Thread.sleep(100);
        }
        // The game starts only after the server listens, so the first request cannot meet a closed
        // port.
        GameHarness.start();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /**
     * Counts up from 8765 and returns the first port on which a loopback connection does not
     * succeed.
     */
    private static int freePort() throws Exception {
        for (int p = 8765; ; p++) {
            if (!listening(p)) {
                return p;
            }
        }
    }

    private static boolean listening(int p) {
        try {
            // Any connect failure, refused or otherwise, counts as not listening.
            new Socket(InetAddress.getLoopbackAddress(), p).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends the body {code 5, param 3, score 100}, then polls the status and reads member 1. */
    private static void request(int toPort) throws Exception {
        // Script slots are the text line plus 2, so URL slot 3 is string slot 1; the URL names the
        // port passed in.
        GameData.setStringSlot(URL - 2, "http://localhost:" + toPort + "/");
        // The c_ test leaves noNetwork set, so each request clears it first.
        GameData.noNetwork = false;
        // Registers 11 and 12 are the ones the tests read afterwards: 0 in 11 once answered or a
        // negative value on failure, and the reply's integer in 12.
        GameHarness.run(new GameHarness.Asm().prologue().b(0, 12, -1)
                .ext(196).b(0, 5, 3).ext(196).b(2).b(3, 10).s16(100).extMask(1, 196).b(5, 10, SCORE)
                .ext(196).b(4, URL, 1).ext(196).b(6, 1)
                .label("L").ext(196).b(7, 11).b(6, 11, 0, 2, 1).rel("Y").ext(196).b(3, 12)
                .label("Y").b(17, 5).abs("L").build());
    }

    /** The request's connection at a socket of the test's own. */
    private static Socket sendTo(ServerSocket socket) throws Exception {
        // accept() throws a SocketTimeoutException if the game has not connected within 5 seconds.
        socket.setSoTimeout(5000);
        request(socket.getLocalPort());
        // One frame is enough for the script to open the connection, so accept() below finds it
        // waiting.
        GameHarness.frames(1);
        return socket.accept();
    }

    private static void framesUntilAnswered() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // A frame every 20 ms while status 1 (pending) holds, for at most 5 seconds; the frame
        // after the loop lets the script read the final status into its registers.
        do {
            GameHarness.frames(1);
            Thread.sleep(20);
        } while (GameData.requestStatus == 1 && System.currentTimeMillis() < end);
        GameHarness.frames(1);
    }

    @Test
    public void a_theReplysIntegerComesBackFromTheServer() throws Exception {
        request(port);
        framesUntilAnswered();
        assertEquals(0, GameHarness.reg(11));
        // 5 + 3 + 100 = 108, the three values sent in the body.
        assertEquals("sum of code, param and score", 5 + 3 + 100, GameHarness.reg(12));
        assertFalse(GameData.noNetwork);
    }

    @Test
    public void b_aReplyThatIsNotJsonGivesZero() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = sendTo(socket);
        // One read takes in the request, so the reply below is written only after the game has
        // sent it.
        client.getInputStream().read(new byte[4096]);
        OutputStream out = client.getOutputStream();
        // A well-formed HTTP/1.0 reply with a 5-byte body that is not JSON.
        out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello".getBytes());
        out.close();
        client.close();
        socket.close();
        framesUntilAnswered();
        // Status 0 shows the request counts as answered even though no integer could be read from
        // it.
        assertEquals("answered", 0, GameHarness.reg(11));
        assertEquals(0, GameHarness.reg(12));
        assertFalse(GameData.noNetwork);
    }

    @Test
    public void b_aBadEscapeIsASyntaxError() {
        // An escape with non-hex digits and an input that stops inside an escape both make parse
        // return null.
        assertNull(JsonNode.parse("{\"s\":\"\\uZZZZ\"}"));
        assertNull("cut short", JsonNode.parse("{\"s\":\"\\x1"));
    }

    @Test
    public void c_aRequestWhilePendingIsRefusedAndAFailureEndsTheGameOnAKey() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = sendTo(socket);
        // One more frame, so the check runs after the request is under way but still unanswered.
        GameHarness.frames(1);
        assertEquals("pending", 1, GameData.requestStatus);
        assertFalse("a second request while one is pending", GameData.prepareRequest());
        // Closing without writing any reply makes the request fail.
        client.close();
        socket.close();
        framesUntilAnswered();
        // A failed request leaves a negative status in register 11 and sets noNetwork.
        assertTrue(GameHarness.reg(11) < 0);
        assertTrue(GameData.noNetwork);
        // After a network failure, the next key press ends the game.
        CGame.canvas.keyPressed('5');
        assertFalse("any key ends the game", CGame.gameRunning);
    }
}
