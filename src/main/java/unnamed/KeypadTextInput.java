package unnamed;

public final class KeypadTextInput {
    public static String[] labels = null;
    public static short[][] keyCodes = null;
    public static String[][] keyChars = null;

    private int modeIndex;
    private short[] currentCodes;
    private String[] currentChars;
    private int keySlot;
    private int cycleIndex;
    private long lastKeyTime;
    private int cursorPos;
    private StringBuffer text = new StringBuffer();
    private char pendingChar;
    private int maxLength = 50;

    public KeypadTextInput() {
        selectMode(-1);
        clear();
    }

    public final int getModeIndex() {
        return modeIndex;
    }

    public final String getLabel() {
        if (modeIndex == -1) {
            this.selectFirstMode();
            this.clear();
        }
        return labels[modeIndex];
    }

    public final synchronized void backspace() {
        commitPending(true);
        if (text.length() > 0) {
            cursorPos--;
            text.setLength(text.length() - 1);
        }
    }

    public final int getCycleIndex() {
        return cycleIndex;
    }

    public final synchronized String getPendingText() {
        return ((pendingChar != '\u0000') ? currentChars[keySlot] : "");
    }

    private synchronized void selectMode(int modeIndex) {
        // A pending letter is the old mode's: it is typed before the mode changes.
        commitPending(true);
        if ((this.modeIndex = modeIndex) == -1) {
            currentCodes = null;
            currentChars = null;
            return;
        }
        currentCodes = keyCodes[modeIndex];
        currentChars = keyChars[modeIndex];
    }

    public final synchronized void selectFirstMode() {
        selectMode(0);
    }

    public final synchronized void previousMode() {
        selectMode((modeIndex - 1 + keyChars.length) % keyChars.length);
    }

    public final synchronized void nextMode() {
        selectMode((modeIndex + 1) % keyChars.length);
    }

    public final synchronized void clear() {
        reset("", ((text == null) ? 10 : text.length()));
    }

    private synchronized void reset(String initialText, int capacity) {
        keySlot = -1;
        cycleIndex = -1;
        cursorPos = 0;
        lastKeyTime = 0;
        pendingChar = '\u0000';
        text.setLength(0);
        text.ensureCapacity(capacity);
        text.append(initialText);
    }

    private synchronized void commitPending(boolean force) {
        if (pendingChar != '\u0000') {
            int i = (int) (System.currentTimeMillis() - lastKeyTime);
            if (force || i > DirectionTables.multiTapDelay) {
                if (cursorPos < text.length() - "|".length()) text.insert(cursorPos, pendingChar);
                else text.append(pendingChar);
                cursorPos++;
                pendingChar = '\u0000';
                keySlot = -1;
                cycleIndex = -1;
            }
        }
    }

    public final void commit() {
        commitPending(true);
    }

    public final synchronized String getText() {
        commitPending(false);
        return text.toString() + ((pendingChar == '\u0000') ? "" : ("" + (pendingChar)));
    }

    public final synchronized void setText(String s) {
        commitPending(true);
        text.setLength(0);
        text.append(s);
        cursorPos = s.length();
    }

    public final synchronized void appendText(String s) {
        commitPending(true);
        text.append(s);
        cursorPos += s.length();
    }

    public final synchronized void onKeyPressed(int keyCode) {
        if (cursorPos >= maxLength) return;

        if (currentCodes == null) {
            // Direct character input, no multi-tap cycling.
            pendingChar = '\u0000';
            keySlot = -1;
            cycleIndex = -1;
            String s = currentChars[0];
            char c = (char) keyCode;
            if (s.indexOf(c) != -1) {
                // Character from the allowed set: add immediately.
                text.append(c);
                cursorPos++;
            } else {
                // Otherwise check the allowed character ranges (pairs of bounds).
                s = currentChars[1];
                int len = s.length();
                for (int i = 0; i < len; i += 2) {
                    if (c >= s.charAt(i) && c <= s.charAt(i + 1)) {
                        text.append(c);
                        cursorPos++;
                        break;
                    }
                }
            }
            return;
        }

        long now = System.currentTimeMillis();
        int dt = (int) (now - lastKeyTime);
        if (keySlot != -1 && currentCodes[keySlot] == keyCode && dt <= DirectionTables.multiTapDelay) {
            if (cycleIndex < currentChars[keySlot].length() - 1) cycleIndex++;
            else cycleIndex = 0;
        } else {
            commitPending(true);
            cycleIndex = -1;
            keySlot = GameMode.findCodeIndex((short) keyCode, currentCodes);
            if (keySlot != -1) cycleIndex = Math.min(0, currentChars[keySlot].length() - 1);
        }

        if (keySlot != -1 && cycleIndex != -1)
            pendingChar = currentChars[keySlot].charAt(cycleIndex);

        if (getPendingText().length() == 1) {
            commitPending(true);
        }
        lastKeyTime = now;
    }
}
