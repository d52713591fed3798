package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A dialog sent by the server: a titled box of items, each running a script when chosen. It is
 * kept in ResourceCache.entries under its 14-bit id (scripts select it as 0x4000 | id) and shown
 * by ClickListener.setDialog.
 * Stream (see load): int length of the rest, so skip can pass over it; UTF title; short object
 * type id, -1 for none, and when present its int version (the type's string array
 * IdConstantsA.HELP_TEXTS holds one help text per item); unsigned byte item count; per item a UTF
 * label and the short id of the script it runs (-1 for none).
 */
public final class Dialog {

   public int id;
   public String title;
   public boolean overlay;
   public boolean replacesSaved;
   public boolean hasTextInput;
   public ObjectType type;
   public int selectedIndex;
   /**
    * True while ClickListener shows it.
    */
   public boolean active;
   private EngineState engine;
   private String[] labels;
   private short[] scripts;
   private boolean hidden;
   private boolean disabled;
   private boolean frozen;
   private boolean mirrored;
   private boolean onTop;
   private boolean inRow;
   /**
    * A percentage; it changes in steps of 25 and never goes below 25.
    */
   private int scale = 100;
   /**
    * Fade levels run from 0 (black) to 256 (full colour), from fadeFrom to fadeTo in 500 ms.
    */
   private int fadeFrom = 256;
   private int fadeTo = 256;
   private int fadeStart;
   // The layout of the last paint, used by handleTouch.
   private int boxX;
   private int boxWidth;
   private int itemsY;
   private int itemWidth;
   private int itemHeight;

   /**
    * Opcode 50: the three flags come from the flag byte (bits 2, 8 and 16).
    */
   public Dialog(EngineState engine, short id, boolean overlay, boolean replacesSaved, boolean hasTextInput, DataInputStream in) throws IOException {
      this.engine = engine;
      this.id = id;
      this.overlay = overlay;
      this.replacesSaved = replacesSaved;
      this.hasTextInput = hasTextInput;
      this.load(in);
   }

   /**
    * Opcode 55: an inline dialog has no id and none of the three flags.
    */
   public Dialog(DataInputStream in, EngineState engine) throws IOException {
      this(engine, (short)-1, false, false, false, in);
   }

   public static void skip(DataInputStream in) throws IOException {
      in.skipBytes(in.readInt());
   }

   /**
    * Reads the dialog's contents; opcode 54 reloads the shown dialog this way.
    */
   public final void load(DataInputStream in) throws IOException {
      // The length only serves skip; load reads every field itself.
      in.readInt();
      this.title = in.readUTF();
      short typeId = in.readShort();
      this.type = null;
      if(typeId != -1) {
         ResourceCache cache = this.engine.cache;
         // The slot is pinned from acquire to unpin; the type stays referenced after the unpin.
         int slot = cache.acquirePotype(typeId, in.readInt(), false);
         cache.flushPotype(slot);
         this.type = cache.getPotype(slot);
         cache.unpinPotype(slot);
      }

      // At most 255 items.
      int count = in.readUnsignedByte();
      this.labels = new String[count];
      this.scripts = new short[count];
      for(int i = 0; i < count; ++i) {
         this.labels[i] = in.readUTF();
         this.scripts[i] = in.readShort();
      }

      // The new item list may be shorter than the old one, so the selection starts again at 0.
      this.selectedIndex = 0;
   }

   /**
    * The script of the selected item.
    */
   public final int selectedScript() {
      // -1 when the dialog has no items.
      return this.selectedIndex < this.scripts.length?this.scripts[this.selectedIndex]:-1;
   }

   public final void show() {
      this.hidden = false;
   }

   public final void hide() {
      this.hidden = true;
   }

   public final void enable() {
      this.disabled = false;
   }

   /**
    * A disabled dialog is drawn grey and lets touches through.
    */
   public final void disable() {
      this.disabled = true;
   }

   /**
    * A frozen dialog takes touches but does not act on them.
    */
   public final void freeze() {
      this.frozen = true;
   }

   public final void unfreeze() {
      this.frozen = false;
   }

   public final void scaleUp() {
      this.scale += 25;
   }

   public final void scaleDown() {
      if(this.scale > 25) {
         this.scale -= 25;
      }
   }

   /**
    * Moves the box between the bottom and the top of the screen.
    */
   public final void flipY() {
      this.onTop = !this.onTop;
   }

   /**
    * Mirrors the text between left and right alignment.
    */
   public final void flipX() {
      this.mirrored = !this.mirrored;
   }

   /**
    * Turns the item list between a column and a row.
    */
   public final void rotate() {
      this.inRow = !this.inRow;
   }

   /**
    * Dims the dialog to half its colour.
    */
   public final void fade() {
      this.startFade(128, 128);
   }

   public final void fadeIn() {
      this.startFade(0, 256);
   }

   public final void fadeOut() {
      this.startFade(256, 0);
   }

   private void startFade(int from, int to) {
      this.fadeFrom = from;
      this.fadeTo = to;
      this.fadeStart = this.engine.time;
   }

   /**
    * Drops it from the dialog table, and from the screen when shown.
    */
   public final void remove() {
      this.engine.cache.removeEntry(this.id);
      if(this.engine.mapView.getDialog() == this) {
         this.engine.mapView.setDialog(null);
      }
   }

   /**
    * Opcode 115: short id, selected index, flags (1 shown, 2 hidden, 4 disabled, 8 frozen).
    */
   public final byte[] serialize() {
      // The id is written as a big-endian short and selectedIndex is cut to a byte. Example: id
      // 0x0123, shown and frozen, gives 0x01, 0x23, index, 9.
      return new byte[]{(byte)(this.id >> 8), (byte)this.id, (byte)this.selectedIndex, (byte)((this.active?1:0) | (this.hidden?2:0) | (this.disabled?4:0) | (this.frozen?8:0))};
   }

   public final void onShow() {
      this.active = true;
   }

   public final void onShown() {
      this.engine.renderThread.requestRepaint();
   }

   public final void onHide() {
      this.active = false;
   }

   /**
    * Forgets the layout, so a hidden dialog takes no touches.
    */
   public final void onHidden() {
      // With boxWidth 0, the x range that handleTouch accepts is empty.
      this.boxWidth = 0;
   }

   /**
    * Called when ClickListener drops it; a later showing starts unselected and unfaded.
    */
   public final void dispose() {
      this.selectedIndex = 0;
      this.fadeFrom = this.fadeTo = 256;
   }

   /**
    * Draws the box on the screen, on black unless it is an overlay: the title, then the items with
    * the selected one highlighted, in font 0 when loaded, else in the canvas font.
    */
   public final void paint() {
      Screen screen = this.engine.screen;
      Canvas2 canvas = screen.currentSurface;
      int elapsed = this.engine.time - this.fadeStart;
      // Linear over 500 ms. Example: fadeIn 250 ms in gives 0 + 256 * 250 / 500 = 128. From 500 ms
      // on it is exactly fadeTo.
      int level = elapsed >= 500?this.fadeTo:this.fadeFrom + (this.fadeTo - this.fadeFrom) * elapsed / 500;
      // While the fade runs, a repaint is asked for every frame so that it keeps moving.
      if(level != this.fadeTo) {
         this.engine.renderThread.requestRepaint();
      }

      // Cleared before the early return, so a hidden or fully faded dialog takes no touches.
      this.boxWidth = 0;
      screen.clip.resetFull();
      if(!this.overlay) {
         // A full dialog covers the screen; an overlay shows over what was drawn before.
         screen.clearAll();
      }

      if(this.hidden || level <= 0) {
         return;
      }

      ItemLoader font = this.engine.getFont(0);
      int count = this.labels.length;
      // The font height plus 4, scaled. Example: height 12 at scale 150 gives 16 * 150 / 100 = 24.
      int lineHeight = ((font != null?font.getHeight():canvas.getInfo().getHeight()) + 4) * this.scale / 100;
      // An 8-pixel margin on each side, scaled. Example: a 240-wide screen at scale 100 gives
      // width 224 and x 8.
      int width = (screen.width - 16) * this.scale / 100;
      // A row layout has the title line and one line of items; a column layout has the title and
      // one line per item.
      int height = lineHeight * (this.inRow?2:count + 1);
      int x = (screen.width - width) / 2;
      // 8 pixels from the top, or 8 pixels from the bottom.
      int y = this.onTop?8:screen.height - height - 8;
      canvas.setColor(fadeColor(this.disabled?0x404040:0x202048, level));
      canvas.fillRect(x, y, width, height);
      canvas.setColor(fadeColor(0xffffff, level));
      canvas.drawRect(x, y, width - 1, height - 1);
      this.drawText(font, canvas, this.title, x + width / 2, y + lineHeight / 2, 1, level);
      // In a row the items share the width. The count check keeps an empty list from dividing by
      // zero.
      this.itemWidth = this.inRow && count > 0?width / count:width;
      this.itemHeight = lineHeight;
      this.itemsY = y + lineHeight;
      for(int i = 0; i < count; ++i) {
         int itemX = this.inRow?x + i * this.itemWidth:x;
         int itemY = this.inRow?this.itemsY:this.itemsY + i * lineHeight;
         if(i == this.selectedIndex) {
            canvas.setColor(fadeColor(0x4060a0, level));
            canvas.fillRect(itemX + 2, itemY, this.itemWidth - 4, lineHeight);
         }

         // Mirrored text is right-aligned (align 2) 4 pixels inside the item; otherwise it is
         // left-aligned (align 0).
         this.drawText(font, canvas, this.labels[i], this.mirrored?itemX + this.itemWidth - 4:itemX + 4, itemY + lineHeight / 2, this.mirrored?2:0, level);
      }

      this.boxX = x;
      this.boxWidth = width;
   }

   private void drawText(ItemLoader font, Canvas2 canvas, String text, int x, int y, int align, int level) {
      if(font != null) {
         font.draw(text, x, y, align, 1);
         // Glyphs narrow the surface clip; the full clip is restored for the next fill.
         this.engine.screen.clip.apply();
      } else {
         NamedRegistry info = canvas.getInfo();
         canvas.setColor(fadeColor(this.disabled?0xa0a0a0:0xffffff, level));
         // The x offset is the string width shifted by ALIGN_SHIFTS[align]; y centres the text on
         // the line.
         canvas.drawText(text, x - (info.stringWidth(text) >>> ItemLoader.ALIGN_SHIFTS[align]), y - info.getHeight() / 2);
      }
   }

   private static int fadeColor(int color, int level) {
      // Each channel is scaled by level / 256. Example: 0xffffff at level 128 gives 0x7f7f7f.
      return ((color >> 16 & 0xff) * level >> 8) << 16 | ((color >> 8 & 0xff) * level >> 8) << 8 | (color & 0xff) * level >> 8;
   }

   /**
    * Keys: a step moves the selection, fire runs the selected item, as touches do; a hidden
    * dialog takes no keys.
    */
   public final void handleKeys(int step, boolean fire) {
      // Disabled or frozen dialogs and empty ones ignore keys as well.
      if(!this.hidden && !this.disabled && !this.frozen && this.labels.length > 0) {
         if(fire) {
            this.engine.startScript(this.selectedScript());
         } else {
            // Clamped, so the selection stops at either end rather than wrapping: at 0, a step of
            // -1 stays at 0.
            this.selectedIndex = GameMode.clamp(this.selectedIndex + step, 0, this.labels.length - 1);
         }

         this.engine.renderThread.requestRepaint();
      }
   }

   /**
    * A touch on an item selects it, and a touch on the selected item runs its script. Returns
    * false when the touch misses the items or the dialog is hidden or disabled.
    */
   public final boolean handleTouch(int x, int y) {
      // Uses the layout of the last paint. After a hide, or a paint that returned early, boxWidth
      // is 0 and every touch misses.
      if(this.disabled || x < this.boxX || x >= this.boxX + this.boxWidth || y < this.itemsY) {
         return false;
      }

      // Example (column): itemsY 40, itemHeight 20 and y 65 give index 1.
      int index = this.inRow?(x - this.boxX) / this.itemWidth:(y - this.itemsY) / this.itemHeight;
      // A row has only one line of items, so touches below that line miss.
      if(index >= this.labels.length || this.inRow && y >= this.itemsY + this.itemHeight) {
         return false;
      }

      if(!this.frozen) {
         if(index == this.selectedIndex) {
            // The id goes to startScript as stored, -1 included.
            this.engine.startScript(this.scripts[index]);
         } else {
            this.selectedIndex = index;
         }

         this.engine.renderThread.requestRepaint();
      }

      // True even when frozen: the touch is taken but nothing happens.
      return true;
   }
}
