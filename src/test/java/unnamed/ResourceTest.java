package unnamed;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.net.*;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {
    private static EngineState engine;
    private static DataInputStream in;
    private static DataOutputStream out;
    private static byte[] payload;

    /** The test plays the game server: the session connects to it and resources come from it. */
    @BeforeClass
    public static void connect() throws Exception {
        engine = Emu.start("");
        final ServerSocket server = new ServerSocket(0);
        engine.session.connect("socket://127.0.0.1:" + server.getLocalPort());
        final Socket socket = server.accept();
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** A resource record: the header (version 5), then the zlib body. */
    private static byte[] record(int kind, int colour, int id, byte[] body) throws IOException {
        final ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {(byte) kind, (byte) colour, (byte) (id >> 8), (byte) id, 0, 0, 0, 5, 0, 0, 0, 0});
        final DeflaterOutputStream zip = new DeflaterOutputStream(record);
        zip.write(body);
        zip.finish();
        return record.toByteArray();
    }

    /** Sends a RESOURCE message and returns its record. */
    private static byte[] send(int kind, int colour, int id, byte[] body) throws IOException {
        final byte[] record = record(kind, colour, id, body);
        out.writeInt(record.length);
        out.writeByte(4);
        out.write(record);
        return record;
    }

    private static int receive() throws IOException {
        final int length = in.readInt(), kind = in.readByte();
        in.readFully(payload = new byte[length]);
        return kind;
    }

    /** Glyphs a (3 wide), b (5) and c (4), 8 high, red in a palette PNG sent as its chunks. */
    private static byte[] font() throws IOException {
        final BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(
                1, 2, new byte[] {0, -1}, new byte[2], new byte[2], new byte[] {0, -1}));
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(png);
        final Graphics2D pen = image.createGraphics();
        pen.setColor(Color.RED);
        pen.fillRect(0, 0, 3, 8);
        pen.fillRect(4, 0, 5, 8);
        pen.fillRect(10, 0, 4, 8);
        // 3 glyphs at x 0, 4, 10, y 0, 3, 5 and 4 wide; height 8, space 3, spacing 1; a 131-byte char map
        data.write(new byte[] {3, 0, 0, 0, 4, 0, 10, 0, 0, 0, 0, 0, 0, 3, 5, 4, 8, 3, 1, 0, (byte) 131});
        final byte[] charMap = new byte[131]; // page count 0, page 0 in block 0, then its 128 glyph indexes
        charMap[3 + 'b'] = 1;
        charMap[3 + 'c'] = 2;
        data.write(charMap);
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        ImageIO.write(image, "png", file);
        final DataInputStream chunks = new DataInputStream(new ByteArrayInputStream(file.toByteArray()));
        chunks.skipBytes(8);
        for (int n = chunks.readInt(); n != 0; n = chunks.readInt()) {
            chunks.skipBytes(4);
            data.writeInt(n);
            data.write(GameMode.readBytes(chunks, n));
            chunks.skipBytes(4);
        }
        return png.toByteArray();
    }

    @Test
    public void aFontArrivesAndMeasuresDrawsAndWrapsText() throws Exception {
        send(4, 0, 0, font());
        assertEquals(24, receive());
        final ItemLoader font = engine.getFont(0);
        assertEquals(17, font.measure("ab c"));
        final StringTable lines = font.wrap("ab ab\nc", 10); // the second "ab" fits a line of its own
        assertEquals("3:ab |ab\n|c", lines.count + ":" + lines.getString(0) + "|" + lines.getString(1) + "|" + lines.getString(2));
        final StringTable narrow = font.wrap("bc", 4); // b (5) is wider than the line: it takes one of its own
        assertEquals("2:b|c", narrow.count + ":" + narrow.getString(0) + "|" + narrow.getString(1));
        // on white, centred at 20 with a black shadow (code 2) behind: a at 16..18, the gap at 19, b at 20..24
        final Image2 bitmap = AppContext.imageFactory.createBitmap(40, 12);
        final int[] pixels = new int[40 * 12];
        synchronized (engine.renderThread.paintLock) {
            engine.screen.currentSurface = bitmap.getCanvas();
            engine.screen.clip.setRect(0, 0, 40, 12);
            font.draw("\u0002ab", 20, 2, 1, 0);
            engine.screen.commit();
        }
        bitmap.getPixels(pixels, 40, 40, 12);
        final int[] row = new int[11];
        System.arraycopy(pixels, 5 * 40 + 15, row, 0, 11);
        final int r = 0xFFFF0000, k = 0xFF000000;
        assertArrayEquals(new int[] {-1, r, r, r, k, r, r, r, r, r, -1}, row);
        assertEquals(k, pixels[1 * 40 + 17]);
    }

    /** A missing object type is requested once, arrives, and its slot is freed at zero references. */
    @Test
    public void objectTypeSlotsAreRequestedOnceAndCounted() throws Exception {
        final ResourceCache cache = engine.cache;
        final int slot = cache.acquirePotype(700, 7, false);
        assertEquals(slot, cache.acquirePotype(700, 7, true));
        cache.flushPotype(slot);
        assertEquals(20, receive());
        assertArrayEquals(new byte[] {2, 2, (byte) 188, 0, 0, 0, 7}, payload);
        send(2, 0, 700, new byte[19]);
        assertNotNull(cache.getPotype(slot));
        assertEquals(24, receive());
        assertEquals(slot, cache.acquirePotype(700, 7, false));
        cache.flushPotype(slot);
        assertEquals(24, receive());
        for (int refs = 3; refs > 0; --refs) {
            assertEquals(slot, cache.indexOfPotype(700));
            cache.unpinPotype(slot);
        }
        assertEquals(-1, cache.indexOfPotype(700));
        // the freed slot, reused by a pinned request, counts its reference again
        assertEquals(slot, cache.acquirePotype(701, 7, true));
        cache.unpinPotype(slot);
        assertEquals(-1, cache.indexOfPotype(701));
    }

    /** One record per store; a resource without a slot is archived under its c_ key until removed. */
    @Test
    public void theArchiveWritesReadsListsAndDeletes() throws Exception {
        final RecordStoreBase archive = engine.archive;
        archive.write("save", new byte[] {1, 2});
        archive.write("save", new byte[] {3});
        assertArrayEquals(new byte[] {3}, archive.readRecords("save")[0]);
        assertTrue(archive.listStores().indexOf(":ssid0_save") > 0);
        final byte[] sound = send(3, 0, 9, new byte[] {1});
        for (int i = 0; i < 100 && engine.resources.find(3, 9) == -1; ++i) {
            Thread.sleep(20L);
        }
        assertEquals(5, engine.resources.getTag(engine.resources.find(3, 9)));
        assertArrayEquals(sound, archive.readRecords(ResourceKeys.keyFor(3, 9))[0]);
        engine.resources.remove(engine.resources.find(3, 9));
        assertFalse(archive.exists("c_3_9"));
        archive.write("c_1_1", sound);
        archive.deleteStores("c_"); // op 48
        assertFalse(archive.exists("c_1_1"));
        assertTrue(archive.exists("save"));
        archive.delete("save");
        assertFalse(archive.exists("save"));
    }

    /** A type archived by an earlier run loads at its version without a REQUEST; another version is asked for. */
    @Test
    public void archivedResourcesLoadUnaskedAtTheirVersion() throws Exception {
        final ResourceCache cache = engine.cache;
        engine.archive.write(ResourceKeys.keyFor(2, 702), record(2, 0, 702, new byte[19]));
        final int slot = cache.acquirePotype(702, 5, false);
        cache.flushPotype(slot);
        assertNotNull(cache.potypes[slot]);
        assertEquals(24, receive()); // the batch is complete and nothing was asked for
        assertEquals(5, engine.resources.getTag(engine.resources.find(2, 702)));
        assertEquals(slot, cache.acquirePotype(702, 6, false)); // version 6 drops the loaded type
        cache.flushPotype(slot);
        assertEquals(20, receive());
        assertArrayEquals(new byte[] {2, 2, (byte) 190, 0, 0, 0, 6}, payload);
        send(2, 0, 702, new byte[19]);
        assertEquals(24, receive());
        cache.unpinPotype(slot);
        cache.unpinPotype(slot);
        engine.resources.remove(engine.resources.find(2, 702));
    }
}
