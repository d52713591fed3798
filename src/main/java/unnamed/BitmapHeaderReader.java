/*
 * Reads unsigned bytes at fixed offsets of an array, giving 0 for a null array, and unpacks pixels
 * stored from offset 9 at the depth held in offset 8.
 */
package unnamed;

public final class BitmapHeaderReader {

    public static int getHeaderByte0(byte[] data) {
        return (data == null) ? 0 : (data[0] & 0xFF);
    }

    public static int getHeaderByte5(byte[] data) {
        return (data == null) ? 0 : (data[5] & 0xFF);
    }

    public static int getHeaderByte6(byte[] data) {
        return (data == null) ? 0 : (data[6] & 0xFF);
    }

    public static int getHeaderByte7(byte[] data) {
        return (data == null) ? 0 : (data[7] & 0xFF);
    }

    public static int getPixel(byte[] data, int index) {
        switch (data[8]) {
            case 2: // 2 bpp
                // Four pixels per byte, lowest bits first: index 5 reads byte 10 shifted right 2.
                return data[9 + (index >> 2)] >>> ((index & 3) << 1) & 3;
            case 4: // 4 bpp
                return data[9 + (index >> 1)] >>> ((index & 1) << 2) & 0xF;
            case 8: // 8 bpp
                return data[index + 9] & 0xFF;
        }
        return -1;
    }
}
