/*
 * Checks small engine pieces one at a time: CSV splitting, the string table's offset reuse,
 * packed-pixel reads, clipped drawing, redrawing a wrapped buffer and list layout. The drawing
 * tests share screenOn, which aims a fresh Screen at an 8x8 bitmap, and pixels(), which reads that
 * bitmap back as RGB values for comparison.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PiecesTest {
    /**
     * Indexed by the letters of ".byg" in the expected pictures: white, blue, yellow, green.
     */
    private static final int[] COLOURS = {0xFFFFFF, 0x0000FF, 0xFFFF00, 0x00FF00};
    private static EngineState engine;

    @BeforeClass
    public static void start() throws Exception {
        engine = Emu.start("");
    }

    /** A screen drawing onto a fresh white 8x8 bitmap, its clip the whole bitmap. */
    private static Screen screenOn(Image2 target) {
        final Screen screen = new Screen();
        screen.nextSurface = target.getCanvas();
        screen.pendingWidth = screen.pendingHeight = 8;
        // commit makes the pending surface and size current; the test then uses currentSurface
        // after it.
        screen.commit();
        screen.clip.resetFull();
        return screen;
    }

    private static int[] pixels(Image2 image) {
        final int[] pixels = new int[64];
        image.getPixels(pixels, 8, 8, 8);
        for (int i = 0; i < 64; ++i) {
            // Alpha is masked off so that pixels compare equal to the plain RGB values in COLOURS.
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    @Test
    public void csvFieldsAreTrimmedAndEmptyEdgesKept() {
        assertArrayEquals(new String[] {"a", "b", ""}, CsvSplitter.splitCsv(" a ,b ,"));
        assertArrayEquals(new String[] {"", "", "x"}, CsvSplitter.splitCsv(",,x"));
        // Empty input still yields one empty field, not an empty array.
        assertArrayEquals(new String[] {""}, CsvSplitter.splitCsv(""));
    }

    @Test
    public void stringTableReusesTextAlreadyStored() {
        final StringTable table = new StringTable();
        table.addEntry("hello world", 0, 0, 0, 0, 0);
        table.addEntry("world", 0, 0, 0, 0, 0);
        table.addEntry("worlds", 0, 0, 0, 0, 0);
        table.addEntry(null, 0, 0, 0, 0, 0);
        // "world" is found inside "hello world" at offset 6, so it adds no text. "worlds" is not a
        // substring, so it is appended at 11, the end of "hello world". The null entry gets -1 and
        // reads back as "".
        assertArrayEquals(new short[] {0, 6, 11, -1}, GameMode.resize(table.startOffsets, 4));
        assertArrayEquals(new String[] {"world", "worlds", ""},
                new String[] {table.getString(1), table.getString(2), table.getString(3)});
        table.addEntry(new String(new char[40000]), 0, 0, 0, 0, 0);
        // The 40000-char entry pushes the next append past the range of a short, which is the case
        // this checks.
        table.addEntry("far", 0, 0, 0, 0, 0); // stored past 32767
        assertEquals("far", table.getString(5));
    }

    @Test
    public void packedPixelsAreReadLowBitsFirstAt2And4And8Bits() {
        final byte[] path = {0, 0, 0, 0, 0, 0, 0, 0, 2, (byte) 0xE4, 0x0D, (byte) 200};
        final int[] read = new int[6];
        for (int bits = 2, i = 0; bits <= 8; bits *= 2) {
            path[8] = (byte) bits;
            // Byte 8 holds the bit depth and the pixel data starts at byte 9. At 2 bits, 0xE4
            // splits from its low bits as 0, 1, 2, 3, so pixel 3 is 3; 0x0D gives 1 then 3 for
            // pixels 4 and 5. At 4 bits, pixel 1 is 0xE4's high nibble (0xE) and pixel 2 is 0x0D's
            // low nibble (0xD). At 8 bits the bytes are read whole.
            read[i++] = BitmapHeaderReader.getPixel(path, bits == 2 ? 3 : 1);
            read[i++] = BitmapHeaderReader.getPixel(path, bits == 2 ? 5 : 2);
        }
        assertArrayEquals(new int[] {3, 3, 0xE, 0xD, 0x0D, 200}, read);
    }

    @Test
    public void drawingStaysInTheClipIntersectionAndTheFrameFillsTheClipAroundItsRectangle() {
        final Image2 target = AppContext.imageFactory.createBitmap(8, 8);
        final Screen screen = screenOn(target);
        final Image2 atlas = AppContext.imageFactory.createBitmap(8, 8);
        final Canvas2 glyphs = atlas.getCanvas();
        glyphs.setColor(0x0000FF);
        glyphs.fillRect(0, 0, 8, 8);
        screen.clip.setRect(2, 2, 4, 4);
        screen.setColor(0xFFFF00);
        // The frame fills the clip (x and y 2..5) in yellow except its own 2x2 rectangle at (3,
        // 3), which stays white in row 4.
        screen.drawFrame(3, 3, 2, 2);
        screen.currentSurface.setColor(0x00FF00); // the clip is whole again after the frame
        screen.currentSurface.fillRect(0, 3, 8, 1);
        final boolean extended = Settings.extended;
        Settings.extended = false; // the whole atlas is drawn, so only the clip bounds the glyph
        // Each 2x2 blue glyph lands partly outside the clip; only (2, 2) and (5, 5) survive, as
        // the picture shows.
        screen.blitter.drawGlyph(atlas, 2, 2, 2, 2, 1, 1, 0);
        screen.blitter.drawGlyph(atlas, 4, 4, 2, 2, 5, 5, 0);
        Settings.extended = extended;
        final String picture = "................" + "..byyy....gggg.." + "..y..y....yyyb.." + "................";
        final int[] pixels = pixels(target);
        for (int i = 0; i < 64; ++i) {
            assertEquals(i % 8 + "," + i / 8, COLOURS[".byg".indexOf(picture.charAt(i))], pixels[i]);
        }
        ClipSettings.clampToScreen = true;
        // With clamping on, the rectangle is cut to the 8x8 screen: x -3..16 becomes 0..7 and rows
        // 7..10 become row 7.
        screen.clip.setRect(-3, 7, 20, 4);
        ClipSettings.clampToScreen = false;
        final ClipRect clip = screen.clip;
        assertEquals("0,7,8,1", clip.x + "," + clip.y + "," + clip.width + "," + clip.height);
    }

    @Test
    public void theWrappedBufferIsDrawnBackInItsFourQuadrants() {
        final Image2 target = AppContext.imageFactory.createBitmap(8, 8);
        final Screen screen = screenOn(target);
        final DrawBuffer buffer = screen.drawBuffer;
        buffer.initBuffer(8, 8);
        for (int i = 0; i < 64; ++i) {
            // Each channel stays below 256 up to i = 63, so dividing a pixel by 0x020301 recovers
            // its buffer index.
            buffer.surface.setColor(i * 0x020301);
            buffer.surface.fillRect(i % 8, i / 8, 1, 1);
        }
        buffer.scrollX = GameMode.wrap(-5, 8);
        buffer.scrollY = GameMode.wrap(13, 8);
        buffer.wrapped = true;
        buffer.drawWrapped(0, 0);
        final int[] pixels = pixels(target);
        for (int i = 0; i < 64; ++i) {
            // With the scroll at 3 and 5, target (0, 0) shows buffer pixel (3, 5), index 43; every
            // pixel follows that quadrant rotation.
            assertEquals((i % 8 + 3) % 8 + (i / 8 + 5) % 8 * 8, pixels[i] / 0x020301);
        }
    }

    @Test
    public void listLinesNarrowWhenFullAndSelectionStopsAtTheLastVisible() {
        final Screen screen = engine.screen;
        final NamedRegistry font = screen.nextSurface.getInfo();
        final ItemList list = new ItemList();
        list.screen = screen;
        final TextLine first = new TextLine(screen, "Alpha", "one");
        // Room for exactly two lines, so the third addition marks the list full.
        list.visibleHeight = first.itemHeight * 2 + 3;
        list.addItem(first);
        list.addItem(new TextLine(screen, "Beta", "two"));
        assertEquals(screen.pendingWidth - 5 - font.stringWidth("one"), first.position);
        list.addItem(new TextLine(screen, "Gamma", "three"));
        assertTrue(list.full);
        // A full list takes 6 more pixels off the width, so every line's right-hand text moves
        // left by 6.
        assertEquals(screen.pendingWidth - 6 - 5 - font.stringWidth("one"), first.position);
        list.selectNext();
        list.selectNext();
        assertFalse(first.selected);
        assertEquals(1, list.selectionFor(0x4000));
        assertEquals(-1, list.selectionFor(0x8000));
    }
}
