package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Keys and taps as the emulator's canvas delivers them. The last test (by name) leaves the
 * application, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InputTest {
    private static EngineState engine;
    private static GameView view;

    @BeforeClass
    public static void start() throws Exception {
        engine = Emu.start("");
        view = GameView.instance;
    }

    @Test
    public void keyMapBindsTheCanvasKeysToTheKeyBits() {
        // Up 0x8000, down 0x10000, left 0x20000, right 0x40000 and fire 0x4000; the soft keys are
        // 0x1000 and 0x2000.
        final int[] bits = {0x8000, 0x10000, 0x20000, 0x40000, 0x4000};
        final int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
        for (int i = 0; i < bits.length; ++i) {
            assertEquals(actions[i], view.getGameAction(codeOf(bits[i])));
        }
        assertEquals("SOFT1", view.getKeyName(codeOf(0x1000)));
        assertEquals("SOFT2", view.getKeyName(codeOf(0x2000)));
    }

    /**
     * Op 123's settings give a multi-tap mode (keys '2' "abc" and '3' "d") and a direct mode
     * (allowed "." and the ranges A-Z, 0-9); op 21 opens the message box on the map.
     */
    @Test
    public void multiTapKeysTypeAChatLine() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // The stream is read straight from varIds, without the opcode byte a script carries.
        out.writeShort(0);
        out.writeShort(4);
        out.write(new byte[] {0, 1, 2, 3});
        out.writeUTF("me");
        out.writeBoolean(false);
        out.writeShort(2);
        out.writeUTF("abc");
        out.writeUTF("ABC");
        // Mode 0's key codes, each key's characters following in the same order.
        out.writeShort(2);
        out.writeShort('2');
        out.writeShort('3');
        out.writeShort(2);
        out.writeUTF("abc");
        out.writeUTF("d");
        // Mode 1 has no key codes, so it is direct input.
        out.writeShort(0);
        out.writeShort(2);
        out.writeUTF(".");
        // Bound pairs: A to Z and 0 to 9.
        out.writeUTF("AZ09");
        out.write(new byte[8]); // no input flags, soft keys or touch bounds
        engine.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        engine.phase = 3;
        engine.mapView.showMessageBox();
        type('2', "a");
        type('2', "b");
        // The 50 ms margin puts the next press safely past the multi-tap timeout.
        Thread.sleep(DirectionTables.multiTapDelay + 50L);
        // past the timeout the same key starts a new character
        type('2', "ba");
        // a one-character key commits at once
        type('3', "bad");
        // up is backspace, right the next input mode (a letter still pending is typed first)
        type(codeOf(0x8000), "ba");
        type('2', "baa");
        type(codeOf(0x40000), "baa");
        // The mode switch is applied off this thread; poll until mode 1 is active.
        for (int i = 0; i < 100 && engine.mapView.messageBox.getModeIndex() != 1; ++i) {
            Thread.sleep(10L);
        }
        type('Z', "baaZ");
        // '7' is accepted through the 0 to 9 range, 'Z' through A to Z.
        type('7', "baaZ7");
        // op 51 27 sends the line as chat: length, kind 30, the text
        bytes.reset();
        // Session output is redirected into bytes so the sent line can be checked.
        Emu.sessionField("out").set(engine.session, out);
        // Script id 1, op 51 27, then the terminating zero.
        engine.scriptPlayer.loadScript(new byte[] {0, 1, 51, 27, 0});
        engine.scriptPlayer.runScript(1, false);
        // The length 5 counts the five text characters, not the kind byte.
        assertEquals(Arrays.toString(new byte[] {0, 0, 0, 5, 30, 'b', 'a', 'a', 'Z', '7'}), Arrays.toString(bytes.toByteArray()));
    }

    @Test
    public void pressAndReleaseLeaveNoKeyBitAndCountFromTheServerListOn() {
        final int up = codeOf(0x8000);
        // Before phase 2 a press sets no key bit, nor does it while paused.
        engine.phase = 1;
        view.keyPressed(up);
        assertEquals(0, engine.getFlags() & KeyInput.KEYS);
        engine.phase = 2;
        engine.pause();
        view.keyPressed(up);
        assertEquals(0, engine.getFlags() & KeyInput.KEYS);
        engine.resume();
        view.keyPressed(up);
        assertEquals(0x8000, engine.getFlags() & KeyInput.KEYS);
        view.keyReleased(up);
        assertEquals(0, engine.getFlags() & KeyInput.KEYS);
    }

    /**
     * In game a tap goes to the map view (here its first soft key button). Every tap starts a
     * 666 ms window; the second repeat inside it in the strip 60 wide and 20 tall at the top
     * centre switches to state 6, which leaves the application.
     */
    @Test
    public void tapsReachTheMapAndTwoQuickRepeatsInTheTopStripLeave() throws Exception {
        engine.phase = 3;
        engine.mapView.setMode(1);
        // Soft key 1 is 40 by 20 at (0, 150), so the tap at (10, 160) lands inside it.
        engine.touchBounds = new short[] {0, 150, 40, 20, 130, 150, 40, 20, 0, 0, 0, 0};
        view.pointerPressed(10, 160);
        assertEquals(0x1000, engine.getFlags() & KeyInput.KEYS);
        // x lies on the strip's right edge, 30 pixels right of centre; x + 1 is one pixel further
        // out.
        final int x = engine.screen.width / 2 + 30;
        // 700 ms outlasts the 666 ms window, so the soft key tap does not count as a repeat.
        Thread.sleep(700L);
        view.pointerPressed(x, 20);
        view.pointerPressed(x + 1, 20);
        view.pointerPressed(x, 20);
        // Three taps, one of them beside the strip, are not yet enough to leave.
        assertEquals(3, engine.phase);
        view.pointerPressed(x, 20);
        assertEquals(6, engine.phase);
        assertFalse(engine.running);
        assertFalse(AppContext.instance.getRenderThread().isStarted());
    }

    private static int codeOf(int bits) {
        int i = 0;
        // bindings holds (key code, bits) pairs; bits with no binding run off the end of the
        // array.
        while (engine.keyInput.bindings[i + 1] != bits) {
            i += 2;
        }
        return engine.keyInput.bindings[i];
    }

    private static void type(int keyCode, String expected) throws InterruptedException {
        view.keyPressed(keyCode);
        view.keyReleased(keyCode);
        final KeypadTextInput box = engine.mapView.messageBox;
        // Keys are handled off this thread; poll for up to 1 s.
        for (int i = 0; i < 100 && !box.getText().equals(expected); ++i) {
            Thread.sleep(10L);
        }
        assertEquals(expected, box.getText());
    }
}
