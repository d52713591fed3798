/*
 * Opens a Connection2 for a URL, optionally with a timeouts flag.
 */
package unnamed;

import java.io.IOException;

public abstract class Connector2 {
    public abstract Connection2 openConnection(String url) throws IOException;
    public abstract Connection2 openConnection(String url, boolean timeouts) throws IOException;
}
