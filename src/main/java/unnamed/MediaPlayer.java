package unnamed;

/**
 * Abstract base with a players array and a player id array, each starting with length 2.
 * Subclasses define every player operation.
 */
public abstract class MediaPlayer {
    public Object[] players = new Object[2];
    public int[] playerIds = new int[2];

    public abstract void init(int count);
    public abstract void load(int slot, int id, byte[] data, String contentType);
    public abstract void closeAll();
    public abstract void closePlayer(int slot);
    public abstract void play(int slot, int loopCount);
    public abstract void stopAll();
    public abstract void stopPlayer(int slot);

    public abstract void pause(int slot);
    public abstract String[] getSupportedContentTypes(String protocol);
    public abstract String[] getSupportedProtocols(String contentType);
    public abstract boolean prefetchPlayer(int slot);
}
