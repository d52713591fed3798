package unnamed;

import java.io.IOException;

/**
 * Stream connection that adds getSocketOption, which reads one socket option.
 */
public interface SocketLink extends StreamConnection {
    public int getSocketOption(byte option) throws IOException;
}
