package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.JZlib;

/**
 * Reads compressed bytes from source and returns them inflated, refilling a 512-byte input buffer
 * from source whenever the inflater has used all buffered input.
 */
public final class InflateInputStream extends InputStream {
    private ZStream zstream = new ZStream();
    private int bufferSize = 512;
    private byte[] buffer = new byte[bufferSize];
    private byte[] singleByte = new byte[1];
    private InputStream source = null;
    private boolean sourceEnded = false;

    /**
     * The byte argument is ignored.
     */
    public InflateInputStream(InputStream in, byte ignored) {
        this(in);
    }

    private InflateInputStream(InputStream in) {
        source = in;
        zstream.inflateState = new InflateState();
        zstream.inflateState.init(this.zstream);
        zstream.nextIn = buffer;
        zstream.nextInIndex = 0;
        zstream.availIn = 0;
        return;
    }

    public final int read() throws IOException {
        if (read(singleByte, 0, 1) == -1)
            return -1;
        return singleByte[0] & 0xff;
    }

    /**
     * Inflated bytes go straight into buf. The loop retries until at least one byte is produced.
     * Z_OK and Z_STREAM_END are accepted, Z_BUF_ERROR after the end of source reports the end of
     * the stream, and any other code throws.
     */
    public final int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        zstream.nextOut = buf;
        zstream.nextOutIndex = off;
        zstream.availOut = len;
        int code;
        do {
            if (zstream.availIn == 0 && !sourceEnded) {
                zstream.nextInIndex = 0;
                zstream.availIn = source.read(buffer, 0, bufferSize);
                // At end of source, availIn is set back to 0 so inflate sees empty input, and
                // source is never read again.
                if (zstream.availIn == -1) {
                    zstream.availIn = 0;
                    sourceEnded = true;
                }
            }
            code = zstream.inflate(JZlib.Z_NO_FLUSH);
            if (sourceEnded && code == JZlib.Z_BUF_ERROR)
                return -1;
            if (code != JZlib.Z_OK && code != JZlib.Z_STREAM_END) {
                throw new IOException(new StringBuffer().append("in").append("flating: ").append(zstream.message).toString());
            }
            // No bytes were produced and no more can come, so this reports end of stream.
            if ((sourceEnded || code == JZlib.Z_STREAM_END) && zstream.availOut == len)
                return -1;
        } while (zstream.availOut == len && code == JZlib.Z_OK);
        return len - zstream.availOut;
    }

    /**
     * Reads once, at most 512 bytes, so the result can be below n. The cast is safe because it
     * only runs when n is under 512. For n = 0, and at the end of the data, the result is 0.
     */
    public final long skip(long n) throws IOException {
        int chunk = 512;
        if (n < chunk)
            chunk = (int) n;
        byte[] scratch = new byte[chunk];
        return Math.max(0, read(scratch));
    }

    public final void close() throws IOException {
        source.close();
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int available() throws IOException {
        return source.available();
    }

    public final synchronized void mark(int readLimit) {
        source.mark(readLimit);
        return;
    }

    /**
     * The inflater's state can't go back with the source, so a mark is never returned to.
     */
    public final synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    public final boolean markSupported() {
        return false;
    }
}
