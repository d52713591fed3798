package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The wrapped image may be null; the size getters then report 0 and getPixels does nothing.
 */
public final class ImageWrapper implements Image2 {
    Image image;

    public ImageWrapper(Image image) {
        this.image = image;
    }

    public final int getWidth() {
        return this.image == null ? 0 : this.image.getWidth();
    }

    public final int getHeight() {
        return this.image == null ? 0 : this.image.getHeight();
    }

    public final Canvas2 getCanvas() {
        // Works only for mutable images and fails on a null image.
        return new GraphicsWrapper(this.image.getGraphics());
    }

    public final void getPixels(int[] data, int scanLength, int width, int height) {
        if (this.image != null) {
            // Always reads from the top-left corner into the array starting at index 0.
            this.image.getRGB(data, 0, scanLength, 0, 0, width, height);
        }

    }
}
