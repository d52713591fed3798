/*
 * Closable connection; closing can fail with an IOException.
 */
package unnamed;

import java.io.IOException;

public interface Connection2 {
    void close() throws IOException;
}
