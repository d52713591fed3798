package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sprite set: regions of one image, animations over them, item points and a table of object
 * types. It heads every ObjectType; the session's own set (opcode 110) draws effects.
 * Stream: short image id (-1 for none) and int image version; the sprites as a short array of six
 * values each (imageX, imageY, width, height, offsetX, offsetY); unsigned short animation count,
 * then per animation a short array of its frames (sprite indexes); the item points as two short
 * arrays itemX and itemY; the type table as a short array of object type ids and an int array of
 * their versions. Arrays are in GameMode's readShortArray/readIntArray format.
 * A sprite id 0x6000 | a stands for animation a. The overlay TextBuffer reads the items as text
 * variable ids (itemX) and index hints (itemY).
 */
public final class Menu {

   /**
    * Set by the caller before a draw; an animation drawn with draw starts this many frames later.
    */
   public static int frameOffset;
   public int itemCount;
   public short[] itemX;
   public short[] itemY;
   public TextBuffer textBuffer;
   private EngineState engine;
   private short imageId;
   private int imageVersion;
   private int imageSlot = -1;
   private short[] sprites;
   private short[][] animations;
   private short[] typeIds;
   private int[] typeVersions;
   /**
    * Cache slots of the type table while retained, else null.
    */
   private int[] typeSlots;
   private int refs;
   private boolean loaded;

   public Menu(ObjectType owner, DataInputStream in, EngineState engine) throws IOException {
      this.engine = engine;
      this.imageId = in.readShort();
      this.imageVersion = in.readInt();
      this.sprites = GameMode.readShortArray(in);
      this.animations = new short[in.readUnsignedShort()][];
      for(int i = 0; i < this.animations.length; ++i) {
         this.animations[i] = GameMode.readShortArray(in);
      }

      this.itemX = GameMode.readShortArray(in);
      this.itemY = GameMode.readShortArray(in);
      this.itemCount = this.itemX.length;
      this.typeIds = GameMode.readShortArray(in);
      this.typeVersions = GameMode.readIntArray(in);
   }

   /**
    * Draws the sprite with its offset at (x, y); -1 draws nothing. An animation shows one frame per
    * engine frame. A draw waits for the image to arrive.
    */
   public final void draw(int sprite, int x, int y) {
      // Only the low 16 bits are tested, so effect ids with step and count in the high bits still
      // match. 0x6003 is animation 3, and up to 8192 animations fit.
      if((sprite & 0xE000) == 0x6000) {
         short[] frames = this.animations[sprite & 0x1FFF];
         // With 4 frames, frame number 10 and offset 1, this shows frame index 3.
         sprite = frames[(this.engine.frameNumber + frameOffset) % frames.length];
      }

      // imageSlot stays -1 until the first retain, and always for a set without an image.
      if(sprite != -1 && this.imageSlot != -1) {
         // Six shorts per sprite, so sprite 2 starts at index 12.
         int i = sprite * 6;
         short[] s = this.sprites;
         this.engine.screen.blitter.drawGlyph(this.engine.cache.getImage(this.imageSlot), s[i], s[i + 1], s[i + 2], s[i + 3], x + s[i + 4], y + s[i + 5], 0);
      }
   }

   public final void drawFrame(int animation, int step, int x, int y) {
      this.draw(this.animations[animation][step], x, y);
   }

   /**
    * Draws an effect id: an animation at the step in bits 16-23, or a plain sprite.
    */
   public final void drawAnimated(int spriteId, int x, int y) {
      if((spriteId & 0xE000) == 0x6000) {
         // The step comes from the id, not from the engine clock as in draw.
         this.drawFrame(spriteId & 0x1FFF, spriteId >> 16 & 0xFF, x, y);
      } else {
         this.draw(spriteId, x, y);
      }
   }

   /**
    * Effect ids carry the step in bits 16-23 and the frame count in bits 24-31 (see Effect).
    * Returns the id of the next step, or the id itself at the last one.
    */
   public static int nextFrame(int spriteId) {
      // With a count of 3, step 1 becomes step 2, and step 2 stays. The >>> keeps counts above 127
      // positive.
      return (spriteId >> 16 & 0xFF) + 1 < spriteId >>> 24?spriteId + 0x10000:spriteId;
   }

   public final int frameCount(int animation) {
      return this.animations[animation].length;
   }

   public final int offsetX(int sprite) {
      return this.field(sprite, 4);
   }

   public final int offsetY(int sprite) {
      return this.field(sprite, 5);
   }

   public final int width(int sprite) {
      return this.field(sprite, 2);
   }

   public final int height(int sprite) {
      return this.field(sprite, 3);
   }

   // An animation answers with its first frame; -1 with 0.
   private int field(int sprite, int column) {
      if((sprite & 0xE000) == 0x6000) {
         sprite = this.animations[sprite & 0x1FFF][0];
      }

      // Columns follow the stream's six-value layout: 2 width, 3 height, 4 and 5 the offsets.
      return sprite == -1?0:this.sprites[sprite * 6 + column];
   }

   /**
    * Opcode 28 moves one item point.
    */
   public final void setPosition(int item, int x, int y) {
      // The casts keep only the low 16 bits of each coordinate.
      this.itemX[item] = (short)x;
      this.itemY[item] = (short)y;
   }

   /**
    * The type at this index of the table; blocks until it has arrived. Only valid while retained.
    */
   public final ObjectType getType(int index) {
      return this.engine.cache.getPotype(this.typeSlots[index]);
   }

   /**
    * The first retain claims the image and the type table in the resource cache, so whatever
    * another set releases meanwhile stays cached. Each claim counts toward the cache's pending
    * batch until load.
    */
   public final void retain() {
      // The post-increment makes only the 0 to 1 step claim anything. Later retains just count.
      if(this.refs++ == 0) {
         ResourceCache cache = this.engine.cache;
         if(this.imageId != -1) {
            this.imageSlot = cache.acquireImage(this.imageId, this.imageVersion);
         }

         // Slots keep the stream's table order, so getType(i) answers for typeIds[i].
         this.typeSlots = new int[this.typeIds.length];
         for(int i = 0; i < this.typeIds.length; ++i) {
            this.typeSlots[i] = cache.acquirePotype(this.typeIds[i], this.typeVersions[i], false);
         }

         // Each new claim must be loaded again, so load runs once per retain cycle.
         this.loaded = false;
      }
   }

   /**
    * The last release frees the type slots; the image stays cached.
    */
   public final void release() {
      // Only the step from 1 to 0 unpins. Earlier releases just count down.
      if(--this.refs == 0) {
         for(int i = 0; i < this.typeSlots.length; ++i) {
            this.engine.cache.unpinPotype(this.typeSlots[i]);
         }

         this.typeSlots = null;
         // The overlay text goes with the slots and is rebuilt after the next retain.
         this.textBuffer = null;
      }
   }

   /**
    * Asks the session for the claimed resources still missing (the image as resource kind 1) and
    * counts the others as arrived. Only the first load after a claim does this.
    */
   public final void load() {
      // The type loop below reads typeSlots, so load is only valid after retain.
      if(this.loaded) {
         return;
      }

      this.loaded = true;
      ResourceCache cache = this.engine.cache;
      if(this.imageId != -1) {
         if(cache.images[this.imageSlot] == null) {
            this.engine.session.requestResource(1, this.imageId, this.imageVersion);
         } else {
            cache.tryFlushPending();
         }
      }

      for(int i = 0; i < this.typeSlots.length; ++i) {
         cache.flushPotype(this.typeSlots[i]);
      }
   }
}
