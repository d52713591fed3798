package unnamed;

/**
 * Drawing surface, also returned by Image2.getCanvas. setColor takes a packed RGB int and ignores
 * the high byte. fillArc takes start and arc angles like drawArc.
 */
public interface Canvas2 {
    void setColor(int rgb);
    void fillRect(int x, int y, int width, int height);
    void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);
    void drawBitmap(Image2 img, int x, int y);
    void drawLine(int x1, int y1, int x2, int y2);
    void drawRect(int x, int y, int width, int height);
    NamedRegistry getInfo();
    void drawText(String text, int x, int y);
    void drawSubstring(String text, int offset, int len, int y);
    void setClip(int x, int y, int width, int height);
    void fillRoundRect(int x, int y, int width, int height, int arcW, int arcH);
    void drawBitmapRegion(Image2 img, int srcX, int srcY, int width, int height, int transform, int destX, int destY);
    void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);
    void copyArea(int srcX, int srcY, int width, int height, int destX, int destY);

    void setStrokeStyle(int style);
}
