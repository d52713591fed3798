package unnamed;

/**
 * Abstract base holding the engine, last tap time, tap count and screen, with subclasses supplying
 * reset and showForm.
 */
public abstract class FontSet {
    public EngineState game = null;
    public long lastTapTime = 0;
    public int tapCount = 0;
    public Screen view = null;

    public abstract void reset();
    public abstract void showForm(String title, String label, String text, String info, String okLabel, int scrollX, String backLabel, int scrollY, int maxSize, int constraints);
}
