/*
 * Implements the program's Canvas2 drawing interface by passing each call straight to a wrapped
 * LCDUI Graphics, so code written against Canvas2 draws through LCDUI. Image arguments must be
 * ImageWrapper instances, because their LCDUI image is unwrapped by a cast. Font metrics come from
 * a FontInfo built once, when the wrapper is constructed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Adapter drawing onto an LCDUI Graphics; the anchor is TOP | LEFT, so coordinates name the
 * top-left corner.
 */
public final class GraphicsWrapper implements Canvas2 {
    private Graphics graphics;
    private FontInfo fontInfo;

    public GraphicsWrapper(Graphics graphics) {
        this.graphics = graphics;
        // The font is read only here, so getInfo keeps reporting this font even if the Graphics
        // later changes its font.
        this.fontInfo = new FontInfo(this.graphics.getFont());
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public final void drawBitmap(Image2 image, int x, int y) {
        // An Image2 that is not an ImageWrapper throws ClassCastException, and a wrapper holding a
        // null image makes drawImage throw NullPointerException.
        this.graphics.drawImage(((ImageWrapper)image).image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public final NamedRegistry getInfo() {
        return this.fontInfo;
    }

    public final void drawText(String text, int x, int y) {
        this.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawSubstring(String str, int offset, int len, int y) {
        // 3 is passed where the x coordinate goes and TOP | LEFT is the anchor, so the
        // substring is placed at x = 3.
        this.graphics.drawSubstring(str, offset, len, 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Graphics.setClip replaces the current clip instead of intersecting it.
     */
    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        this.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void drawBitmapRegion(Image2 image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest) {
        // transform takes a Sprite TRANS_* value, and the anchor places the region after it has
        // been transformed.
        this.graphics.drawRegion(((ImageWrapper)image).image, x_src, y_src, width, height, transform, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
    }

    public final void copyArea(int x_src, int y_src, int width, int height, int x_dest, int y_dest) {
        // The anchor places the destination by its top-left corner.
        this.graphics.copyArea(x_src, y_src, width, height, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        this.graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * LCDUI accepts only Graphics.SOLID or Graphics.DOTTED and throws IllegalArgumentException for
     * other values.
     */
    public final void setStrokeStyle(int style) {
        this.graphics.setStrokeStyle(style);
    }
}
