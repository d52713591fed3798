package unnamed;

import java.io.IOException;

/**
 * Stream connection that adds setHeader and setMethod, and redeclares close.
 */
public interface HttpLink extends StreamConnection {
    public void setHeader(String property, String value) throws IOException;
    public void setMethod(String method) throws IOException;
    public void close() throws IOException;
}
