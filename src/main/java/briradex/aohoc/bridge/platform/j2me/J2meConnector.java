package briradex.aohoc.bridge.platform.j2me;

import unnamed.HttpClient;
import unnamed.NetConnection;
import unnamed.NetConnector;
import unnamed.SocketClient;

public class J2meConnector extends NetConnector {
    /**
     * Opens the connection with the flag set to false.
     */
    public final NetConnection openConnection(final String s) {
        return openConnection(s, false);
    }

    /**
     * Only "http:" and "socket:" prefixes are handled; any other scheme throws, and a null string
     * fails on startsWith.
     */
    public final NetConnection openConnection(final String s, final boolean b) {
        if (s.startsWith("http:")) {
            return new HttpClient(s, b);
        }
        if (s.startsWith("socket:")) {
            return new SocketClient(s, b);
        }
        throw new IllegalArgumentException("J2meConnector.open() : midlet URL connection isn't implemented yet");
    }
}
