/*
 * Implements HttpLink on a MIDP HttpConnection opened for reading and writing, passing the method,
 * headers, streams and close straight through. The method and headers have to be set while the
 * connection is still in its setup state, before any response stream is opened.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient implements HttpLink {
    private HttpConnection connection;

    public HttpClient(String uri, boolean timeouts) throws IOException {
        // The flag asks for timeout exceptions.
        this.connection = (HttpConnection)Connector.open(uri, Connector.READ_WRITE, timeouts);
    }

    /**
     * HttpConnection accepts GET, POST and HEAD and throws IOException once the connection has
     * left setup.
     */
    public final void setMethod(String method) throws IOException {
        this.connection.setRequestMethod(method);
    }

    public final void setHeader(String property, String value) throws IOException {
        this.connection.setRequestProperty(property, value);
    }

    public final DataInputStream openDataInput() throws IOException {
        return this.connection.openDataInputStream();
    }

    public final InputStream openInput() throws IOException {
        return this.connection.openInputStream();
    }

    public final void close() throws IOException {
        this.connection.close();
    }

    public final OutputStream openOutput() throws IOException {
        return this.connection.openOutputStream();
    }
}
