/*
 * Creates Image2 bitmaps that are blank, loaded from a path, decoded from bytes or built from
 * pixels, and lists bitmaps.
 */
package unnamed;

import java.io.IOException;

public interface ImageFactory {

    Image2 createBitmap(int width, int height);
    Image2 loadBitmap(String path) throws IOException;
    Image2 decodeBitmap(byte[] data, int length);
    Image2 createBitmapFromPixels(int[] pixels, int width, int height);
    Image2[] getBitmaps();
}
