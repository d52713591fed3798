/*
 * Holds the buffer positions and byte counters of a zlib-style stream and forwards inflate and
 * deflate to whichever codec state is attached. Callers set nextIn and availIn, and nextOut and
 * availOut, before each call. flushPending moves bytes waiting in the deflate state's pending
 * buffer into the output and advances the output fields and totalOut as it goes.
 */
package unnamed;

import com.jcraft.jzlib.JZlib;

public final class ZStream {
    public byte[] nextIn;
    public int nextInIndex;
    public int availIn;
    public long totalIn;
    public byte[] nextOut;
    public int nextOutIndex;
    public int availOut;
    public long totalOut;
    public String message;
    DeflateState deflateState;
    InflateState inflateState;
    public long adler;

    public ZStream() {
        return;
    }

    public final int inflate(int flushMode) {
        // Returns Z_STREAM_ERROR when no inflate state exists, either never set or already
        // released.
        if (inflateState == null) {
            return JZlib.Z_STREAM_ERROR;
        }
        return inflateState.inflate(this, flushMode);
    }

    public final int deflate(int flushMode) {
        // Returns Z_STREAM_ERROR when no deflate state exists.
        if (deflateState == null) {
            return JZlib.Z_STREAM_ERROR;
        }
        return deflateState.deflate(this, flushMode);
    }

    /**
     * Copies the smaller of pending and availOut. For example, pending 700 with availOut 512 moves
     * 512 bytes and leaves 188 pending for a later call.
     */
    final void flushPending() {
        int len = deflateState.pending;
        if (len > availOut) {
            len = availOut;
        }
        // With no room or nothing pending, no fields change.
        if (len == 0)
            return;
        if (deflateState.pendingBuf.length <= deflateState.pendingOut || nextOut.length <= nextOutIndex || deflateState.pendingBuf.length < deflateState.pendingOut + len || nextOut.length < nextOutIndex + len) {
            System.out.println(new StringBuffer().append(deflateState.pendingBuf.length).append(", ").append(deflateState.pendingOut).append(", ").append(nextOut.length).append(", ").append(nextOutIndex).append(", ").append(len).toString());
            System.out.println(new StringBuffer().append("avail_out=").append(availOut).toString());
        }
        System.arraycopy(deflateState.pendingBuf, deflateState.pendingOut, nextOut, nextOutIndex, len);
        nextOutIndex += len;
        deflateState.pendingOut += len;
        totalOut += len;
        availOut -= len;
        deflateState.pending -= len;
        // Once the pending buffer is drained, its read offset rewinds to zero so new pending data
        // starts at the beginning.
        if (deflateState.pending == 0) {
            deflateState.pendingOut = 0;
        }
        return;
    }
}
