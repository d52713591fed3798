package unnamed;

/**
 * Key map filled by GameView.initKeyMap; 0 marks a key not found.
 */
public final class Event {
    /**
     * Filled by the loop in AppContext.start before KeyInput is built.
     */
    public int upKey;
    public int downKey;
    public int leftKey;
    public int rightKey;
    public int fireKey;
    public int leftSoftKey;
    public int rightSoftKey;
    public int okKey;
}
