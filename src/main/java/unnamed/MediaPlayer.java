package unnamed;

/**
 * Abstract base with a values array and a keys array, each starting with length 2. Subclasses
 * define every record operation.
 */
public abstract class MediaPlayer {
    public Object[] values = new Object[2];
    public int[] keys = new int[2];

    public abstract void removeAt(int index);
    public abstract void putRecord(int index, int flags, byte[] payload, String buffer);
    public abstract void clear();
    public abstract void removeKey(int key);
    public abstract void swap(int a, int b);
    public abstract void compact();
    public abstract void setFlag(int flag);

    public abstract void setMode(int mode);
    public abstract String[] listNames(String filter);
    public abstract String[] listKeys(String filter);
    public abstract boolean isOpen(int flags);
}
