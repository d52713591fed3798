package briradex.aohoc.bridge.platform.j2me;

import javax.microedition.lcdui.Image;

import unnamed.GameImage;
import unnamed.ImageFactory;
import unnamed.ImageWrapper;

public class J2meImageFactory implements ImageFactory {
    public final GameImage createImage(final int n, final int n2) {
        // Blank mutable image of the given width and height.
        return new ImageWrapper(Image.createImage(n, n2));
    }

    public final GameImage loadImage(final String s) {
        return new ImageWrapper(Image.createImage(s));
    }

    public final GameImage decodeImage(final byte[] array, final int n) {
        // Decodes the first n bytes of the array, starting at offset 0.
        return new ImageWrapper(Image.createImage(array, 0, n));
    }

    public final GameImage createRgbImage(final int[] array, final int n, final int n2) {
        // The final true keeps the alpha channel of the ARGB pixels.
        return new ImageWrapper(Image.createRGBImage(array, n, n2, true));
    }

    public final GameImage[] createImageArray() {
        // Returns 255 empty slots; callers fill them.
        return new ImageWrapper[255];
    }
}
