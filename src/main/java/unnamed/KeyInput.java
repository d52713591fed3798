package unnamed;

/**
 * Key bindings as (key code, key bits) pairs. A press sets its bits in the controller's flags,
 * where scripts wait for them, and remembers them for EngineState.pollKeys; a release clears
 * them. Bits: 0x1000 left soft, 0x2000 right soft, 0x4000 fire, 0x8000 up (backspace in the
 * message box), 0x10000 down, 0x20000 left, 0x40000 right.
 */
public final class KeyInput {
    /**
     * The union of the seven key bits, 0x1000 through 0x40000.
     */
    public static final int KEYS = 0x7F000;
    public EngineState controller;
    public int lastKeyCode;
    public int bindingCount;
    public int[] bindings;
    /**
     * Bits pressed since the last poll.
     */
    public int pressed;

    /**
     * Binds the keys GameView.initKeyMap found; OK counts as fire.
     */
    public KeyInput(EngineState controller, Event keys) {
        this.controller = controller;
        // Even entries hold key codes and odd entries hold their bits, so bindingCount counts
        // ints: 16 for these 8 keys.
        this.bindings = new int[] {keys.upKey, 0x8000, keys.downKey, 0x10000, keys.leftKey, 0x20000,
                keys.rightKey, 0x40000, keys.fireKey, 0x4000, keys.okKey, 0x4000, keys.leftSoftKey, 0x1000,
                keys.rightSoftKey, 0x2000};
        this.bindingCount = this.bindings.length;
    }

    public final void pressKeys(int keyCode, int bits) {
        // OR-ing keeps every press made between two polls, not only the last one.
        this.pressed |= bits;
        this.controller.setFlags(bits);
    }

    /**
     * Bits of the key's game action, so keys the map missed still steer; the clear key (-8) is
     * backspace. Like the map, digits, '#' and '*' steer nothing: they type in the message box.
     */
    public final int lookupKeys(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
            return 0;
        }
        if (keyCode == -8) {
            return 0x8000;
        }
        // The MIDP Canvas game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8.
        switch (this.controller.renderThread.getGameAction(keyCode)) {
        case 1:
            return 0x8000;
        case 6:
            return 0x10000;
        case 2:
            return 0x20000;
        case 5:
            return 0x40000;
        case 8:
            return 0x4000;
        default:
            return 0;
        }
    }
}
