/*
 * Runs SpriteSheet's online calls against a separate Java process launched from
 * stubs/ScoreServer.java. Before any test it finds a free port, starts the process, points the
 * UNITYENTRYPOINT property at it and polls until the port accepts a connection; after all tests it
 * destroys the process. The tests share that server's data, so each test registers any user it
 * needs itself. The last test points the property at an in-process server that answers every
 * request with 503, then restores the property in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The online calls against the score-server stand-in, started on a free port of the loopback address. */
@RunWith(MidpRunner.class)
public class OnlineTest {
    private static Process server;
    private static String entry;

    @BeforeClass
    public static void startServer() throws Exception {
        // The game must be started first so that MidpRunner's manifest exists before setProperty
        // writes into it.
        Play.game();
        // Port 0 asks the system for a free port; it is closed again so the server process can
        // bind it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // Running java on a source file launches it as a single-file program; inheritIO sends the
        // server's output to the test's console.
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", Integer.toString(port)).inheritIO().start();
        entry = "http://127.0.0.1:" + port + "/";
        MidpRunner.setProperty("UNITYENTRYPOINT", entry);
        // Polls at most 300 times, 100 ms apart, which is about 30 seconds; if the port never
        // opens, the method returns and the tests fail on their calls.
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void registerUser() {
        StringBuffer reply = new StringBuffer();
        // Success returns 1 and appends the server's text to reply.
        assertEquals(1, SpriteSheet.registerUser("ann", "secret", reply));
        assertEquals("registered ann", reply.toString());
        // Each call appends, so reply is emptied before it is reused.
        reply.setLength(0);
        // Registering a taken name returns 0 and appends the reason.
        assertEquals(0, SpriteSheet.registerUser("ann", null, reply));
        assertEquals("name taken", reply.toString());
    }

    @Test
    public void lookupUserProp() {
        // bob is registered here so that the lookup does not depend on which test runs first.
        SpriteSheet.registerUser("bob", "pw", new StringBuffer());
        StringBuffer reply = new StringBuffer();
        assertEquals(1, SpriteSheet.lookupUserProp("bob", reply));
        assertEquals("device 1", reply.toString());
        assertEquals(0, SpriteSheet.lookupUserProp("nobody", new StringBuffer()));
    }

    @Test
    public void submitAndReadHighScores() {
        StringBuffer reply = new StringBuffer();
        // The return value is the rank: ann with 120 is 1, bob with 200 is also 1, and cy with 50
        // is 3.
        assertEquals(1, SpriteSheet.submitHighScore(5, "ann", "120", reply));
        assertEquals("rank 1", reply.toString());
        assertEquals(1, SpriteSheet.submitHighScore(5, "bob", "200", new StringBuffer()));
        assertEquals(3, SpriteSheet.submitHighScore(5, "cy", "50", new StringBuffer()));
        // A score that is not a number returns -1.
        assertEquals(-1, SpriteSheet.submitHighScore(5, "cy", "lots", new StringBuffer()));
        SpriteSheet table = new SpriteSheet();
        // readTable parses the stream from getHighScore into labels, values, keys and strings, and
        // returns the row count.
        assertEquals(2, table.readTable(SpriteSheet.getHighScore(5, 1, "all")));
        assertEquals("ann", table.labels[0]);
        assertEquals(120, table.values[0]);
        assertEquals(3, table.keys[1]);
        assertEquals("player", table.strings[1]);
        assertEquals(3, table.version);
        // An unused board and a null argument give a null stream.
        assertNull(SpriteSheet.getHighScore(6, 0, null));
    }

    @Test
    public void rateGame() {
        int count = SpriteSheet.rateGame(4, "fun");
        // Each rating raises the returned count by one; comparing with the previous result keeps
        // the test independent of earlier ratings.
        assertEquals(count + 1, SpriteSheet.rateGame(5, null));
    }

    @Test
    public void refusedCallsReturnTheirInitialValue() throws Exception {
        // The loopback address and port 0 give a free local port; a backlog of 0 uses the system
        // default.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.getRequestBody().close();
                // 503 with length -1 sends a status and no body.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            }
        });
        refusing.start();
        // From here each online call reaches the refusing server.
        MidpRunner.setProperty("UNITYENTRYPOINT", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        try {
            // On a refused request, register, lookup and rate each return 0, submit returns -1,
            // and getHighScore returns null.
            assertEquals(0, SpriteSheet.registerUser("dee", "pw", new StringBuffer()));
            assertEquals(0, SpriteSheet.lookupUserProp("ann", new StringBuffer()));
            assertEquals(-1, SpriteSheet.submitHighScore(5, "dee", "10", new StringBuffer()));
            assertEquals(0, SpriteSheet.rateGame(3, null));
            DataInputStream scores = SpriteSheet.getHighScore(5, 0, "all");
            assertNull(scores);
        } finally {
            // Restoring the entry point in finally keeps later tests on the real server even if an
            // assert above fails.
            MidpRunner.setProperty("UNITYENTRYPOINT", entry);
            refusing.stop(0);
        }
    }
}
