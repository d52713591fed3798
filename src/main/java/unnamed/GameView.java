/*
 * Full-screen LCDUI game canvas that forwards lifecycle, touch, key and command events to the
 * current session taken from EngineState. Key presses and releases are matched against the
 * session's binding table and lookupKeys, and they set or clear controller flags. They do so only
 * while no input block is active and the game has started and is not paused. Taps are first
 * checked for a repeated tap in a strip at the top centre, then routed either to the map view or
 * to the server list. initKeyMap fills an Event key map by probing key codes through getGameAction
 * and getKeyName, with fixed fallbacks.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import briradex.aohoc.bridge.platform.j2me.AOHOMidlet;

public final class GameView extends GameCanvas implements CommandListener {
    /**
     * Shared static UI objects. The constructor makes instance the newest canvas and sets both
     * commands to null, so commandAction matches nothing until they are assigned again.
     */
    public static Form inputForm;
    public static TextField inputField;
    public static TextBox textBox;
    public static StringItem infoItem;
    public static Command okCommand;
    public static Command backCommand;
    public static GameView instance;

    public GameView() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them for getKeyStates polling.
        super(false);
        okCommand = null;
        backCommand = null;
        instance = this;
        // setFullScreenMode is a MIDP 2 Canvas call, so it is guarded by the midlet's support
        // flag.
        if (AOHOMidlet.midp2Supported) {
            setFullScreenMode(true);
        }
    }

    /**
     * Widens GameCanvas's protected off-screen Graphics to public; drawing on it appears only
     * after a flushGraphics call.
     */
    public final Graphics getGraphics() {
        return super.getGraphics();
    }

    protected final void showNotify() {
        // Exceptions from the session, including a missing EngineState instance or session, are
        // dropped so the platform callback returns normally.
        try {
            EngineState.instance.getSession().onShow();
            return;
        } catch (Exception e) {
            return;
        }
    }

    protected final void hideNotify() {
        // Mirrors showNotify: the session is told the canvas was hidden, and exceptions are
        // discarded.
        try {
            EngineState.instance.getSession().onHide();
            return;
        } catch (Exception e) {
            return;
        }
    }

    protected final void pointerPressed(int x, int y) {
        final FontSet touchState = EngineState.instance.getSession().getTouchState();
        // As for keys, touches before the game has started are dropped.
        if (touchState.game == null || !touchState.game.started) {
            return;
        }
        boolean doubleTap;
        final long currentTimeMillis = System.currentTimeMillis();
        // a repeated tap within 666 ms in the strip at the top centre of the screen
        doubleTap = currentTimeMillis - touchState.lastTapTime < 666L;
        // Example: with a view width of 240 the strip is x 90..150 and y 0..20, so a tap at (120,
        // 10) made 500 ms after the previous tap qualifies.
        doubleTap = doubleTap && x >= touchState.view.width / 2 - 30 && x <= touchState.view.width / 2 + 30 && y <= 20;

        if (doubleTap) {
            // The gap is measured from the previous tap wherever that tap landed. A first tap only
            // sets lastTapTime, a second quick in-strip tap makes the count 1, and a third makes
            // it 2, so three quick taps trigger the switch.
            ++touchState.tapCount;
            // A second qualifying tap resets the counter and switches to state 6, and the touch is
            // not passed on to the map view or the server list.
            if (touchState.tapCount == 2) {
                touchState.tapCount = 0;
                touchState.game.setPhase(6);
                return;
            }
        } else {
            touchState.tapCount = 0;
        }

        // Set after the check so that the next tap measures its gap from this one. It is not
        // reached when the switch to state 6 returns early.
        touchState.lastTapTime = currentTimeMillis;

        // In state 3 (in game) touches go only to the map view and its dialog, and the server list
        // is not hit-tested.
        if (touchState.game.phase == 3) {
            if (touchState.game.mapView != null) {
                touchState.game.mapView.handleTouch(x, y);
            }

        } else {
            // hitTest gives -1 when nothing is hit. Any other value is passed to select, and flag
            // 16384 is then set on the game.
            int line = touchState.game.session.hitTest(x, y);
            if (line != -1) {
                touchState.game.session.serverList.select(line);
                touchState.game.setFlags(16384);
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void keyPressed(int keyCode) {
        final FontSet touchState = EngineState.instance.getSession().getTouchState();
        // Keys are ignored while InputState.blockLevel is non-zero, or before a game exists and
        // has started.
        if (InputState.blockLevel == 0 && touchState.game != null && touchState.game.started) {
            // Any Throwable from the input chain is caught and dropped, so a failure leaves the
            // key ignored instead of reaching the platform.
            try {
                if (!touchState.game.paused) {
                    KeyInput keys = touchState.game.keyInput;
                    // Presses are applied only once the controller phase is at least 2.
                    // keyReleased has no phase check.
                    if (keys.controller.phase >= 2) {
                        keys.lastKeyCode = keyCode;
                        // Both controller timestamps get the same time on every accepted press.
                        long currentTimeMillis = System.currentTimeMillis();
                        keys.controller.lastInputTime = currentTimeMillis;
                        keys.controller.idleSince = currentTimeMillis;
                        // bindings are stored as (key code, key bits) pairs
                        for (int i = 0; i < keys.bindingCount; i += 2) {
                            // Every matching pair is applied, so a code bound more than once
                            // presses each bound set. The lookupKeys result is then applied as
                            // well.
                            if (keyCode == keys.bindings[i]) {
                                keys.pressKeys(keyCode, keys.bindings[i + 1]);
                            }
                        }
                        int mapped = keys.lookupKeys(keyCode);
                        // A result of 0 means lookupKeys has no mapping for this code.
                        if (mapped != 0) {
                            keys.pressKeys(keyCode, mapped);
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }

    }

    protected final void keyReleased(int keyCode) {
        final FontSet touchState = EngineState.instance.getSession().getTouchState();
        if (InputState.blockLevel == 0 && touchState.game != null && touchState.game.started) {
            try {
                if (!touchState.game.paused) {
                    KeyInput keys = touchState.game.keyInput;
                    // A release updates the same timestamps as a press, but it does not record
                    // lastKeyCode and has no phase check.
                    long currentTimeMillis = System.currentTimeMillis();
                    keys.controller.lastInputTime = currentTimeMillis;
                    keys.controller.idleSince = currentTimeMillis;
                    for (int i = 0; i < keys.bindingCount; i += 2) {
                        if (keyCode == keys.bindings[i]) {
                            // Each binding for this code passes the complement of its key bits;
                            // for example, bits 4 become ~4 = -5.
                            keys.controller.clearFlags(~keys.bindings[i + 1]);
                        }
                    }
                    int mapped = keys.lookupKeys(keyCode);
                    if (mapped != 0) {
                        keys.controller.clearFlags(~mapped);
                    }
                }
            } catch (Throwable e) {
            }
        }

    }

    protected final void keyRepeated(int keyCode) {
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands are compared by reference and map to session command codes 0 (OK) and 1 (back).
        // Any other command is ignored.
        if (command == okCommand) {
            EngineState.instance.getSession().handleCommand(0);

        } else {
            if (command == backCommand) {
                EngineState.instance.getSession().handleCommand(1);
            }

        }
    }

    /**
     * Records the key code for the first key found for each direction and fire, and for soft and
     * OK keys by name; slots already set are kept. Returns true for a direction or fire key, even
     * when its slot is already set, and for a soft key it records; false otherwise.
     */
    private boolean handleKey(int keyCode, Event keyMap) {
        // digits, '#' and '*' are never mapped
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
            return false;
        }

        // getGameAction throws IllegalArgumentException for codes the device does not know, so
        // probing arbitrary codes ends in the outer catch and returns false.
        try {
            // Cases 1, 2, 5, 6 and 8 are the Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE.
            switch (this.getGameAction(keyCode)) {
                case 1:
                    if (keyMap.upKey == 0) {
                        keyMap.upKey = keyCode;
                    }

                    return true;
                case 2:
                    if (keyMap.leftKey == 0) {
                        keyMap.leftKey = keyCode;
                    }

                    return true;
                case 5:
                    if (keyMap.rightKey == 0) {
                        keyMap.rightKey = keyCode;
                    }

                    return true;
                case 6:
                    if (keyMap.downKey == 0) {
                        keyMap.downKey = keyCode;
                    }

                    return true;
                case 8:
                    if (keyMap.fireKey == 0) {
                        keyMap.fireKey = keyCode;
                    }

                    return true;
                default:
                    try {
                        String keyName;
                        // Once both soft keys and OK are set, or the key has no name, there is
                        // nothing left to learn from names.
                        if (keyMap.leftSoftKey != 0 && keyMap.rightSoftKey != 0 && keyMap.okKey != 0 || (keyName = this.getKeyName(keyCode)) == null) {
                            return false;
                        }

                        // Lower-casing makes the matching case-insensitive, so "Soft 1" and
                        // "SOFT1" both contain soft and 1.
                        keyName = keyName.toLowerCase();
                        // The right soft key is checked only after the left slot is filled, so a
                        // right soft key met earlier is skipped. A soft name with neither marker
                        // falls through to the OK check.
                        if ((keyMap.leftSoftKey == 0 || keyMap.rightSoftKey == 0) && keyName.indexOf("soft") >= 0) {
                            if (keyMap.leftSoftKey == 0) {
                                if (keyName.indexOf("1") >= 0 || keyName.indexOf("left") >= 0) {
                                    keyMap.leftSoftKey = keyCode;
                                    return true;
                                }
                            } else if (keyMap.rightSoftKey == 0 && (keyName.indexOf("2") >= 0 || keyName.indexOf("right") >= 0)) {
                                keyMap.rightSoftKey = keyCode;
                                return true;
                            }
                        }

                        if (keyMap.okKey == 0 && keyName.indexOf("ok") >= 0) {
                            // The OK key is recorded, but false is still returned, so it does not
                            // add to initKeyMap's count.
                            keyMap.okKey = keyCode;
                        }

                        return false;
                    } catch (Throwable e) {
                        return false;
                    }
            }
        } catch (Throwable e) {
            return false;
        }
    }

    public final void initKeyMap(Event keyMap) {
        // Concatenating with "" turns a missing property into the text "null" instead of a null
        // reference, so trim and toLowerCase are safe to call.
        String platform = "" + System.getProperty("microedition.platform");
        platform = platform.trim().toLowerCase();

        try {
            int count = 0;

            try {
                // The class loads only where the device provides it, and there fixed codes are set
                // first. Elsewhere the throw is ignored and the slots stay as they were passed in.
                Class.forName("com.siemens.mp.lcdui.Image");
                keyMap.upKey = -59;
                keyMap.downKey = -60;
                keyMap.leftKey = -61;
                keyMap.rightKey = -62;
                keyMap.fireKey = -26;
                keyMap.leftSoftKey = -1;
                keyMap.rightSoftKey = -4;
            } catch (Throwable e) {
            }

            // Probing is skipped only when all seven slots are already non-zero.
            if (keyMap.upKey == 0 || keyMap.downKey == 0 || keyMap.leftKey == 0 || keyMap.rightKey == 0 || keyMap.fireKey == 0 || keyMap.leftSoftKey == 0 || keyMap.rightSoftKey == 0) {
                // Each magnitude is tried as a positive and as a negative code. Codes 1 to 255 are
                // always tried, and beyond that probing goes on until seven successful handleKey
                // calls or 65534. A slot that is already set still counts, so count can reach 7
                // with slots still empty.
                for(int key = 1; key < 65535 && (count < 7 || key <= 255); ++key) {
                    if (this.handleKey(key, keyMap)) {
                        ++count;
                    }

                    if (this.handleKey(-key, keyMap)) {
                        ++count;
                    }
                }

                // If probing left every preset code in place except the right soft key, -4 is
                // restored when its key name mentions soft and 4. A null name throws and is
                // ignored.
                if (keyMap.upKey == -59 && keyMap.downKey == -60 && keyMap.leftKey == -61 && keyMap.rightKey == -62 && keyMap.fireKey == -26 && keyMap.leftSoftKey == -1 && keyMap.rightSoftKey != -4) {
                    try {
                        String name = this.getKeyName(-4);
                        if (name.indexOf("soft") >= 0 && name.indexOf("4") >= 0) {
                            keyMap.rightSoftKey = -4;
                        }
                    } catch (Throwable e) {
                    }
                }

                if (keyMap.leftSoftKey == 0) {
                    try {
                        // If code -51 reports FIRE, -51 is taken as the left soft key and -52 as
                        // the right one when it is still empty.
                        if (this.getGameAction(-51) == 8) {
                            keyMap.leftSoftKey = -51;
                            if (keyMap.rightSoftKey == 0) {
                                keyMap.rightSoftKey = -52;
                            }
                        }
                    } catch (Throwable e) {
                    }
                }

                // If there is still no left soft key and the platform property contains either
                // vendor name, all seven slots are overwritten with fixed codes, replacing any
                // probed directions.
                if (keyMap.leftSoftKey == 0 && (platform.indexOf("nokia") >= 0 || platform.indexOf("sony") >= 0)) {
                    keyMap.upKey = -1;
                    keyMap.downKey = -2;
                    keyMap.leftKey = -3;
                    keyMap.rightKey = -4;
                    keyMap.fireKey = -5;
                    keyMap.leftSoftKey = -6;
                    keyMap.rightSoftKey = -7;
                }
            }
        } catch (Throwable e) {
        }

        // This runs even after a throw skipped the steps above, so both soft key slots end
        // non-zero, with -6 and -7 as defaults.
        if (keyMap.leftSoftKey == 0) {
            keyMap.leftSoftKey = -6;
        }

        if (keyMap.rightSoftKey == 0) {
            keyMap.rightSoftKey = -7;
        }

    }
}
