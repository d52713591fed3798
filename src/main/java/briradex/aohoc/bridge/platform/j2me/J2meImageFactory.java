package briradex.aohoc.bridge.platform.j2me;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.Image2;
import unnamed.ImageFactory;
import unnamed.ImageWrapper;

public class J2meImageFactory implements ImageFactory {
    public final Image2 createBitmap(final int n, final int n2) {
        // Blank mutable image of the given width and height.
        return new ImageWrapper(Image.createImage(n, n2));
    }

    public final Image2 loadBitmap(final String s) throws IOException {
        return new ImageWrapper(Image.createImage(s));
    }

    public final Image2 decodeBitmap(final byte[] array, final int n) {
        // Decodes the first n bytes of the array, starting at offset 0.
        return new ImageWrapper(Image.createImage(array, 0, n));
    }

    public final Image2 createBitmapFromPixels(final int[] array, final int n, final int n2) {
        // The final true keeps the alpha channel of the ARGB pixels.
        return new ImageWrapper(Image.createRGBImage(array, n, n2, true));
    }

    public final Image2[] getBitmaps() {
        // Returns 255 empty slots; callers fill them.
        return new ImageWrapper[255];
    }
}
