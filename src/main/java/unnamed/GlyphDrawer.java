package unnamed;

public final class GlyphDrawer
{
    Screen context;
    ClipRect clip;
    DrawBuffer shadow;

    public GlyphDrawer(Screen a_rs)
    {
        context = a_rs;
        clip = context.clip;
    }

    public final void drawGlyph(Image2 image, int srcX, int srcY, int width, int height, int destX, int destY, int transform)
    {
        if(image == null) return;     
        // Wrapped drawing applies only when the target is the shadow buffer's surface and that
        // buffer is scrolled; with zero scroll the direct path is used.
        boolean drawmode = context.currentSurface == this.shadow.surface && (this.shadow.clipX != 0 || this.shadow.clipY != 0);

        if(drawmode == false)
        {
            if(clip.fillIntersection(destX, destY, width, height))
            {
                // Without the extended mode, the whole atlas is drawn shifted so its srcX, srcY
                // corner lands on destX, destY.
                if(Settings.extended)
                {
                    context.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, destX, destY);
                }
                else
                {
                    context.currentSurface.drawBitmap(image, destX - srcX, destY - srcY);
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
    		// The glyph rectangle is intersected with the clip; an inactive clip or an empty
    		// overlap draws nothing.
    		int destRight = destX + width;
    		int destBottom = destY + height;

    		if (destX > visibleX) visibleX = destX;
    		if (destY > visibleY) visibleY = destY;

    		if (destRight < visibleRight) visibleRight = destRight;
    		if (destBottom < visibleBottom) visibleBottom = destBottom;

    		boolean clip_visible = (clipActive && (visibleRight - visibleX > 0) && (visibleBottom - visibleY > 0));

    		if(clip_visible == false)
            {
                return;
            }
            
            // saved is the clip itself; the pending fields snapshot its bounds so that
            // applyPending can restore them after each scrollBy.
            ClipRect saved = clip;
            saved.pendingActive = saved.active;
            saved.pendingX = saved.x;
            saved.pendingY = saved.y;
            saved.pendingWidth = saved.width;
            saved.pendingHeight = saved.height;
            saved.pendingRight = saved.right;
            saved.pendingBottom = saved.bottom;
            
            bufferWidth = this.shadow.image.getWidth();
            bufferHeight = this.shadow.image.getHeight();
            scrollX = this.shadow.clipX;
            scrollY = this.shadow.clipY;
            
            // wrapX is the screen column where the buffer wraps. With a width of 256 and scrollX
            // of 200 it is 56, so a 10-wide glyph at x 50 is split.
            wrapX = bufferWidth - scrollX;
            wrapY = bufferHeight - scrollY;
            drawX = destX + scrollX;
            drawY = destY + scrollY;
            
            offsetX = scrollX;
            offsetY = scrollY;
            
            // The checks are strict, so a glyph ending exactly on the edge is not split.
            splitX = wrapX > destX && wrapX < destX + width;
            splitY = wrapY > destY && wrapY < destY + height;
            
            if(!splitX && !splitY)
            {
                // A glyph wholly past the edge is moved back one buffer length, for example 260
                // becomes 4.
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
                    context.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, drawX, drawY);
                }
                else
                {
                    context.currentSurface.drawBitmap(image, drawX - srcX, drawY - srcY);
                }
            }
            else
            {
                // Square #1
                // Each of the four tile positions gets its own shifted clip, and the clip is
                // restored before the next one. The split path always draws the region.
                if(this.clip.scrollBy(scrollX, scrollY))
                {
                    context.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, drawX, drawY);
                }
                this.clip.applyPending();
                
                // Square #2
                if(this.clip.scrollBy(scrollX - bufferWidth, scrollY))
                {
                    context.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, drawX - bufferWidth, drawY);
                }
                this.clip.applyPending();
                
                // Square #3
                if(this.clip.scrollBy(scrollX, scrollY - bufferHeight))
                {
                    context.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, drawX, drawY - bufferHeight);
                }
                this.clip.applyPending();
                
                // Square #4
                if(this.clip.scrollBy(scrollX - bufferWidth, scrollY - bufferHeight))
                {
                    context.currentSurface.drawBitmapRegion(image, srcX, srcY, width, height, transform, drawX - bufferWidth, drawY - bufferHeight);
                }
            }
            this.clip.applyPending();
        }
    }

    /**
     * This returns null on any load failure; drawGlyph ignores null images.
     */
    public static Image2 loadFont(String a_resname)
    {
        Image2 img = null;

        try
        {
            img = AppContext.imageFactory.loadBitmap(a_resname);
        }
        catch(Throwable ex)
        {
        }
        
        return img;
    }
}
