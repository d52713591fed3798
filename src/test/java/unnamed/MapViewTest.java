package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shared engine and map view for every test; each test loads the map again, replacing the previous
 * test's objects.
 */
public class MapViewTest {
    private static EngineState engine;
    private static ClickListener map;

    /** Writes streams in GameMode's array formats (unsigned short count, then the items). */
    private static final class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        Out n(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
        Out h(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
        Out w(int v) throws IOException { writeInt(v); return this; }
        Out u(String v) throws IOException { writeUTF(v); return this; }
        /**
         * Counted arrays: the count goes out through writeShort, so only its low 16 bits survive.
         */
        Out b(int... v) throws IOException { writeShort(v.length); for (int x : v) writeByte(x); return this; }
        Out s(int... v) throws IOException { writeShort(v.length); for (int x : v) writeShort(x); return this; }
        Out i(int... v) throws IOException { writeShort(v.length); for (int x : v) writeInt(x); return this; }
        Out t(String... v) throws IOException { writeShort(v.length); for (String x : v) writeUTF(x); return this; }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        DataInputStream in() { return new DataInputStream(new ByteArrayInputStream(bytes())); }

        /** An object type's head: a sprite set with no image (sprites, animations, items) and this type table. */
        Out type(int sections, int... table) throws IOException {
            // With an empty table this is 19 bytes: a short, an int, six empty counts and the
            // section byte.
            return h(-1).w(0).s().s().s().s().s(table).i(new int[table.length]).n(sections);
        }
    }

    /**
     * Tile (x, y) is character x + 4 * y, the index both the mask loop and visited() use.
     */
    private static final String WALLS = "010001000000"; // 4 x 3 tiles of 16 pixels; (1, 0) and (1, 1) are walls

    @BeforeClass
    public static void start() throws Exception {
        engine = Emu.start("");
        map = engine.mapView;
        // opcode 123: no variable ids, the message box's label slots, a name, one input mode, then the
        // input flags (taps and fire), the soft key scripts, the soft key buttons and region below the view
        engine.loadState(new Out().s().b(60, 61, 62, 63).u("me").n(0).t("abc").s().t().w(0x7C000).s(-1, -1, 7, 8)
                .s(0, 48, 20, 16, 44, 48, 20, 16, 20, 48, 24, 16).in());
        final int[] masks = new int[12];
        for (int c = 0; c < 12; ++c) for (int d = 0; d < 4; ++d) { // steps left, right, up, down between open tiles
            final int x = c % 4 + DirectionTables.dx[d], y = c / 4 + DirectionTables.dy[d];
            // A bit is set only when both tiles are open, so wall tiles keep mask 0; tile (0, 0)
            // gets only the down step, since (1, 0) is a wall.
            if (x >= 0 && x < 4 && y >= 0 && y < 3 && WALLS.charAt(c) == '0' && WALLS.charAt(x + y * 4) == '0') masks[c] |= 1 << d;
        }
        // the map: tile size, tiles, cells, cell size, cursor icons, edge mask; tiles, move masks, terrain
        // icons; cell centres (map 14, isometric: 16 x 16 diamonds on the tiles), no range markers or
        // decorations; title and subtitle
        final int[] cellX = new int[12], cellY = new int[12];
        // Cell centres are the tile centres: tile 6, at (2, 1), is centred at (40, 24).
        for (int c = 0; c < 12; ++c) { cellX[c] = c % 4 * 16 + 8; cellY[c] = c / 4 * 16 + 8; }
        for (int iso = 0; iso < 2; ++iso) {
            // iso 0 builds square map 10 with empty centre arrays; iso 1 builds map 14 with the
            // centres.
            put(10 + 4 * iso, new Out().type(31).s(16, 16, 4, 3, 4, 3, 16 * iso, 16 * iso, 0, -1, -1, -1, -1, -1, -1, 0)
                    .n(3).b(new int[12]).b(masks).b(0).n(6).s(iso == 0 ? new int[0] : cellX).s(iso == 0 ? new int[0] : cellY)
                    .s().s().s().s().n(1).i().n(1).t("Field", "north"));
        }
        put(11, new Out().type(3).s(-1).n(1).b(0)); // the tileset: tile 0 has no sprite, terrain 0
        put(12, new Out().type(0)); // cursor, effect and base
        // objects: frames 0 to 8, frame 8 an animation of six empty steps
        put(13, new Out().h(-1).w(0).s().h(1).s(-1, -1, -1, -1, -1, -1).s().s().s().i().n(1).s(0, 0, 0, 0, 0, 0, 0, 0, 0x6000));
        // opcodes 3, 2 and 71: the tile buffer, the view and the map bounds
        engine.screen.drawBuffer.initBuffer(64, 48);
        // 64 x 48 is the 4 x 3 tiles of 16 pixels in WALLS, the same size as the tile buffer.
        map.setViewBounds(0, 0, 64, 48);
        map.setMapBounds(0, 0, 64, 48);
        engine.phase = 3; // in game, as after Session.connect: the loop ticks and renders the map
    }

    /** The object type in the cache, as Session's store puts an arrived one. */
    private static void put(int id, Out type) throws IOException {
        engine.cache.potypes[engine.cache.acquirePotype(id, 0, false)] = new ObjectType(engine, id, type.in());
    }

    private static void loadMap() throws IOException {
        loadMap(0, 10);
    }

    /** Objects 100 on tile (0, 0), selected, and 101 on tile (3, 2), on map 10 (square, 0) or 14 (isometric, 1). */
    private static void loadMap(int levelType, int mapType) throws IOException {
        // Each per-object array holds one entry for 100, then one for 101; x 8, 56 and y 8, 40
        // centre tiles (0, 0) and (3, 2): 3 * 16 + 8 = 56, 2 * 16 + 8 = 40.
        map.loadState(new Out().n(levelType).w(300).n(1, 2, 3, 4) // pans at 0.3 times the durations, label slots
                .type(30, mapType, 11, 12, 13).n(7).b(0, 1, 2, 2, 2) // map, tileset, then cursor, effect and base
                .b(3, 3).b(0, 0).b(1, 1).b(-1, -1).b().b() // per object: type, flags, frame, cursor; no cells
                .n(3).s(2, 0, 1, 0, 0, 0).s(8, 56).s(8, 40) // count, selection, edges, label font...; x; y
                .n(1).i(100, 101).n(3).t("a", "b").t("A", "B").t("x", "y").in()); // ids; labels
    }

    /** A readState update: selection, title, range table, then one record head. */
    private static Out update(int selected, String title, int[] table, int id, int fields) throws IOException {
        final Out o = new Out().w(selected).n(title == null ? 0 : 1);
        if (title != null) o.u(title);
        o.n(0, -2, 0, 0, -2, table.length).n(table);
        // The fog mask short follows only a non-empty table.
        if (table.length > 0) o.writeShort(0); // no fog mask
        return o.h(1).w(id).h(fields);
    }

    private static byte[] visited() throws Exception {
        // The array returned is the field's own, so later calls see later searches.
        final Field field = ClickListener.class.getDeclaredField("visitedMask");
        field.setAccessible(true);
        return (byte[]) field.get(map);
    }

    @Test
    public void loadStateBuildsTheMapAndReadStateUpdatesIt() throws Exception {
        loadMap();
        loadMap(); // the second map releases the first one's cursor, effect and base headers (type 12)
        final Field refs = Menu.class.getDeclaredField("refs");
        refs.setAccessible(true);
        // Only the second map's holds remain, because its cursor, effect and base all use type 12.
        assertEquals(3, refs.getInt(map.baseType.header));
        assertEquals("north", map.level.subtitle);
        final SpriteData first = map.selectedObject;
        assertEquals(100, first.id);
        assertEquals(13, first.type.id);
        assertEquals(101, first.next.id);
        // object 101 moves above 100 to tile (2, 0) and is selected; a one-step range table bounds the search
        map.readState(update(101, "South", new int[] {0}, 101, 0x48).u("moved").h(40, 4).in());
        final SpriteData moved = map.selectedObject;
        assertEquals("South", map.level.title);
        assertEquals("moved", moved.labelB);
        // x 40 lies in tile 40 / 16 = 2, y 4 in tile 0.
        assertEquals(2, moved.tileX);
        assertSame(first, moved.next);
        // (3, 0) is one step from the new tile (2, 0); (0, 0) is six steps away round the wall and
        // stays at 127, like the wall tiles.
        assertEquals(1, visited()[3]);
        assertEquals(127, visited()[0]);
        // both objects take frame 8 and flag 2: each plays the animation a step a frame
        map.readState(new Out().w(-1).n(0, 0, -2, 0, 0, -2, -1).h(2).w(100).h(3).n(8, 2).w(101).h(3).n(8, 2).in());
        String steps = "";
        // Polls for up to 5 s; holding task lock 3 reads both steps from one state, and it is
        // released each pass.
        for (long end = System.currentTimeMillis() + 5000L; steps.indexOf('5') == -1 && System.currentTimeMillis() < end; ) {
            while (!map.tryBeginTask(3)) Thread.yield();
            steps = first.animStep + " " + moved.animStep;
            map.releaseLock();
        }
        // The loop stops at the first 5 it sees, so both objects must reach it in the same read.
        assertEquals("5 5", steps);
        // on an isometric map a move sets the object's cell: (40, 4) lies in cell (2, 0)
        loadMap(1, 14);
        final SpriteData other = map.selectedObject.next;
        map.readState(update(-1, null, new int[0], 101, 0x40).h(40, 4).in());
        assertEquals("2 0", other.cellX + " " + other.cellY);
    }

    @Test
    public void anObjectWalksItsPathToTheEnd() throws Exception {
        loadMap();
        // down, down, right, right, up, up (2 bits each) from tile (0, 0) around the wall
        map.readState(update(-1, null, new int[0], 100, 0x100).b(6, 0, 0, 0, 0, 0, 0, 0, 2, 95, 10).in());
        final SpriteData walker = map.selectedObject;
        // a queued script: opcode 77 starts it (each step takes 30 ms), 80 waits for the walk's end
        // while the loop goes on drawing, then 121 sets variable 53
        engine.scriptPlayer.loadScript(new Out().h(5).n(77).w(100).h(8, 8).n(1).w(30).n(80).w(100).n(121, 1, 53).u("walked").n(0).bytes());
        final int frame = engine.frameNumber;
        engine.scriptPlayer.runScript(5, true);
        for (int i = 0; i < 250 && !"walked".equals(engine.scriptPlayer.getVarValue(53)); ++i) Thread.sleep(20L);
        assertEquals("walked", engine.scriptPlayer.getVarValue(53));
        assertNull(walker.path);
        // The counter passes frame + 6 only if frames went on being drawn during the six-step
        // walk.
        assertTrue(engine.frameNumber > frame + 6);
        // on tile (2, 0), at its centre, standing and facing up
        assertEquals("2 0 40 3", walker.tileX + " " + walker.tileY + " " + walker.pixelX + " " + walker.frame);
        // once idle the range is searched again from the new tile
        for (int i = 0; i < 250 && visited()[0] != 6; ++i) Thread.sleep(20L);
        // From (2, 0), (0, 0) is six steps away: down two, left two, up two.
        assertEquals(6, visited()[0]);
    }

    @Test
    public void theRangeSearchGoesAroundTheWall() throws Exception {
        loadMap();
        // Steps from tile (0, 0) in reading order, with 127 on the walls; (3, 0) takes seven: down
        // two, right three, up two.
        assertArrayEquals(new byte[] {0, 127, 6, 7, 1, 127, 5, 6, 2, 3, 4, 5}, visited());
    }

    @Test
    public void tapsPanToATileAndRunTheSoftKeyActions() throws Exception {
        // Variable 43 + id gives 50 for script 7 and 51 for script 8.
        loadMap();
        // soft key scripts 7 and 8 set variables 50 and 51 (opcode 121)
        for (int id = 7; id <= 8; ++id) engine.scriptPlayer.loadScript(new Out().n(0, id, 121, 1, 43 + id).u("ran").n(0).bytes());
        // follow mode (pan mode 2) aimed at the selected object's path target follows no object
        map.readState(update(-1, null, new int[0], 100, 0x100).b(6, 0, 0, 1, 1, 0, 0, 0, 2, 0).in());
        map.centreOnObject(-3, 2, 0);
        assertNull(map.focusObject);
        // Pixel (52, 40) lies in tile (3, 2): 52 / 16 = 3, 40 / 16 = 2.
        map.handleTouch(52, 40);
        for (int i = 0; i < 250 && (map.tileX != 3 || map.tileY != 2); ++i) Thread.sleep(20L);
        assertEquals("3 2", map.tileX + " " + map.tileY);
        map.handleTouch(52, 40); // the current tile
        // (30, 56) falls in the third rectangle loaded at start, x 20 to 43, y 48 to 63, below the
        // 48-pixel view.
        map.handleTouch(30, 56); // the region
        for (int i = 0; i < 250 && !engine.scriptPlayer.getVarValue(51).equals("ran"); ++i) Thread.sleep(20L);
        assertEquals("ran", engine.scriptPlayer.getVarValue(50));
        assertEquals("ran", engine.scriptPlayer.getVarValue(51));
    }

    @Test
    public void keysStepTheCursorFireTheCellActionAndSteerADialog() throws Exception {
        loadMap();
        // script 7 (soft key action [2]) sets variable 50, script 9 variable 52 (opcode 121)
        for (int id = 7; id <= 9; id += 2) engine.scriptPlayer.loadScript(new Out().n(0, id, 121, 1, 43 + id).u("key").n(0).bytes());
        // Starts from tile (0, 0), so the single step below ends at a known tile.
        for (int i = 0; i < 250 && (map.tileX != 0 || map.tileY != 0); ++i) Thread.sleep(20L);
        press(0x40000); // right: one tile
        for (int i = 0; i < 250 && map.tileX != 1; ++i) Thread.sleep(20L);
        assertEquals("1 0", map.tileX + " " + map.tileY);
        // Fire on tile (1, 0) runs script 7, slot 2 of the soft key scripts -1, -1, 7, 8.
        press(0x4000);
        for (int i = 0; i < 250 && !"key".equals(engine.scriptPlayer.getVarValue(50)); ++i) Thread.sleep(20L);
        assertEquals("key", engine.scriptPlayer.getVarValue(50));
        // a dialog of two items, running no script and script 9: down selects the second, fire runs it
        final Dialog dialog = new Dialog(engine, (short) 3, false, false, false, new Out().w(0).u("T").h(-1).n(2).u("a").h(-1).u("b").h(9).in());
        map.setDialog(dialog);
        press(0x10000);
        for (int i = 0; i < 250 && dialog.selectedIndex != 1; ++i) Thread.sleep(20L);
        assertEquals(1, dialog.selectedIndex);
        press(0x4000);
        for (int i = 0; i < 250 && !"key".equals(engine.scriptPlayer.getVarValue(52)); ++i) Thread.sleep(20L);
        assertEquals("key", engine.scriptPlayer.getVarValue(52));
    }

    /** Presses and releases the key bound to these key bits, as the emulator's canvas delivers it. */
    private static void press(int bits) {
        // Bindings are pairs of key code and key bits; the scan stops only on a match, so the bits
        // must be bound.
        int i = 0;
        while (engine.keyInput.bindings[i + 1] != bits) i += 2;
        GameView.instance.keyPressed(engine.keyInput.bindings[i]);
        GameView.instance.keyReleased(engine.keyInput.bindings[i]);
    }
}
