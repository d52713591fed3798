/*
 * Opens a MIDP SocketConnection for reading and writing and forwards option, stream and close
 * calls to it, so callers see only the SocketLink type.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient implements SocketLink {
    private SocketConnection socket;

    public SocketClient(String uri, boolean timeouts) throws IOException {
        // The flag asks for timeout exceptions.
        this.socket = (SocketConnection)Connector.open(uri, Connector.READ_WRITE, timeouts);
    }

    /**
     * option is one of the SocketConnection constants such as DELAY or LINGER, and other values
     * raise IllegalArgumentException.
     */
    public final int getSocketOption(byte option) throws IOException {
        return this.socket.getSocketOption(option);
    }

    public final DataInputStream openDataInput() throws IOException {
        return this.socket.openDataInputStream();
    }

    public final InputStream openInput() throws IOException {
        return this.socket.openInputStream();
    }

    public final OutputStream openOutput() throws IOException {
        return this.socket.openOutputStream();
    }

    /**
     * Streams already opened stay usable after close and hold the connection until they are closed
     * themselves.
     */
    public final void close() throws IOException {
        this.socket.close();
    }

}
