package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * All tests share one engine and its script store, so a test that changes running or the flags
 * puts them back.
 */
public class ScriptPlayerTest {
    private static EngineState engine;

    @Rule
    public Timeout timeout = Timeout.seconds(20);

    @BeforeClass
    public static void start() throws Exception {
        engine = Emu.start("");
    }

    /**
     * Boxing as Byte or Short sets the width that script writes. A plain int literal goes out as 4
     * bytes, so 0xFF0000 is sent as an int.
     */
    private static Byte b(int v) { return (byte) v; }
    private static Short s(int v) { return (short) v; }
    private static String var(int id) { return engine.scriptPlayer.getVarValue(id); }

    /** A script as the server sends it: short id, each value by its type, then the end marker 0. */
    private static byte[] script(int id, Object... values) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        for (Object v : values) {
            // A byte[] is written with a 2-byte length first, which lets a whole script be nested
            // as an operand. Any other type fails the cast.
            if (v instanceof Byte) out.writeByte((Byte) v);
            else if (v instanceof Short) out.writeShort((Short) v);
            else if (v instanceof Integer) out.writeInt((Integer) v);
            else if (v instanceof String) out.writeUTF((String) v);
            else { out.writeShort(((byte[]) v).length); out.write((byte[]) v); }
        }
        out.writeByte(0);
        return bytes.toByteArray();
    }

    private static void run(int id, Object... values) throws Exception {
        engine.scriptPlayer.loadScript(script(id, values));
        assertTrue(engine.scriptPlayer.runScript(id, false));
    }

    private static void awaitVar(int id, String value) throws Exception {
        // Polls up to 300 times 10 ms, about 3 s, then asserts, so a miss reports the last value
        // read.
        for (int i = 0; i < 300 && !value.equals(var(id)); ++i) Thread.sleep(10L);
        assertEquals(value, var(id));
    }

    @Test
    public void drawingAndClippingReachTheScreensBuffer() throws Exception {
        // Runs between two frames (the loop paints under paintLock): an 8x4 buffer becomes the
        // surface, red everywhere, the screen clip (9) keeps blue to x 4..7, the canvas clip (24)
        // green to x 0..1; then the display surface (7) and the full clip (8) come back.
        synchronized (engine.renderThread.paintLock) {
            run(1, b(3), s(8), s(4), b(6), b(16), 0xFF0000, b(19), s(0), s(0), s(8), s(4),
                    b(9), s(4), s(0), s(4), s(4), b(16), 0x0000FF, b(19), s(0), s(0), s(8), s(4),
                    b(24), s(0), s(0), s(2), s(4), b(16), 0x00FF00, b(19), s(0), s(0), s(8), s(4), b(7), b(8));
        }
        final int[] row = new int[8];
        engine.screen.drawBuffer.image.getPixels(row, 8, 8, 1);
        // Pixel 1 lies in the canvas clip (x 0..1), pixel 3 lies outside both clips, and pixel 6
        // lies in the screen clip (x 4..7). The mask drops alpha.
        assertEquals(0x00FF00, row[1] & 0xFFFFFF);
        assertEquals(0xFF0000, row[3] & 0xFFFFFF);
        assertEquals(0x0000FF, row[6] & 0xFFFFFF);
        // These show that ops 8 and 7 at the end restored the full clip and the display surface.
        assertEquals(engine.screen.width, engine.screen.clip.width);
        assertEquals(engine.screen.nextSurface, engine.screen.currentSurface);
    }

    @Test
    public void variablesGrowAndReadEmptyWhenUnknown() throws Exception {
        // 14 variables in one 121, past the store's first 10 slots: ids -3, 0 and 20 to 31 (id 0
        // is set while empty slots are left, and the next new id takes a slot of its own).
        final Object[] ops = Arrays.copyOf(new Object[] {b(121), b(14)}, 30);
        for (int i = 0; i < 14; ++i) {
            // Ids go out as single bytes, so they must lie in -128..127.
            ops[2 + 2 * i] = b(i == 0 ? -3 : i == 1 ? 0 : 18 + i);
            ops[3 + 2 * i] = "v" + (i == 0 ? -3 : i == 1 ? 0 : 18 + i);
        }
        run(2, ops);
        // Id 99 was never set and reads as "", hence the trailing space.
        assertEquals("v-3 v0 v20 v31 ", var(-3) + " " + var(0) + " " + var(20) + " " + var(31) + " " + var(99));
    }

    @Test
    public void aJumpSkipsToItsAbsoluteOffsetAndMinusOneFinishes() throws Exception {
        // Offsets count from the id: 121 at 2, jump at 8, skipped 121 at 13, target 121 at 19,
        // the finishing jump at 25, a 121 never run at 30.
        run(3, b(121), b(1), b(40), "a", b(-1), 19, b(121), b(1), b(41), "x",
                b(121), b(1), b(42), "b", b(-1), -1, b(121), b(1), b(43), "after");
        // The -1 jump cleared running. It is set back because the engine is shared.
        assertFalse(engine.running);
        engine.running = true;
        assertEquals("a||b|", var(40) + "|" + var(41) + "|" + var(42) + "|" + var(43));
    }

    @Test
    public void callsTimersUnloadsAndUnknownIds() throws Exception {
        engine.scriptPlayer.loadScript(script(4, b(121), b(1), b(50), "called"));
        // 119 calls script 4, and the 118 after it unloads script 4, so running 4 afterwards
        // returns false.
        run(5, b(119), s(4), b(118), s(1), s(4), b(121), b(1), b(51), "end");
        assertEquals("called end", var(50) + " " + var(51));
        assertFalse(engine.scriptPlayer.runScript(4, false));
        // Ids that were never loaded also return false.
        assertFalse(engine.scriptPlayer.runScript(999, false));
        assertFalse(engine.scriptPlayer.runScript(-1, true));
        // 101 arms a timer running its script again from a frame; 118 -1 unloads all scripts.
        run(9, b(121), b(1), b(52), "timed", b(101), 0, 0, b(0), s(0));
        // Cleared after the first run, so awaitVar proves that the timer ran script 9 again.
        engine.scriptPlayer.setVar(52, "");
        awaitVar(52, "timed");
        run(10, b(118), s(-1));
        assertFalse(engine.scriptPlayer.runScript(9, false));
    }

    @Test
    public void waitsEndWhenTheirFlagIsSet() throws Exception {
        // 103 holds the queued script until 0x01000000 is set; 122 defers a script until the map
        // reports idle (0x400000).
        engine.scriptPlayer.loadScript(script(6, b(103), 0x01000000, b(121), b(1), b(60), "released",
                b(122), script(7, b(121), b(1), b(61), "deferred")));
        engine.scriptPlayer.runScript(6, true);
        // Five frames pass, and var 60 still being empty shows that 103 is holding script 6.
        for (int frame = engine.frameNumber + 5; engine.frameNumber < frame; ) Thread.sleep(10L);
        assertEquals("", var(60));
        // a script queued meanwhile runs beside the waiting one
        engine.scriptPlayer.loadScript(script(11, b(121), b(1), b(62), "beside"));
        engine.scriptPlayer.runScript(11, true);
        awaitVar(62, "beside");
        engine.setFlags(0x01000000);
        awaitVar(60, "released");
        // 0x400000 is not set yet, so after 100 ms the deferred script 7 must not have run.
        Thread.sleep(100L);
        assertEquals("", var(61));
        engine.setFlags(0x400000);
        awaitVar(61, "deferred");
        engine.clearFlags(~0x01400000);
    }

    @Test
    public void resourcesAreRequestedOnlyWhenStaleAndRemoved() throws Exception {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        final Field out = Emu.sessionField("out");
        // The session's stream is swapped by reflection to capture every byte sent, and it is
        // cleared again below.
        out.set(engine.session, new DataOutputStream(sent));
        engine.resources.put(3, 7, 5, new byte[12], false);
        // Same version: nothing asked; version 6 and the never-stored id 8: one request (20) each.
        run(8, b(47), b(3), s(7), 5, 0, b(0), b(47), b(3), s(7), 6, 0, b(0),
                b(47), b(1), s(8), 2, 0, b(0), b(49), b(3), s(7));
        out.set(engine.session, null);
        // Each request is a frame: int length 7 (kind 1 + id 2 + version 4), message kind 20, then
        // kind, id and version.
        assertEquals(Arrays.toString(new byte[] {0, 0, 0, 7, 20, 3, 0, 7, 0, 0, 0, 6, 0, 0, 0, 7, 20, 1, 0, 8,
                0, 0, 0, 2}), Arrays.toString(sent.toByteArray()));
        // Op 49 removed kind 3, id 7 from the table.
        assertEquals(-1, engine.resources.find(3, 7));
    }
}
