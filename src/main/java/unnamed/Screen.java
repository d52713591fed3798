/*
 * Holds the current drawing surface and its size, with next values that commit copies in, and
 * wires together the clip, the offscreen buffer and the glyph blitter. Fill methods draw through
 * the clip: fillClipped narrows it to each rectangle, then apply restores it.
 */
package unnamed;

public final class Screen {

   public int offsetX;
   public int offsetY;
   public int pendingWidth;
   public int pendingHeight;
   public int width;
   public int height;
   public Canvas2 currentSurface;
   public Canvas2 nextSurface;
   public DrawBuffer drawBuffer;
   public ClipRect clip = new ClipRect(this);
   public GlyphDrawer blitter;

   public Screen() {
      this.drawBuffer = new DrawBuffer(this);
      this.blitter = new GlyphDrawer(this);
      this.drawBuffer.blitter = this.blitter;
      this.blitter.buffer = this.drawBuffer;
   }

   public final void commit() {
      this.currentSurface = this.nextSurface;
      this.width = this.pendingWidth;
      this.height = this.pendingHeight;
   }

   public final void setColor(int color) {
      this.currentSurface.setColor(color);
   }

   public final void fillClipped(int x, int y, int w, int h) {
      if(this.clip.clipToIntersection(x, y, w, h)) {
         this.currentSurface.fillRect(x, y, w, h);
      }

      this.clip.apply();
   }

   /**
    * Paints the clip rectangle with colour 0, which stays the surface colour afterwards.
    */
   public final void clearAll() {
      this.currentSurface.setColor(0);
      this.currentSurface.fillRect(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
   }

   // Fills the clip area around the given rectangle
   public final void drawFrame(int x, int y, int w, int h) {
      // Fills the bands above, left, right and below; the top and bottom bands span the clip.
      this.fillClipped(this.clip.x, this.clip.y, this.clip.width, y - this.clip.y);
      this.fillClipped(this.clip.x, y, x - this.clip.x, h);
      this.fillClipped(x + w, y, this.clip.right - (x + w), h);
      // Example: a clip of 0,0 sized 100x80 around 20,10 sized 30x40 fills 100x10 above, 20x40
      // left, 50x40 right and 100x30 below; bands with no area draw nothing.
      this.fillClipped(this.clip.x, y + h, this.clip.width, this.clip.bottom - (y + h));
   }

   public final void fillClip() {
      this.currentSurface.fillRect(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
   }
}
