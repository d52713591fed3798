/*
 * Wraps an LCDUI Font so callers can ask for its line height and the pixel width of a string
 * through the NamedRegistry type.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontInfo implements NamedRegistry {
    private Font font;

    protected FontInfo(Font font) {
        this.font = font;
    }

    /**
     * Returns the font's line height in pixels.
     */
    public final int getHeight() {
        return this.font.getHeight();
    }

    public final int stringWidth(String text) {
        return this.font.stringWidth(text);
    }
}
