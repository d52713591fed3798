/*
 * Bitmap exposing its size, a drawing Canvas2 and its pixels.
 */
package unnamed;

public interface Image2 {
    int getWidth();
    int getHeight();
    Canvas2 getCanvas();
    void getPixels(int[] pixels, int stride, int width, int height);
}
