/*
 * Tracks a clip rectangle for the owning Screen and pushes it onto the owner's current surface.
 * setRect computes the edges, optionally clamps them to the screen, and marks the rectangle active
 * only when it has a positive area; apply then sets the surface clip. clipToIntersection narrows
 * the surface clip to an overlap without changing the fields, so callers follow it with apply to
 * restore the full rectangle. The saved and stored copies are only read here, by restoreSaved and
 * applyStored.
 */
package unnamed;

/**
 * Three copies of the rectangle: saved, stored and current. Only the current one affects
 * drawing.
 */
public final class ClipRect {

   public boolean savedActive;
   public int savedX;
   public int savedY;
   public int savedWidth;
   public int savedHeight;
   public int savedRight;
   public int savedBottom;
   public boolean storedActive;
   public int storedX;
   public int storedY;
   public int storedWidth;
   public int storedHeight;
   public int storedRight;
   public int storedBottom;
   public boolean active;
   public int x;
   public int y;
   public int width;
   public int height;
   public int right;
   public int bottom;
   private Screen owner;

   public ClipRect(Screen owner) {
      this.owner = owner;
   }

   public final void restoreSaved() {
      this.active = this.savedActive;
      this.x = this.savedX;
      this.y = this.savedY;
      this.width = this.savedWidth;
      this.height = this.savedHeight;
      this.right = this.savedRight;
      this.bottom = this.savedBottom;
      this.apply();
   }

   public final void applyStored() {
      this.active = this.storedActive;
      this.x = this.storedX;
      this.y = this.storedY;
      this.width = this.storedWidth;
      this.height = this.storedHeight;
      this.right = this.storedRight;
      this.bottom = this.storedBottom;
      this.apply();
   }

   public final boolean setRect(int[] rect) {
      return this.setRect(rect[0], rect[1], rect[2], rect[3]);
   }

   /**
    * Example with clamping on a 40x30 screen: setRect(-10, 5, 50, 20) gives right 40 and bottom
    * 25, then x becomes 0, so width is 40 and height is 20.
    */
   public final boolean setRect(int newX, int newY, int newWidth, int newHeight) {
      this.x = newX;
      this.y = newY;
      this.right = newX + newWidth;
      this.bottom = newY + newHeight;
      if(ClipSettings.clampToScreen) {
         if(this.x < 0) {
            this.x = 0;
         }

         if(this.right > this.owner.width) {
            this.right = this.owner.width;
         }

         if(this.y < 0) {
            this.y = 0;
         }

         if(this.bottom > this.owner.height) {
            this.bottom = this.owner.height;
         }

         // Width and height are recomputed from the clamped edges, so a rectangle lying fully off
         // screen ends with zero or negative size.
         this.width = this.right - this.x;
         this.height = this.bottom - this.y;
      } else {
         this.width = newWidth;
         this.height = newHeight;
      }

      // An empty rectangle is inactive; apply then leaves the surface clip as it was and returns
      // false.
      this.active = this.width > 0 && this.height > 0;
      return this.apply();
   }

   public final boolean apply() {
      if(this.active) {
         this.owner.currentSurface.setClip(this.x, this.y, this.width, this.height);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Example: clip (0,0,100,50) and rect (80,40,40,20) overlap at 80,40 with size 20x10.
    */
   public final boolean clipToIntersection(int left, int top, int w, int h) {
      if(this.active) {
         int maxLeft = left > this.x?left:this.x;
         int maxTop = top > this.y?top:this.y;
         int minRight = left + w < this.right?left + w:this.right;
         int minBottom = top + h < this.bottom?top + h:this.bottom;
         int fillWidth = minRight - maxLeft;
         int fillHeight = minBottom - maxTop;
         if(fillWidth > 0 && fillHeight > 0) {
            this.owner.currentSurface.setClip(maxLeft, maxTop, fillWidth, fillHeight);
            return true;
         }
      }

      return false;
   }

   /**
    * A coordinate wraps only when it exceeds the screen size, and only once; negative results are
    * left for setRect to clamp. With width 100, x 90 and dx 20, the new x is 10.
    */
   public final boolean scrollBy(int dx, int dy) {
      int newX = this.x + dx;
      int newY = this.y + dy;
      if(newX > this.owner.width) {
         newX -= this.owner.width;
      }

      if(newY > this.owner.height) {
         newY -= this.owner.height;
      }

      return this.setRect(newX, newY, this.width, this.height);
   }

   public final void resetFull() {
      this.setRect(0, 0, this.owner.width, this.owner.height);
   }
}
