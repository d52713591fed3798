package unnamed;

/**
 * Stream connection that adds request and send, and redeclares close.
 */
public interface HttpLink extends StreamConnection {
    public void request(String method, String value);
    public void send(String headers);
    public void close();
}
