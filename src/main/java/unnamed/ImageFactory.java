package unnamed;

/**
 * Creates Image2 bitmaps from a size, path, encoded bytes or pixel array.
 */
public interface ImageFactory {

    Image2 createBitmap(int width, int height);
    Image2 loadBitmap(String path);
    Image2 decodeBitmap(byte[] data, int offset);
    Image2 createBitmapFromPixels(int[] pixels, int width, int height);
    Image2[] getBitmaps();
}
