package unnamed;

/**
 * A sprite that ClickListener plays over the map while moving it from (fromX, fromY) to (toX,
 * toY). Bit 0x2000 of spriteId keeps it alive; an animation id gets its frame count in bits 24-31,
 * and its step runs in bits 16-23 (Menu.nextFrame).
 */
public final class Effect {

   public EngineState engine;
   public Menu sprites;
   public int spriteId;
   public int fromX;
   public int fromY;
   public int toX;
   public int toY;
   public int x;
   public int y;
   public int duration;
   public int startTime;
   /**
    * The frame number of the last step, so a step is taken once per rendered frame.
    */
   public int lastFrame;

   public Effect(EngineState engine, Menu sprites, int spriteId, int fromX, int fromY, int toX, int toY, int duration) {
      this.engine = engine;
      this.sprites = sprites;
      // Bits 13-15 equal to 0x6000 mark an animation id. Example: 0x6005 gets frameCount(5) in
      // bits 24-31.
      this.spriteId = (spriteId & 0xE000) == 0x6000?spriteId | sprites.frameCount(spriteId & 0x1FFF) << 24:spriteId;
      this.x = this.fromX = fromX;
      this.y = this.fromY = fromY;
      this.toX = toX;
      this.toY = toY;
      this.duration = duration;
      // Starts at the current frame, so no step is taken in the frame the effect is made.
      this.lastFrame = engine.frameNumber;
   }
}
