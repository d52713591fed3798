package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import briradex.aohoc.bridge.platform.j2me.AOHOMidlet;

public class DialogTest {
    private static EngineState engine;
    private static ByteArrayOutputStream bytes;

    @BeforeClass
    public static void start() throws Exception {
        // An empty settings string keeps aoho.jad as it is.
        engine = Emu.start("");
        // The server's settings come first (op 123): the message box's label slots, one input mode.
        final DataOutputStream out = script(9);
        // Op 123, an empty varIds array (0, 0), then four label slots with their short count 0, 4.
        out.write(new byte[] {123, 0, 0, 0, 4, 1, 2, 3, 5});
        out.writeUTF("me");
        // clampToScreen false, then a label count of one.
        out.write(new byte[] {0, 0, 1});
        out.writeUTF("abc");
        // An empty key code list (0, 0), so the single mode is direct input, then one character
        // string.
        out.write(new byte[] {0, 0, 0, 1});
        out.writeUTF("abc");
        out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 12}); // no input flags or soft keys, 12 touch bounds
        // Twenty-four zero bytes: the twelve touch bounds as shorts.
        out.write(new byte[24]);
        run();
    }

    /** Starts a script stream: its id, then the opcodes the caller writes. */
    private static DataOutputStream script(int id) throws Exception {
        // Each call replaces the shared buffer, so a script must be defined or run before the next
        // one is started.
        bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        return out;
    }

    /** Op 50 with a dialog of one item, "Go", running script goItem. */
    private static void dialog(DataOutputStream out, int id, int flags, int goItem) throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final DataOutputStream in = new DataOutputStream(body);
        in.writeUTF("Title " + id);
        in.write(new byte[] {-1, -1, 1});
        in.writeUTF("Go");
        in.writeShort(goItem);
        out.writeByte(50);
        out.writeShort(id);
        out.writeByte(flags);
        // The body carries an int length, so a dialog that is not stored can be skipped whole.
        out.writeInt(body.size());
        out.write(body.toByteArray());
    }

    private static void define() {
        // A zero opcode ends the script.
        bytes.write(0);
        engine.scriptPlayer.loadScript(bytes.toByteArray());
    }

    /** Loads the script and runs it on this thread. */
    private static void run() throws Exception {
        define();
        // The script's id is the first short of its own stream.
        engine.scriptPlayer.runScript(GameMode.readShort(bytes.toByteArray(), 0), false);
    }

    @Test
    public void aDialogFromAStreamShowsAndAnswersItsActionsAndATap() throws Exception {
        // Script 7 is defined first so the dialog's item has a script to run.
        script(7).write(new byte[] {51, 6}); // the item's script hides the dialog
        define();
        dialog(script(1), 1, 5, 7); // replace | select
        run();
        final Dialog shown = engine.mapView.getDialog();
        assertSame(engine.cache.findEntry(1), shown);
        assertEquals("Title 1", shown.title);
        assertEquals(2, engine.mapView.getMode());
        // Byte 3 of the serialized dialog holds its state bits; the assertions read 1 as shown and
        // 3 as shown and hidden.
        assertEquals(1, shown.serialize()[3]); // shown
        script(2).write(new byte[] {51, 4}); // runs the selected item's script
        run();
        assertEquals(3, shown.serialize()[3]); // shown, hidden
        script(3).write(new byte[] {51, 5, 51, 8, 51, 7}); // show, disable, enable
        run();
        assertEquals(1, shown.serialize()[3]);
        // In game the loop paints it at the foot of the screen; a tap on the selected item runs it.
        engine.phase = 3;
        final int frame = engine.frameNumber;
        for (int i = 0; i < 100 && engine.frameNumber < frame + 3; ++i) {
            Thread.sleep(20L);
        }
        // Nine pixels above the screen's foot, inside the dialog painted there.
        GameView.instance.pointerPressed(engine.screen.width / 2, engine.screen.height - 9);
        // The tap is handled on another thread, so the state is polled for up to 2 s.
        for (int i = 0; i < 100 && shown.serialize()[3] != 3; ++i) {
            Thread.sleep(20L);
        }
        assertEquals(3, shown.serialize()[3]);
    }

    @Test
    public void op50FlagsReplaceSelectOverlayAndDropTheSavedDialog() throws Exception {
        DataOutputStream out = script(10);
        dialog(out, 20, 5, -1); // a full dialog, stored and shown
        // Flags 7 are 4 | 2 | 1: replace, overlay and select.
        dialog(out, 21, 7, -1); // an overlay: the full one is kept below
        run();
        final Dialog full = engine.cache.findEntry(20);
        assertSame(engine.cache.findEntry(21), engine.mapView.getDialog());
        assertSame(full, engine.mapView.savedDialog);
        out = script(11);
        dialog(out, 20, 4, -1); // replace only: the kept dialog is swapped for the new one
        dialog(out, 20, 0, -1); // neither: the stored one stays, its data is skipped
        out.write(new byte[] {51, 19}); // closing the overlay returns to the kept dialog
        run();
        final Dialog replaced = engine.cache.findEntry(20);
        assertNotSame(full, replaced);
        assertFalse(engine.cache.entries.contains(full));
        assertSame(replaced, engine.mapView.getDialog());
        // Flags 0xd are 8 | 4 | 1: replacesSaved with replace and select.
        dialog(script(12), 22, 0xd, -1); // replacesSaved drops the kept dialog
        run();
        assertSame(engine.cache.findEntry(22), engine.mapView.getDialog());
        assertNull(engine.mapView.savedDialog);
    }

    @Test
    public void theFormReplacesTheGameViewAndOkWithAnEmptyFieldReturnsToIt() throws Exception {
        final DataOutputStream out = script(30);
        // The input var id is written as one byte, so it must fit in a byte.
        out.write(new byte[] {121, 1, (byte) engine.scriptPlayer.inputVarId}); // the input slot holds "old"
        out.writeUTF("old");
        out.write(new byte[] {51, 25});
        out.writeUTF("Name"); // the field's label
        out.writeUTF("OK");
        out.writeShort(3);
        out.writeUTF("Back");
        out.write(new byte[] {0, 4, 0, 20, 0, 0, 0, 0}); // scrollY, size, constraints
        run();
        // The form is shown from another thread; poll for up to 2 s.
        for (int i = 0; i < 100 && AOHOMidlet.display.getCurrent() != GameView.inputForm; ++i) {
            Thread.sleep(20L);
        }
        assertSame(GameView.inputForm, AOHOMidlet.display.getCurrent());
        assertEquals(3, engine.renderThread.scrollX);
        // Calls the handler directly, as the form's OK command would.
        GameView.instance.commandAction(GameView.okCommand, GameView.inputForm);
        for (int i = 0; i < 100 && AOHOMidlet.display.getCurrent() != GameView.instance; ++i) {
            Thread.sleep(20L);
        }
        assertSame(GameView.instance, AOHOMidlet.display.getCurrent());
        assertNull(GameView.inputForm);
        assertEquals(0, engine.renderThread.scrollX);
        assertEquals("", engine.scriptPlayer.getVarValue(engine.scriptPlayer.inputVarId));
    }
}
