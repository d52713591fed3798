/*
 * Draws a rectangular region of an image onto the screen's current surface, limited by the clip
 * rectangle it shares with the screen. When the target is a scrolled wrap-around buffer, the
 * destination is shifted by the scroll offset and wrapped by the buffer's size. A glyph that
 * straddles the wrap seam is drawn at four tile positions, each with its own shifted clip. The
 * clip's bounds are saved into its saved fields before any shift and restored afterwards.
 * Settings.extended chooses between region drawing with a transform and a plain whole-bitmap draw.
 */
package unnamed;

public final class GlyphDrawer
{
    Screen screen;
    ClipRect clip;
    DrawBuffer buffer;

    public GlyphDrawer(Screen screen)
    {
        this.screen = screen;
        // This is the screen's own clip object, so the scrollBy and restoreSaved calls below
        // change the screen's clip state.
        clip = this.screen.clip;
    }

    public final void drawGlyph(Image2 image, int srcX, int srcY, int width, int height, int destX, int destY, int transform)
    {
        // A null image draws nothing, which also covers a failed loadImage.
        if(image == null) return;     
        // Wrapped drawing applies only when the target is the buffer's surface and that
        // buffer is scrolled; with zero scroll the direct path is used.
        boolean wrapped = screen.currentSurface == this.buffer.surface && (this.buffer.scrollX != 0 || this.buffer.scrollY != 0);

        if(wrapped == false)
        {
            if(clip.clipToIntersection(destX, destY, width, height))
            {
                if(Settings.extended)
                {
                    screen.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, destX, destY);
                }
                else
                {
                    // Without region support the whole bitmap is placed so that source pixel
                    // (srcX, srcY) lands at (destX, destY). For example, src 16,0 and dest 100,50
                    // put the bitmap at 84,50. The transform is ignored on this path.
                    screen.currentSurface.drawBitmap(image, destX - srcX, destY - srcY);
                }
            }
        }
        else
        {
            // the target is a wrapping scroll buffer: a glyph crossing its
            // edges is drawn once for every tile it touches
            int bufferWidth;
            int bufferHeight;
            int scrollX;
            int scrollY;
            int wrapX;
            int wrapY;
            int drawX;
            int drawY;
            int offsetX;
            int offsetY;
            boolean splitX;
            boolean splitY;
            
            ClipRect area = clip;
    		boolean clipActive = area.active;
    		int visibleX = area.x;
    		int visibleY = area.y;
    		int visibleRight = area.right;
    		int visibleBottom = area.bottom;
    		// Visibility is tested locally by intersecting the destination with the clip bounds,
    		// without changing the clip. For example, clip x 0..240 and dest 230 with width 20
    		// give 230..240, which is visible. An inactive clip or an empty overlap returns early.
    		int destRight = destX + width;
    		int destBottom = destY + height;

    		if (destX > visibleX) visibleX = destX;
    		if (destY > visibleY) visibleY = destY;

    		if (destRight < visibleRight) visibleRight = destRight;
    		if (destBottom < visibleBottom) visibleBottom = destBottom;

    		boolean visible = (clipActive && (visibleRight - visibleX > 0) && (visibleBottom - visibleY > 0));

    		if(visible == false)
            {
                return;
            }
            
            // saved is the clip itself; its saved fields snapshot its bounds so that
            // restoreSaved can restore them after each scrollBy.
            ClipRect saved = clip;
            saved.savedActive = saved.active;
            saved.savedX = saved.x;
            saved.savedY = saved.y;
            saved.savedWidth = saved.width;
            saved.savedHeight = saved.height;
            saved.savedRight = saved.right;
            saved.savedBottom = saved.bottom;
            
            bufferWidth = this.buffer.image.getWidth();
            bufferHeight = this.buffer.image.getHeight();
            scrollX = this.buffer.scrollX;
            scrollY = this.buffer.scrollY;
            
            // wrapX is the destination x where scrolled content crosses the buffer's right edge.
            // For example, width 240 and scroll 40 give 200, so a glyph at 195 with width 10 is
            // split.
            wrapX = bufferWidth - scrollX;
            wrapY = bufferHeight - scrollY;
            drawX = destX + scrollX;
            drawY = destY + scrollY;
            
            offsetX = scrollX;
            offsetY = scrollY;
            
            // The strict comparisons mean a glyph that ends exactly at wrapX is not split.
            splitX = wrapX > destX && wrapX < destX + width;
            splitY = wrapY > destY && wrapY < destY + height;
            
            if(!splitX && !splitY)
            {
                // This wraps back by one buffer width. For example, destX 210 with scroll 40 gives
                // drawX 250, which becomes 10, and offsetX becomes -200. The clip moves by the
                // same offset so that it stays aligned with the glyph.
                if(drawX >= bufferWidth)
                {
                    drawX -= bufferWidth;
                    offsetX = scrollX - bufferWidth;
                }
    
                if(drawY >= bufferHeight)
                {
                    drawY -= bufferHeight;
                    offsetY = scrollY - bufferHeight;
                }
    
                this.clip.scrollBy(offsetX, offsetY);
                
                if(Settings.extended)
                {
                    screen.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, drawX, drawY);
                }
                else
                {
                    screen.currentSurface.drawBitmap(image, drawX - srcX, drawY - srcY);
                }
            }
            else
            {
                // Square #1
                // Each of the four tile positions gets its own shifted clip, and the clip is
                // restored before the next one. The split path always draws the region.
                if(this.clip.scrollBy(scrollX, scrollY))
                {
                    // Square 1 is the unwrapped position. Each later square subtracts the buffer
                    // width, the height, or both, so each part of the glyph lands in its wrapped
                    // tile. A square is drawn only if its scrollBy returns true.
                    screen.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, drawX, drawY);
                }
                this.clip.restoreSaved();
                
                // Square #2
                if(this.clip.scrollBy(scrollX - bufferWidth, scrollY))
                {
                    screen.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, drawX - bufferWidth, drawY);
                }
                this.clip.restoreSaved();
                
                // Square #3
                if(this.clip.scrollBy(scrollX, scrollY - bufferHeight))
                {
                    screen.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, drawX, drawY - bufferHeight);
                }
                this.clip.restoreSaved();
                
                // Square #4
                if(this.clip.scrollBy(scrollX - bufferWidth, scrollY - bufferHeight))
                {
                    screen.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, drawX - bufferWidth, drawY - bufferHeight);
                }
            }
            // This also undoes the single-draw path's scrollBy, so the screen's clip is left as it
            // was found.
            this.clip.restoreSaved();
        }
    }

    public static Image2 loadImage(String name)
    {
        Image2 img = null;

        try
        {
            // Any Throwable during loading is swallowed and null is returned.
            img = AppContext.imageFactory.loadBitmap(name);
        }
        catch(Throwable ex)
        {
        }
        
        return img;
    }
}
