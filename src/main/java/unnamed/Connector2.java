package unnamed;

/**
 * Opens connections by URL. The second variant takes an extra boolean.
 */
public abstract class Connector2 {
    public abstract Connection2 openConnection(String url);
    public abstract Connection2 openConnectionWithMode(String url, boolean flags);
}
