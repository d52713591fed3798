/*
 * Turns a URL into a connection object by its scheme prefix, and rejects every other scheme.
 */
package briradex.aohoc.bridge.platform.j2me;

import java.io.IOException;

import unnamed.HttpClient;
import unnamed.Connection2;
import unnamed.Connector2;
import unnamed.SocketClient;

public class J2meConnector extends Connector2 {
    public final Connection2 openConnection(final String url) throws IOException {
        // The single-argument form always passes false for timeouts.
        return openConnection(url, false);
    }

    public final Connection2 openConnection(final String url, final boolean timeouts) throws IOException {
        if (url.startsWith("http:")) {
            return new HttpClient(url, timeouts);
        }
        if (url.startsWith("socket:")) {
            return new SocketClient(url, timeouts);
        }
        throw new IllegalArgumentException("J2meConnector.open() : midlet URL connection isn't implemented yet");
    }
}
