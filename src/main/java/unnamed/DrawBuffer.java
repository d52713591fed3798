package unnamed;

public final class DrawBuffer {

   public Image2 image;
   public Canvas2 surface;
   public boolean clipped;
   public boolean dirty;
   public int clipX;
   public int clipY;
   public int bufferWidth;
   public int bufferHeight;
   private Screen owner;
   private ClipRect clipRect;
   GlyphDrawer blitter;

   public DrawBuffer(Screen owner) {
      this.owner = owner;
      this.clipRect = this.owner.clip;
   }

   /**
    * Allocates a new image on every call and clears any wrap offset.
    */
   public final void initBuffer(int width, int height) {
      this.dirty = true;
      this.clipped = false;
      this.clipX = 0;
      this.clipY = 0;
      this.bufferWidth = width;
      this.bufferHeight = height;
      this.image = AppContext.imageFactory.createBitmap(width, height);
      this.surface = this.image.getCanvas();
   }

   /**
    * Redirects the owner's drawing onto the offscreen image.
    */
   public final void pushToOwner() {
      this.owner.currentSurface = this.surface;
      this.owner.width = this.bufferWidth;
      this.owner.height = this.bufferHeight;
   }

   public final void drawClipped(int x, int y) {
      int imageWidth = this.image.getWidth();
      int imageHeight = this.image.getHeight();
      if(this.clipped) {
         // The buffer wraps at (clipX, clipY); draw its four quadrants back in order
         int cx = this.clipX;
         int cy = this.clipY;
         int rightWidth = imageWidth - cx;
         int bottomHeight = imageHeight - cy;
         this.blitter.drawGlyph(this.image, cx, cy, rightWidth, bottomHeight, x, y, 0);
         this.blitter.drawGlyph(this.image, 0, cy, cx, bottomHeight, x + rightWidth, y, 0);
         this.blitter.drawGlyph(this.image, cx, 0, rightWidth, cy, x, y + bottomHeight, 0);
         this.blitter.drawGlyph(this.image, 0, 0, cx, cy, x + rightWidth, y + bottomHeight, 0);
      } else if(this.clipRect.fillIntersection(x, y, imageWidth, imageHeight)) {
         this.owner.currentSurface.drawBitmap(this.image, x, y);
      }

   }

   public final void resetClip() {
      this.clipY = 0;
      this.clipX = 0;
      this.clipped = false;
      this.dirty = true;
   }
}
