package unnamed;

/**
 * Stream connection that adds readByte, which takes a byte and returns an int.
 */
public interface SocketLink extends StreamConnection {
    public int readByte(byte b);
}
