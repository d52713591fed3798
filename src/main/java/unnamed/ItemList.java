/*
 * Keeps a vertical list of TextLine rows and tracks which row is selected, how many rows fit in
 * the visible height, and the width all rows are laid out to. addItem appends a row, adds its
 * height to the running total and then calls layout. The select methods move the one selected
 * flag. selectionFor reports the selection for certain event bits. screen must be set before the
 * first addItem, because layout reads screen.pendingWidth. visibleHeight starts at 0, so until it
 * is set every added row marks the list full.
 */
package unnamed;

import java.util.Vector;

public final class ItemList
{
    public int usedHeight;

    public int lastVisible;

    public int firstVisible;

    public boolean full;

    public int selected;

    public Screen screen;

    public int scrollOffset;

    public int visibleHeight;

    public Vector items;

    public int lineWidth;

    public int visibleCount;

    public ItemList()
    {
        firstVisible = 0;
        visibleHeight = 0;
        items = new Vector();
        selected = 0;
        scrollOffset = 0;
        lastVisible = 0;
        visibleCount = 0;
        full = false;
    }

    public final void addItem(TextLine item)
    {
        if(item == null)
            return;
        items.addElement(item);
        // The first row starts selected, which matches the default selected index of 0.
        boolean isFirst = items.size() == 1;
        usedHeight += item.itemHeight;
        if(!isFirst)
            usedHeight += 2;
        item.selected = isFirst;
        // usedHeight only grows, so once a row overflows, every later row also leaves the visible
        // range unchanged, and full is never cleared.
        if(usedHeight < visibleHeight)
        {
            visibleCount++;
            lastVisible = items.size() - 1;
        } else
        {
            full = true;
        }
        layout();
    }

    public final void highlight(int index)
    {
        if(index == -1 || index >= items.size())
        {
            return;
        } else
        {
            TextLine item = (TextLine)items.elementAt(index);
            item.highlighted = true;
            return;
        }
    }

    public final void select(int index)
    {
        if(index == -1 || index >= items.size())
            return;
        ((TextLine)items.elementAt(index)).selected = true;
        // Clears the flag on the previously selected row so that only one row stays selected.
        if(selected != index)
        {
            ((TextLine)items.elementAt(selected)).selected = false;
            selected = index;
        }
    }

    public final void selectNext()
    {
        // Stops the selection at the last row that fitted when it was added.
        select(Math.min(lastVisible, selected + 1));
    }

    public final void selectPrevious()
    {
        select(Math.max(0, selected - 1));
    }

    public final void layout()
    {
        // Lines get narrower once the list no longer fits
        lineWidth = full ? screen.pendingWidth - 4 - 2 : screen.pendingWidth;
        int width = lineWidth;
        for(int j = 0; j < items.size(); j++)
        {
            TextLine item = (TextLine)items.elementAt(j);
            // Skips rows already at this width, so only a width change causes their text to be
            // measured again.
            if((item == null) || (width == item.lineWidth))
                continue;
            NamedRegistry registry = item.screen.nextSurface.getInfo();
            item.lineWidth = width;
            // Right-aligns the text with a 5-unit margin, so width 240 and a text width of 40 give
            // position 195.
            item.position = width - 5 - registry.stringWidth(item.text);
        }
    }

    public final int selectionFor(int eventType)
    {
        boolean hasSelection = selected != -1 && selected < items.size();
        // A selection is reported only when bit 0x4000 or bit 0x20 is set and the index is in
        // range.
        if(((eventType & 0x4000) != 0 || (eventType & 0x20) != 0) && hasSelection)
        {
            return selected;
        } else
        {
            return -1;
        }
    }
}
