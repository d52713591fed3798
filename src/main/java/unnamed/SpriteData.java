package unnamed;

/**
 * An object on the map, a node of ClickListener's NodeList. The list is kept in ascending
 * sortKey, which is the draw order: objects lower on the map are drawn later.
 */
public final class SpriteData {

   public int id;
   /**
    * Bit 0 hidden, 2 animated, 4 not counted as busy; 8 to 128 are kinds the selectors look for.
    */
   public int flags;
   public int frame;
   public int animStep = -1;
   /**
    * The frame of the last animation step, so each object steps once a frame.
    */
   public int lastStepFrame = -1;
   /**
    * Frame drawn under the sprite, -1 for none.
    */
   public int effect;
   /**
    * Frame drawn over the sprite, -1 for none.
    */
   public int extra;
   /**
    * Cursor frame shown while hovered, -1 for none.
    */
   public int hoverCursor;
   public String labelA;
   public String labelB;
   public String labelC;
   public ObjectType type;
   public int pixelX;
   public int pixelY;
   public int tileX;
   public int tileY;
   public int cellX;
   public int cellY;
   public int fromX;
   public int fromY;
   public int toX;
   public int toY;
   public byte[] path;
   public int param;
   /**
    * 0 idle, 1 moving from (fromX, fromY) to (toX, toY).
    */
   public int motion;
   public int startTime;
   public int duration;
   public int phaseTime;
   public boolean visible;
   public boolean removable;
   public int sortKey;
   public SpriteData next;
   public SpriteData prev;

   /**
    * A detached object that absorbs updates for unknown ids.
    */
   public SpriteData() {
   }

   /**
    * sortKey stays 0 here until updateSortKey is called.
    */
   public SpriteData(int id, int flags, int frame, int hoverCursor, String labelA, String labelB, String labelC, ObjectType type, int pixelX, int pixelY, int tileX, int tileY, int cellX, int cellY, int effect, int extra) {
      this.id = id;
      this.flags = flags;
      this.frame = frame;
      this.hoverCursor = hoverCursor;
      this.labelA = labelA;
      this.labelB = labelB;
      this.labelC = labelC;
      this.type = type;
      // A new object starts at rest: the start and end of a move equal its position, so there is
      // no pending displacement.
      this.fromX = this.toX = this.pixelX = pixelX;
      this.fromY = this.toY = this.pixelY = pixelY;
      this.tileX = tileX;
      this.tileY = tileY;
      this.cellX = cellX;
      this.cellY = cellY;
      this.effect = effect;
      this.extra = extra;
   }

   /**
    * The draw order is the pixel row, on the same scale as TileMap's decoration orders.
    */
   public final void updateSortKey() {
      // For example, an object at pixelY 120 sorts after a decoration of order 100 and before one
      // of order 150.
      this.sortKey = this.pixelY;
   }
}
