/*
 * Checks that DeflateOutputStream and InflateInputStream undo each other on a 5000-byte sample,
 * and that GameMode.inflate turns unreadable input into an IOException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

public class ZlibTest {

    private static byte[] sample() {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // i*i>>3, cut to a byte, gives a fixed and varied pattern; for example, i = 10 gives
            // 12.
            data[i] = (byte)(i * i >> 3);
        }
        return data;
    }

    private static byte[] deflate(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflateOutputStream zout = new DeflateOutputStream(out, (byte)0);
        try {
            zout.write(data, 0, data.length);
        } catch (IOException e) {
            // Rethrown unchecked so deflate needs no throws clause.
            throw new RuntimeException(e.toString());
        }
        // Closed before toByteArray so that anything written on close is included.
        zout.close();
        return out.toByteArray();
    }

    @Test
    public void roundTrip() throws IOException {
        byte[] packed = deflate(sample());
        InflateInputStream in = new InflateInputStream(new ByteArrayInputStream(packed), (byte)0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        assertArrayEquals(sample(), out.toByteArray());
    }

    @Test
    public void corruptInputThrowsWithMessage() {
        byte[] junk = {1, 2, 3, 4, 5, 6, 7, 8};
        try {
            GameMode.inflate(junk, junk.length);
            fail();
        } catch (IOException e) {
            // The message must start with "inflating: " and must not end in "null", so the cause's
            // text is carried through.
            assertTrue(e.getMessage(), e.getMessage().startsWith("inflating: ") && !e.getMessage().endsWith("null"));
        }
    }
}
