/*
 * One list row that shows text right-aligned in the screen width, with its height and vertical
 * offset taken from the current font's height.
 */
package unnamed;

public final class TextLine {
    public int lineWidth;

    public boolean highlighted;

    public int position;

    public String text;

    public Screen screen;

    public boolean selected;

    public int offset;

    public int margin;

    public int savedOffset;

    public int itemHeight;

    public String title;

    public TextLine(Screen screen, String title, String text) {
        this.title = "";
        this.text = "";
        selected = false;
        highlighted = false;
        this.screen = screen;

        NamedRegistry registry = screen.nextSurface.getInfo();

        int fontHeight = registry.getHeight();
        lineWidth = screen.pendingWidth;

        // The row height is the font height times 1.5, rounded, so a font of height 12 gives 18.
        itemHeight = (int)(fontHeight * 1.5F + 0.5F);
        margin = 5;
        // Centers the text vertically: (18 - 12) / 2 gives an offset of 3.
        offset = (int)((itemHeight - fontHeight) / 2.0F + 0.5F);
        position = lineWidth - margin - registry.stringWidth(text);
        // Keeps a copy of the computed offset so offset can later be changed and restored.
        savedOffset = offset;

        this.title = title;
        this.text = text;
    }
}
