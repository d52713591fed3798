package unnamed;

/**
 * Abstract base holding a listener, start time, retry count and screen, with subclasses supplying
 * update and connect.
 */
public abstract class FontSet {
    public EngineState listener = null;
    public long startTime = 0;
    public int retryCount = 0;
    public Screen status = null;

    public abstract void update();
    public abstract void connect(String host, String port, String userInfo, String login, String password, int flags, String query, int retries, int backoff, int timeout);
}
