package unnamed;

import javax.microedition.lcdui.Font;

public final class FontInfo implements NamedRegistry {
    private Font font;

    protected FontInfo(Font font) {
        this.font = font;
    }

    /**
     * Despite the name, this returns the font's line height in pixels.
     */
    public final int getCount() {
        return this.font.getHeight();
    }

    /**
     * Returns the pixel width of the text in this font.
     */
    public final int lookupIndex(String text) {
        return this.font.stringWidth(text);
    }
}
