/*
 * Creates platform images through the MIDP Image class and wraps each one in an ImageWrapper, so
 * callers only ever see Image2.
 */
package briradex.aohoc.bridge.platform.j2me;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.Image2;
import unnamed.ImageFactory;
import unnamed.ImageWrapper;

public class J2meImageFactory implements ImageFactory {
    /**
     * Image.createImage with a size returns a blank mutable image that can be drawn into.
     */
    public final Image2 createBitmap(final int width, final int height) {
        return new ImageWrapper(Image.createImage(width, height));
    }

    public final Image2 loadBitmap(final String path) throws IOException {
        return new ImageWrapper(Image.createImage(path));
    }

    public final Image2 decodeBitmap(final byte[] data, final int length) {
        // Decodes the first length bytes of data, starting at offset 0.
        return new ImageWrapper(Image.createImage(data, 0, length));
    }

    public final Image2 createBitmapFromPixels(final int[] pixels, final int width, final int height) {
        // Passing true keeps the alpha byte of each ARGB pixel, so the image can be transparent.
        return new ImageWrapper(Image.createRGBImage(pixels, width, height, true));
    }

    public final Image2[] getBitmaps() {
        // Each call returns a new array of 255 empty slots.
        return new ImageWrapper[255];
    }
}
