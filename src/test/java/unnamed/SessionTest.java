package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.StandInServer;

/**
 * The client against the game server stand-in (stubs/java): resources asked for arrive, and the
 * stand-in's scripts run on the client, which sends data and chat back.
 */
public class SessionTest {
    @Test
    public void theStandInWorldLoadsAndBothSidesAnswer() throws Exception {
        // Port 0 for both listeners picks free ports.
        final StandInServer server = new StandInServer().start(0, 0);
        try {
            final EngineState engine = Emu.start("Game-Server: socket://127.0.0.1:" + server.getPort() + "\n");
            final ResourceCache cache = engine.cache;
            // The map asks for its object types and their image; each answer fills its cache slot.
            for (int i = 0; i < 400 && (cache.indexOfImage(1) == -1 || cache.images[cache.indexOfImage(1)] == null); ++i) {
                Thread.sleep(50L);
            }
            // Requests read "kind/id/version": image 1 and object type 16, both version 1.
            assertTrue(server.requests.contains("1/1/1"));
            assertTrue(server.requests.contains("2/16/1"));
            assertNotNull(cache.images[cache.indexOfImage(1)]);
            assertNotNull(cache.potypes[cache.indexOfPotype(16)]);
            // The main script ran: op 121 set a variable and op 114 sent data back (request 7).
            assertEquals("stand-in world", engine.scriptPlayer.getVarValue(30));
            final byte[] reply = server.dataReplies.get(0);
            // Bytes 0-1 hold the big-endian request id, and the rest holds the UTF-8 text.
            assertEquals(7, reply[0] << 8 | reply[1]);
            assertEquals("ready", new String(reply, 2, reply.length - 2, "UTF-8"));
            // The font and the sound came unasked: the font fills a slot, the sound the table.
            assertNotNull(engine.getFont(0));
            assertTrue(engine.resources.find(3, 5) != -1);
            // Chat goes out, and the stand-in's answer runs beside the world script.
            engine.session.send(30, "hi there");
            for (int i = 0; i < 600 && !"You said: hi there".equals(engine.scriptPlayer.getVarValue(31)); ++i) {
                Thread.sleep(50L);
            }
            assertTrue(server.chats.contains("hi there"));
            assertEquals("You said: hi there", engine.scriptPlayer.getVarValue(31));
            // Close MIDlet: destroy closes the link, which ends the reader (status 2, disconnected).
            final Field status = Emu.sessionField("status");
            // Status is 0 while the link is up.
            assertEquals(0, status.getInt(engine.session));
            MIDletBridge.getMIDletAccess().destroyApp(true);
            for (int i = 0; i < 100 && status.getInt(engine.session) != 2; ++i) {
                Thread.sleep(20L);
            }
            assertEquals(2, status.getInt(engine.session));
        } finally {
            server.stop();
        }
    }
}
