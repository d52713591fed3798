/*
 * Owns an offscreen bitmap and its canvas that the Screen can draw into, and copies the bitmap
 * back to the owner's surface, splitting the copy when the buffer scrolls with wraparound.
 * pushToOwner redirects the owner's surface and size to this buffer. In the unwrapped case,
 * drawWrapped uses the owner's clip.
 */
package unnamed;

public final class DrawBuffer {

   public Image2 image;
   public Canvas2 surface;
   public boolean wrapped;
   public boolean dirty;
   public int scrollX;
   public int scrollY;
   public int bufferWidth;
   public int bufferHeight;
   private Screen owner;
   private ClipRect clipRect;
   GlyphDrawer blitter;

   public DrawBuffer(Screen owner) {
      this.owner = owner;
      // Reads the owner's clip, which Screen creates in a field initializer before its constructor
      // builds this buffer.
      this.clipRect = this.owner.clip;
   }

   public final void initBuffer(int width, int height) {
      this.dirty = true;
      this.wrapped = false;
      this.scrollX = 0;
      this.scrollY = 0;
      this.bufferWidth = width;
      this.bufferHeight = height;
      this.image = AppContext.imageFactory.createBitmap(width, height);
      this.surface = this.image.getCanvas();
   }

   public final void pushToOwner() {
      this.owner.currentSurface = this.surface;
      this.owner.width = this.bufferWidth;
      this.owner.height = this.bufferHeight;
   }

   public final void drawWrapped(int x, int y) {
      int imageWidth = this.image.getWidth();
      int imageHeight = this.image.getHeight();
      if(this.wrapped) {
         // The buffer wraps at (scrollX, scrollY); draw its four quadrants back in order
         int cx = this.scrollX;
         int cy = this.scrollY;
         int rightWidth = imageWidth - cx;
         int bottomHeight = imageHeight - cy;
         // Example: a 100x80 image scrolled to (30,20) copies 70x60 from (30,20) to (x,y), then
         // 30x60 to (x+70,y), 70x20 to (x,y+60) and 30x20 to (x+70,y+60).
         this.blitter.drawGlyph(this.image, cx, cy, rightWidth, bottomHeight, x, y, 0);
         this.blitter.drawGlyph(this.image, 0, cy, cx, bottomHeight, x + rightWidth, y, 0);
         this.blitter.drawGlyph(this.image, cx, 0, rightWidth, cy, x, y + bottomHeight, 0);
         this.blitter.drawGlyph(this.image, 0, 0, cx, cy, x + rightWidth, y + bottomHeight, 0);
      } else if(this.clipRect.clipToIntersection(x, y, imageWidth, imageHeight)) {
         this.owner.currentSurface.drawBitmap(this.image, x, y);
      }

   }

   public final void resetScroll() {
      this.scrollY = 0;
      this.scrollX = 0;
      this.wrapped = false;
      this.dirty = true;
   }
}
