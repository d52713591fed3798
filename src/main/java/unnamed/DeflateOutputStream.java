/*
 * Deflates bytes written to it and passes the compressed output to a wrapped stream in chunks of
 * at most 512 bytes. Each write points a ZStream at the caller's array and drains it through one
 * reused buffer. The deflate state must exist before the first write. Close then runs Z_FINISH
 * passes, flushes, ends the deflate state and closes the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import com.jcraft.jzlib.JZlib;

public final class DeflateOutputStream extends OutputStream {
    /**
     * Receives the compressed bytes. Close sets it to null only after closing it succeeds, and a
     * null value makes close return at once.
     */
    private OutputStream sink;
    private ZStream zstream = new ZStream();
    private int bufferSize = 512;
    /**
     * Reused by every pass. A single pass produces at most bufferSize bytes before they go to the
     * sink.
     */
    private byte[] buffer = new byte[bufferSize];
    private byte[] singleByte = new byte[1];
    /**
     * Chooses deflate or inflate on every pass. The constructor sets it to true.
     */
    private boolean compressing;

    public DeflateOutputStream(OutputStream out, byte ignored) {
        this(out);
    }

    private DeflateOutputStream(OutputStream out) {
        sink = out;
        // The state must be created and initialised here, because ZStream.deflate returns
        // Z_STREAM_ERROR while deflateState is null.
        zstream.deflateState = new DeflateState();
        zstream.deflateState.init(this.zstream);
        this.compressing = true;
        return;
    }

    public final void write(int b) throws IOException {
        singleByte[0] = (byte)b;
        write(singleByte, 0, 1);
        return;
    }

    /**
     * Repeats while input remains, or while the last pass filled the whole buffer and more output
     * may be waiting. Any code other than Z_OK throws.
     */
    public final void write(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return;
        zstream.nextIn = b;
        zstream.nextInIndex = off;
        zstream.availIn = len;
        do {
            // The output fields are reset on every pass so each pass starts with an empty buffer.
            // Afterwards bufferSize - availOut is the count produced: availOut 112 means 400 bytes
            // go to the sink.
            zstream.nextOut = buffer;
            zstream.nextOutIndex = 0;
            zstream.availOut = bufferSize;
            int code;
            if (compressing) {
                code = zstream.deflate(JZlib.Z_NO_FLUSH);
            }
            else {
                code = zstream.inflate(JZlib.Z_NO_FLUSH);
            }
            if (code != JZlib.Z_OK) {
                throw new IOException(new StringBuffer().append(compressing ? "de" : "in").append("flating: ").append(zstream.message).toString());
            }
            sink.write(buffer, 0, bufferSize - zstream.availOut);
        } while (zstream.availIn > 0 || zstream.availOut == 0);
        return;
    }

    /**
     * Ends only the state for the active direction, then drops array references. Setting zstream
     * to null makes a second call return immediately.
     */
    private void releaseResources() {
        if (zstream == null)
            return;
        if (compressing) {
            if (zstream.deflateState != null) {
                zstream.deflateState.end();
                zstream.deflateState = null;
            }
        }
        else {
            if (zstream.inflateState != null) {
                zstream.inflateState.end(zstream);
                zstream.inflateState = null;
            }
        }
        zstream.nextIn = null;
        zstream.nextOut = null;
        zstream.message = null;
        zstream = null;
        return;
    }

    /**
     * Finishes the stream with Z_FINISH, accepting Z_OK and Z_STREAM_END. Errors while finishing
     * are swallowed. State is always released and sink always closed. A failure there rethrows
     * unchecked. Closing a closed stream does nothing.
     */
    public final void close() {
        if (sink == null)
            return;
        try {
            try {
                do {
                    zstream.nextOut = buffer;
                    zstream.nextOutIndex = 0;
                    zstream.availOut = bufferSize;
                    int code;
                    if (compressing) {
                        code = zstream.deflate(JZlib.Z_FINISH);
                    }
                    else {
                        code = zstream.inflate(JZlib.Z_FINISH);
                    }
                    if (code != JZlib.Z_STREAM_END && code != JZlib.Z_OK) {
                        throw new Throwable(new StringBuffer().append(compressing ? "de" : "in").append("flating: ").append(zstream.message).toString());
                    }
                    // Only non-empty output is written, since a finishing pass can yield no bytes.
                    if (bufferSize - zstream.availOut > 0) {
                        sink.write(buffer, 0, bufferSize - zstream.availOut);
                    }
                } while (zstream.availIn > 0 || zstream.availOut == 0);
                this.flush();
            }
            catch (Throwable ignored) {
            }
            finally {
                // Runs even when finishing failed, so the codec state is always released before
                // the sink is closed. If sink.close throws, sink stays set and the outer catch
                // rethrows the exception.
                this.releaseResources();
                sink.close();
                sink = null;
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void flush() throws IOException {
        sink.flush();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
