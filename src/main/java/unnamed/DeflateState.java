package unnamed;

import com.jcraft.jzlib.Deflater;

/**
 * Deflate state of a ZStream. JZlib's Deflater compresses into pendingBuf, and ZStream.flushPending
 * moves that output on to nextOut.
 */
final class DeflateState {
    int pending;
    byte[] pendingBuf = new byte[512];
    int pendingOut;
    private Deflater deflater = new Deflater();

    // Default compression level with a zlib header.
    final void init(ZStream z) {
        deflater.init(-1);
        z.totalIn = 0;
        z.totalOut = 0;
        z.message = null;
    }

    /**
     * Returns 0 while output is left to take or more input is wanted, and 1 once flush mode 4 has
     * put out the whole stream. Any other code is an error, with the reason in message.
     */
    final int deflate(ZStream z, int flush) {
        int code;
        do {
            z.flushPending();
            // nextOut is full; the rest goes out on the next call.
            if (pending > 0) {
                return 0;
            }
            deflater.setInput(z.nextIn, z.nextInIndex, z.availIn, false);
            deflater.setOutput(pendingBuf, 0, pendingBuf.length);
            code = deflater.deflate(flush);
            z.totalIn += deflater.next_in_index - z.nextInIndex;
            z.nextInIndex = deflater.next_in_index;
            z.availIn = deflater.avail_in;
            z.message = deflater.msg;
            z.adler = deflater.getAdler();
            pending = deflater.next_out_index;
        } while (code == 0 && pending > 0);
        z.flushPending();
        // -5 only means there was nothing to do. The end is reported once all output is taken.
        if (code == -5 || code == 1 && pending > 0) {
            return 0;
        }
        return code;
    }

    final int end() {
        return deflater.end();
    }
}
