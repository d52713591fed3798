/*
 * Connection2 that can open its input as a plain or data stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface InputConnection extends Connection2 {
    DataInputStream openDataInput() throws IOException;
    InputStream openInput() throws IOException;
}
