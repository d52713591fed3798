/*
 * Tests how the client fetches and uses the lobby's server list, against a local HTTP server that
 * records each request and answers with whatever `answer` holds at the time. The JVM's proxy
 * properties route the client's lobby request to that server, and a loopback game socket stands in
 * for the game server. Tests run in name order because test a uses the client started once in
 * setup, and test b counts requests on top of the ones a caused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The lobby URL names 203.0.113.10; the JVM's HTTP proxy setting sends that request to the lobby
 * stand-in below on loopback, so the address itself is never called.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerListTest {
    private static ServerSocket game;
    private static Socket accepted; // kept open, so the client stays in the game phase
    /**
     * Written by the test thread and read by the HTTP server's thread, hence volatile.
     */
    private static volatile String answer;
    private static volatile String request;
    /**
     * Raised only after the exchange is closed, so a count that has been reached means that answer
     * was fully sent.
     */
    private static volatile int served;
    private static EngineState engine;

    @BeforeClass
    public static void startLobbyAndClient() throws Exception {
        final HttpServer lobby = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lobby.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                // The "\\A" delimiter makes the Scanner return the whole body as one token.
                request = x.getRequestMethod() + " " + x.getRequestURI() + " "
                        + new Scanner(x.getRequestBody()).useDelimiter("\\A").next();
                final byte[] body = answer.getBytes();
                // A length of -1 tells HttpServer there is no body, while 0 would mean chunked
                // output; an empty answer therefore arrives as an empty response.
                x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                x.getResponseBody().write(body);
                x.close();
                ++served;
            }
        });
        lobby.start();
        // Port 0 picks a free loopback port, and the backlog of 1 is enough for the one
        // connection.
        game = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Makes accept fail after 5 s instead of hanging when no connection comes.
        game.setSoTimeout(5000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lobby.getAddress().getPort()));
        // Four lines: one with two fields, one pointing at port 1, one without commas, and one
        // with spaces pointing at the game socket.
        answer = "Alpha, first\nGamma,third,socket://127.0.0.1:1\nbroken line\nBeta,second , socket://127.0.0.1:"
                + game.getLocalPort();
        engine = Emu.start("Lobby-URL: http://203.0.113.10/servers\n");
    }

    private static int status(Session session) throws Exception {
        return Emu.sessionField("status").getInt(session);
    }

    /**
     * Polls every 50 ms (at most 100 times) until the wanted number of answers has been sent, then
     * waits 200 ms more so the client can handle the last one.
     */
    private static void waitFor(int requests) throws InterruptedException {
        for (int i = 0; i < 100 && served < requests; ++i) {
            Thread.sleep(50L);
        }
        Thread.sleep(200L);
    }

    @Test
    public void a_theLobbyListIsShownAndATapOnAnEntryConnectsToIt() throws Exception {
        waitFor(1);
        // Through a proxy the request carries the absolute URL, and the body is "list=1".
        assertEquals("POST http://203.0.113.10/servers list=1", request);
        final Session session = engine.session;
        assertEquals(2, engine.phase);
        assertEquals(2, session.records.length);
        assertEquals("Beta", session.records[1].title);
        assertEquals("second", session.records[1].text);
        assertEquals(2, session.serverList.items.size());
        // The tap lands just below the first line's height, on the entry whose URL names the game
        // socket, so accept below returns.
        GameView.instance.pointerPressed(0, ((TextLine) session.serverList.items.elementAt(0)).itemHeight + 4);
        accepted = game.accept();
        for (int i = 0; i < 100 && engine.phase != 3; ++i) {
            Thread.sleep(20L);
        }
        assertEquals(3, engine.phase);
    }

    @Test
    public void b_aSupersededAnswerIsDroppedAndAnEmptyOneFails() throws Exception {
        // A fresh session whose activeRequest is not this task, so the task's answer is dropped:
        // status stays 2 and records stay null.
        final Session session = new Session(engine);
        final String lobbyUrl = "http://203.0.113.10/servers";
        session.notifyStatus(2);
        answer = "Delta,fourth,socket://127.0.0.1:1";
        new HttpPostTask(lobbyUrl, "list=1", session, 0, 1);
        waitFor(2);
        assertEquals(2, status(session));
        assertNull(session.records);
        answer = "";
        // Now the task is the active one, so the empty answer is handled and gives status 1 and
        // phase 1.
        session.activeRequest = new HttpPostTask(lobbyUrl, "list=1", session, 0, 1);
        waitFor(3);
        assertEquals(1, status(session));
        assertNull(session.records);
        assertEquals(1, engine.phase);
    }
}
