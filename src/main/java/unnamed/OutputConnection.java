/*
 * Connection2 that can open an OutputStream for writing to it.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputConnection extends Connection2 {
    OutputStream openOutput() throws IOException;
}
