package unnamed;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.JZlib;

/**
 * Deflate state of a ZStream. JZlib's Deflater compresses into pendingBuf, and ZStream.flushPending
 * moves that output on to nextOut.
 */
final class DeflateState {
    int pending;
    /**
     * Each pass puts out at most 512 bytes, which flushPending then moves to nextOut.
     */
    byte[] pendingBuf = new byte[512];
    int pendingOut;
    private Deflater deflater = new Deflater();

    // Default compression level with a zlib header.
    final void init(ZStream z) {
        deflater.init(JZlib.Z_DEFAULT_COMPRESSION);
        z.totalIn = 0;
        z.totalOut = 0;
        z.message = null;
    }

    /**
     * Returns Z_OK while output is left to take or more input is wanted, and Z_STREAM_END once
     * Z_FINISH has put out the whole stream. Any other code is an error, with the reason in
     * message.
     */
    final int deflate(ZStream z, int flush) {
        int code;
        do {
            // Output left from the last call goes out first.
            z.flushPending();
            // nextOut is full; the rest goes out on the next call.
            if (pending > 0) {
                return JZlib.Z_OK;
            }
            // Input starts at nextInIndex each pass, so consumed bytes are not given twice.
            deflater.setInput(z.nextIn, z.nextInIndex, z.availIn, false);
            deflater.setOutput(pendingBuf, 0, pendingBuf.length);
            code = deflater.deflate(flush);
            // Counts the bytes consumed this pass: next_in_index moving from 10 to 42 adds 32.
            z.totalIn += deflater.next_in_index - z.nextInIndex;
            z.nextInIndex = deflater.next_in_index;
            z.availIn = deflater.avail_in;
            z.message = deflater.msg;
            z.adler = deflater.getAdler();
            pending = deflater.next_out_index;
        } while (code == JZlib.Z_OK && pending > 0);
        z.flushPending();
        // Z_BUF_ERROR only means there was nothing to do. The end is reported once all output is
        // taken.
        if (code == JZlib.Z_BUF_ERROR || code == JZlib.Z_STREAM_END && pending > 0) {
            return JZlib.Z_OK;
        }
        return code;
    }

    final int end() {
        return deflater.end();
    }
}
