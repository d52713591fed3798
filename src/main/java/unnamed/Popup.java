package unnamed;

/**
 * A text that ClickListener moves over the map from (fromX, fromY) to (toX, toY), in map pixels.
 * startTime 0 means not started; duration 0 means finished.
 */
public final class Popup {

   public EngineState engine;
   public ItemLoader font;
   public String text;
   public int alignX;
   public int alignY;
   public int fromX;
   public int fromY;
   public int toX;
   public int toY;
   public int x;
   public int y;
   public int duration;
   public int startTime;

   /**
    * The anchor packs the horizontal alignment in bits 0-1 and the vertical one in bits 2-3, turned
    * into ItemLoader alignments as for the object labels.
    */
   public Popup(EngineState engine, ItemLoader font, int anchor, String text, int fromX, int fromY, int toX, int toY, int duration) {
      this.engine = engine;
      this.font = font;
      this.text = text;
      // Binary minus binds tighter than &, so this is (2 - anchor) & 3. Alignment bits 0, 1, 2 and
      // 3 become 2, 1, 0 and 3.
      this.alignX = 2 - anchor & 3;
      // The same mapping for bits 2-3.
      this.alignY = 2 - (anchor >>> 2) & 3;
      // Both the drawn position and the start point begin at from. startTime stays 0, so the popup
      // is not yet started.
      this.x = this.fromX = fromX;
      this.y = this.fromY = fromY;
      this.toX = toX;
      this.toY = toY;
      this.duration = duration;
   }
}
