package briradex.aohoc.bridge.platform.j2me;

import java.io.IOException;

import unnamed.HttpClient;
import unnamed.Connection2;
import unnamed.Connector2;
import unnamed.SocketClient;

public class J2meConnector extends Connector2 {
    /**
     * Opens the connection with the flag set to false.
     */
    public final Connection2 openConnection(final String s) throws IOException {
        return openConnection(s, false);
    }

    /**
     * Only "http:" and "socket:" prefixes are handled; any other scheme throws, and a null string
     * fails on startsWith.
     */
    public final Connection2 openConnection(final String s, final boolean b) throws IOException {
        if (s.startsWith("http:")) {
            return new HttpClient(s, b);
        }
        if (s.startsWith("socket:")) {
            return new SocketClient(s, b);
        }
        throw new IllegalArgumentException("J2meConnector.open() : midlet URL connection isn't implemented yet");
    }
}
