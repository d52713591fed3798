package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.jcraft.jzlib.CRC32;

/**
 * Static helpers for arrays, streams, byte packing and map geometry. Arrays read from a stream
 * carry a 2-byte unsigned count before their elements.
 */
public final class GameMode {
    /**
     * Reuses the array when it holds n values, otherwise allocates one, and sets the first n to v.
     */
    public static short[] fillShorts(short[] reuse, int n, int v) {
        // An array of length n or more is kept; elements past n are left untouched.
        if (reuse == null || reuse.length < n) {
            reuse = new short[n];
        }
        for (int i = 0; i < n; i++) {
            // Cast to short, so out-of-range values wrap: 70000 becomes 4464.
            reuse[i] = (short)v;
        }
        return reuse;
    }

    public static int[] fillInts(int[] reuse, int n, int fill) {
        if (reuse == null || reuse.length < n) {
            reuse = new int[n];
        }
        for (int i = 0; i < n; i++) {
            reuse[i] = fill;
        }
        return reuse;
    }

    // A copy of exactly n values; a null array gives n zeros.
    public static short[] resize(short[] array, int n) {
        short[] result = new short[n];
        if (array != null) {
            // A longer array is cut to n.
            System.arraycopy(array, 0, result, 0, Math.min(array.length, n));
        }
        return result;
    }

    public static int[] resize(int[] array, int n) {
        int[] result = new int[n];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, Math.min(array.length, n));
        }
        return result;
    }

    // Slots beyond the old length are set to fill.
    public static String[] resize(String[] array, int n, String fill) {
        String[] result = new String[n];
        int kept = array == null ? 0 : Math.min(array.length, n);
        if (kept > 0) {
            System.arraycopy(array, 0, result, 0, kept);
        }
        // Runs only past the old length; an array that covers n gets no fill.
        for (int i = kept; i < n; i++) {
            result[i] = fill;
        }
        return result;
    }

    public static int capacity(short[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * Stores v at idx, first growing the array to idx + step when idx is past its end, and returns
     * the array (a new one after growing).
     */
    public static short[] storeShort(int v, short[] array, int idx, int step) {
        if (array == null || idx >= array.length) {
            // Grows to idx + step. Example: idx 10 and step 4 on a length of 8 give 14. step must
            // be at least 1, or the store below is out of bounds.
            array = resize(array, idx + step);
        }
        array[idx] = (short)v;
        return array;
    }

    public static int[] storeInt(int v, int[] array, int idx, int step) {
        if (array == null || idx >= array.length) {
            array = resize(array, idx + step);
        }
        array[idx] = v;
        return array;
    }

    public static int findCodeIndex(short v, short[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == v) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] result = new short[n];
        for (int i = 0; i < n; i++) {
            result[i] = in.readShort();
        }
        return result;
    }

    public static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] result = new byte[n];
        in.readFully(result);
        return result;
    }

    public static short[] readShortArray(DataInputStream in) throws IOException {
        // The count is unsigned, from 0 to 65535.
        return readShorts(in, in.readUnsignedShort());
    }

    public static byte[] readByteArray(DataInputStream in) throws IOException {
        return readBytes(in, in.readUnsignedShort());
    }

    public static int[] readIntArray(DataInputStream in) throws IOException {
        int[] result = new int[in.readUnsignedShort()];
        for (int i = 0; i < result.length; i++) {
            result[i] = in.readInt();
        }
        return result;
    }

    public static String[] readStringArray(DataInputStream in) throws IOException {
        String[] result = new String[in.readUnsignedShort()];
        for (int i = 0; i < result.length; i++) {
            result[i] = in.readUTF();
        }
        return result;
    }

    // Fills the whole array. The last argument is unused; callers pass null.
    public static void readFully(DataInputStream in, byte[] bytes, Object unused) throws IOException {
        in.readFully(bytes);
    }

    public static void readFully(DataInputStream in, byte[] bytes, int len, Object unused) throws IOException {
        in.readFully(bytes, 0, len);
    }

    // Tag 0 reads an Integer, 1 a UTF string, 2 a counted byte array; any other tag gives null.
    public static Object readExtra(DataInputStream in, int tag) throws IOException {
        switch (tag) {
            case 0:
                // Boxed by hand, as CLDC has no autoboxing.
                return new Integer(in.readInt());
            case 1:
                return in.readUTF();
            case 2:
                return readByteArray(in);
        }
        return null;
    }

    // The big-endian signed short at off, e.g. a script id.
    public static int readShort(byte[] bytes, int off) {
        // The & 0xFF stops the low byte from sign-extending. Example: 0xFF, 0xFE gives -2.
        return (short)(bytes[off] << 8 | bytes[off + 1] & 0xFF);
    }

    // Writes the low 2 bytes of v, big-endian.
    public static void writeShortAt(int v, byte[] bytes, int off) {
        bytes[off] = (byte)(v >> 8);
        bytes[off + 1] = (byte)v;
    }

    public static void writeIntAt(int v, byte[] bytes, int off) {
        for (int i = 0; i < 4; i++) {
            // Big-endian: 0x01020304 is written as 01 02 03 04.
            bytes[off + i] = (byte)(v >> 24 - 8 * i);
        }
    }

    public static void writeLong(long v, byte[] dst) {
        for (int i = 0; i < 8; i++) {
            dst[i] = (byte)(v >> 56 - 8 * i);
        }
    }

    public static String join(String[] parts, char sep) {
        StringBuffer buffer = new StringBuffer();
        // A null array gives an empty string.
        for (int i = 0; parts != null && i < parts.length; i++) {
            if (i > 0) {
                buffer.append(sep);
            }
            buffer.append(parts[i]);
        }
        return buffer.toString();
    }

    // A short count, then each string as UTF; null writes a count of 0.
    public static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
        int count = strings == null ? 0 : strings.length;
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(strings[i]);
        }
    }

    // Inflates the zlib data in the first len bytes.
    public static byte[] inflate(byte[] data, int len) throws IOException {
        InflateInputStream in = new InflateInputStream(new ByteArrayInputStream(data, 0, len), (byte)0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        // Reads until the stream returns -1.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Reads a block (int length, then the bytes) and writes it as a PNG chunk: length, type, data
     * and the CRC-32 of type and data (JZlib's, as CLDC has none).
     */
    public static void copyRecord(DataInputStream in, DataOutputStream out, int chunkType) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        byte[] type = new byte[4];
        // The chunk type is written as four big-endian bytes.
        writeIntAt(chunkType, type, 0);
        out.writeInt(data.length);
        out.write(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type, 0, 4);
        crc.update(data, 0, data.length);
        // The CRC covers the type and the data, not the length.
        out.writeInt((int) crc.getValue());
    }

    // Inclusive bounds.
    public static int clamp(int v, int min, int max) {
        // min must not be above max; if it is, any v below min gives min.
        return v < min ? min : v > max ? max : v;
    }

    // v modulo size in [0,size), also for negative v.
    public static int wrap(int v, int size) {
        // Example: wrap(-1, 8) is 7. A size of 0 throws ArithmeticException.
        int r = v % size;
        return r < 0 ? r + size : r;
    }

    public static int[] rect(int x, int y, int w, int h) {
        return new int[] {x, y, w, h};
    }

    // r[off..off+3] is x, y, w, h; the right and bottom edges are outside.
    public static boolean inRect(int x, int y, short[] r, int off) {
        // Example: with r = {10, 20, 5, 5} at off, x 14 is inside and x 15 is outside.
        return x >= r[off] && y >= r[off + 1] && x < r[off] + r[off + 2] && y < r[off + 1] + r[off + 3];
    }
}
