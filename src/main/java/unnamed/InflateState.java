package unnamed;

import com.jcraft.jzlib.Inflater;

/**
 * Inflate state of a ZStream. JZlib's Inflater does the work on the ZStream's own buffers; the
 * cursors, totals, message and adler are copied back after each call.
 */
final class InflateState {
    private Inflater inflater;

    // Expects a zlib header and the default window.
    final void init(ZStream z) {
        inflater = new Inflater();
        z.totalIn = 0;
        z.totalOut = 0;
        z.message = null;
    }

    /**
     * Returns 0 after progress, 1 at the end of the stream, -5 when no progress was possible and
     * -3 on corrupt data, with the reason in message.
     */
    final int inflate(ZStream z, int flush) {
        // False replaces rather than appends to any earlier input, since the ZStream's index and
        // count already cover whatever the last call left unread.
        inflater.setInput(z.nextIn, z.nextInIndex, z.availIn, false);
        inflater.setOutput(z.nextOut, z.nextOutIndex, z.availOut);
        int code = inflater.inflate(flush);
        // Totals grow by how far each cursor moved in this call: an input index going from 10 to
        // 25 adds 15 to totalIn.
        z.totalIn += inflater.next_in_index - z.nextInIndex;
        z.nextInIndex = inflater.next_in_index;
        z.availIn = inflater.avail_in;
        z.totalOut += inflater.next_out_index - z.nextOutIndex;
        z.nextOutIndex = inflater.next_out_index;
        z.availOut = inflater.avail_out;
        z.message = inflater.msg;
        z.adler = inflater.getAdler();
        return code;
    }

    final int end(ZStream z) {
        return inflater.end();
    }
}
