package unnamed;

/**
 * The map of ClickListener: square tiles drawn from a tileset, decorations and, on isometric
 * levels (level type 1), a grid of diamond cells over them. It is read from the map's object
 * type:
 * header: the sprite set of the decorations and range markers.
 * shortValues: tileWidth, tileHeight, columns, rows, cellColumns, cellRows (equal to columns and
 * rows on square maps), cellWidth, cellHeight (the diamond size), the cursor icons blockedIcon,
 * edgeIcon, leftEdgeIcon, rightEdgeIcon, topEdgeIcon, bottomEdgeIcon, edgeFallbackIcon (frames of
 * the cursor type, -1 for none), then edgeMask.
 * byteArrays: [0] the tiles, row by row; [1] one move mask per cell (bit d allows a step toward
 * DirectionTables direction d), empty for no range search; [2] the icon of each terrain, [0]
 * being the default cursor.
 * shortArrays: [0] cellPixelX and [1] cellPixelY, the centre of each cell row by row (isometric
 * only); [2] the sprite of each range marker; [3] decorationSprites, [4] decorationX and
 * [5] decorationY.
 * intArrays: [0] the draw orders, ascending, of the first decorations, which are drawn among the
 * objects (an object's order is its pixel row); the others lie flat in the tile layer.
 * stringArrays: [0] the title and the subtitle.
 */
public final class TileMap {

   public boolean visible;
   public boolean isometric;
   public int tileWidth;
   public int tileHeight;
   public int columns;
   public int rows;
   public byte[][] tiles;
   public ClipBinding tileset;
   public Menu overlaySprites;
   /**
    * The screen's draw buffer, holding the tiles around the view with its origin at tile
    * (scrollColumn, scrollRow).
    */
   public DrawBuffer buffer;
   public ClipRect clipper;
   public EngineState engine;
   public int scrollColumn;
   public int scrollRow;
   public int[] stripRect;
   public int[] stripClipX;
   public int[] stripClipY;
   public int[] stripSourceX;
   public int[] stripSourceY;
   public int cellColumns;
   public int cellRows;
   private int cellWidth;
   private int cellHeight;
   public short[] cellPixelX;
   public short[] cellPixelY;
   public byte[] moveMasks;
   public byte[] terrainIcons;
   public int blockedIcon;
   public int edgeIcon;
   public int leftEdgeIcon;
   public int rightEdgeIcon;
   public int topEdgeIcon;
   public int bottomEdgeIcon;
   public int edgeFallbackIcon;
   public int edgeMask;
   public short[] rangeSprites;
   public int decorationCount;
   public int[] decorationOrders;
   public short[] decorationSprites;
   public short[] decorationX;
   public short[] decorationY;
   public String title;
   public String subtitle;

   public TileMap(EngineState engine, ClipBinding tileset, ObjectType map, byte levelType) {
      this.engine = engine;
      this.tileset = tileset;
      this.isometric = levelType == 1;
      this.overlaySprites = map.header;
      this.buffer = engine.screen.drawBuffer;
      this.clipper = engine.screen.clip;
      short[] values = map.shortValues;
      this.tileWidth = values[0];
      this.tileHeight = values[1];
      this.columns = values[2];
      this.rows = values[3];
      this.cellColumns = values[4];
      this.cellRows = values[5];
      this.cellWidth = values[6];
      this.cellHeight = values[7];
      this.blockedIcon = values[8];
      this.edgeIcon = values[9];
      this.leftEdgeIcon = values[10];
      this.rightEdgeIcon = values[11];
      this.topEdgeIcon = values[12];
      this.bottomEdgeIcon = values[13];
      this.edgeFallbackIcon = values[14];
      this.edgeMask = values[15];
      // The tile bytes are flat, row by row; with 20 columns, row 3 starts at byte 60. The array
      // must hold at least rows * columns bytes.
      this.tiles = new byte[this.rows][this.columns];
      for(int row = 0; row < this.rows; ++row) {
         System.arraycopy(map.byteArrays[0], row * this.columns, this.tiles[row], 0, this.columns);
      }

      // An empty mask array leaves moveMasks null, which stands for no range search on this map.
      if(map.byteArrays[1].length > 0) {
         this.moveMasks = map.byteArrays[1];
      }

      this.terrainIcons = map.byteArrays[2];
      this.cellPixelX = map.shortArrays[0];
      this.cellPixelY = map.shortArrays[1];
      this.rangeSprites = map.shortArrays[2];
      this.decorationSprites = map.shortArrays[3];
      this.decorationX = map.shortArrays[4];
      this.decorationY = map.shortArrays[5];
      this.decorationOrders = map.intArrays[0];
      // Decorations [0, decorationCount) are drawn among the objects; those from decorationCount
      // to the end of decorationSprites lie flat. There must be no more orders than sprites.
      this.decorationCount = this.decorationOrders.length;
      // The first string array must hold at least the title and the subtitle.
      this.title = map.stringArrays[0][0];
      this.subtitle = map.stringArrays[0][1];
   }

   public final int pixelWidth() {
      return this.columns * this.tileWidth;
   }

   public final int pixelHeight() {
      return this.rows * this.tileHeight;
   }

   public final int cellCenterX(int column, int row) {
      // On square maps the cell is the tile, so its centre is computed. With tileWidth 16, column
      // 3 gives 48 + 8 = 56.
      return this.isometric?this.cellPixelX[row * this.cellColumns + column]:column * this.tileWidth + this.tileWidth / 2;
   }

   public final int cellCenterY(int column, int row) {
      // With tileHeight 16, row 2 gives 32 + 8 = 40.
      return this.isometric?this.cellPixelY[row * this.cellColumns + column]:row * this.tileHeight + this.tileHeight / 2;
   }

   /**
    * The cell whose diamond holds map pixel (x, y), or -1. The two hinted cells (-1 for none) are
    * tried first, the later one winning on a shared edge.
    */
   public final int cellAt(int x, int y, int hintA, int hintB) {
      // hintB is tried before hintA so the later hint wins on a shared edge. A hint of -1 is
      // rejected inside inCell.
      if(this.inCell(hintB, x, y)) {
         return hintB;
      }

      if(this.inCell(hintA, x, y)) {
         return hintA;
      }

      // Scanning down from the last cell gives a point on a shared edge to the higher cell index.
      for(int cell = this.cellPixelX.length - 1; cell >= 0; --cell) {
         if(this.inCell(cell, x, y)) {
            return cell;
         }
      }

      return -1;
   }

   // |dx| / (cellWidth / 2) + |dy| / (cellHeight / 2) <= 1, in integers.
   private boolean inCell(int cell, int x, int y) {
      // Both sides are scaled by cellWidth * cellHeight to avoid integer division. With a 32 by 16
      // cell the bound is 256; a point 8 right and 4 down gives 8 * 16 + 4 * 32 = 256, on the edge
      // and so inside.
      return cell >= 0 && Math.abs(x - this.cellPixelX[cell]) * this.cellHeight + Math.abs(y - this.cellPixelY[cell]) * this.cellWidth <= this.cellWidth * this.cellHeight / 2;
   }

   public final int decorationOrder(int index) {
      return this.decorationOrders[index];
   }

   /**
    * Draws the tiles of columns [fromColumn, toColumn) and rows [fromRow, toRow) inside the map,
    * the first at (x, y). On the scrolled draw buffer (x, y) are image pixels; the glyph drawer
    * adds the buffer's origin itself, so it is taken off here.
    */
   public final void drawTiles(int fromColumn, int fromRow, int toColumn, int toRow, int x, int y) {
      DrawBuffer buffer = this.buffer;
      // Coordinates are wrapped only when drawing onto the buffer's own surface; any other surface
      // takes plain coordinates.
      boolean wrapped = buffer.wrapped && this.engine.screen.currentSurface == buffer.surface;
      // Both loops stop at the map edge, so a range reaching past the map draws nothing there.
      for(int row = fromRow; row < toRow && row < this.rows; ++row) {
         for(int column = fromColumn; column < toColumn && column < this.columns; ++column) {
            int tileX = x + (column - fromColumn) * this.tileWidth;
            int tileY = y + (row - fromRow) * this.tileHeight;
            if(wrapped) {
               // The buffer origin is taken off here because the drawer adds it back.
               tileX = GameMode.wrap(tileX - buffer.scrollX, buffer.bufferWidth);
               tileY = GameMode.wrap(tileY - buffer.scrollY, buffer.bufferHeight);
            }

            // Tile bytes are unsigned: byte -56 becomes tile 200, not a negative index.
            this.tileset.drawTile(this.tiles[row][column] & 0xFF, tileX, tileY);
         }
      }
   }

   /**
    * Draws the flat decorations offset by (x, y).
    */
   public final void drawDecorations(int x, int y) {
      // Starts past the ordered decorations, which are drawn with the objects instead.
      for(int i = this.decorationCount; i < this.decorationSprites.length; ++i) {
         this.overlaySprites.draw(this.decorationSprites[i], x + this.decorationX[i], y + this.decorationY[i]);
      }
   }

   /**
    * Redraws the whole draw buffer from its origin: tiles, flat decorations and the range overlay.
    * The screen's surface, size and clip are put back afterwards.
    */
   public final void redrawAll() {
      Screen screen = this.engine.screen;
      ClipRect clip = this.clipper;
      Canvas2 surface = screen.currentSurface;
      int width = screen.width;
      int height = screen.height;
      int clipX = clip.x;
      int clipY = clip.y;
      int clipWidth = clip.width;
      int clipHeight = clip.height;
      DrawBuffer buffer = this.buffer;
      // These calls change the screen's surface, size and clip, which is why those were saved
      // above and are put back below.
      buffer.resetScroll();
      buffer.pushToOwner();
      clip.resetFull();
      screen.clearAll();
      // Whole tiles only: a 180-pixel buffer with 16-pixel tiles takes 11 columns, and the last 4
      // pixels are not drawn here.
      this.drawTiles(this.scrollColumn, this.scrollRow, this.scrollColumn + buffer.bufferWidth / this.tileWidth, this.scrollRow + buffer.bufferHeight / this.tileHeight, 0, 0);
      // Decoration positions are map pixels; scrollColumn 5 with 16-pixel tiles shifts them by -80
      // to the buffer's origin.
      this.drawDecorations(-this.scrollColumn * this.tileWidth, -this.scrollRow * this.tileHeight);
      this.engine.mapView.drawRangeOverlay();
      // The buffer is up to date now, so the dirty mark is cleared.
      buffer.dirty = false;
      screen.currentSurface = surface;
      screen.width = width;
      screen.height = height;
      clip.setRect(clipX, clipY, clipWidth, clipHeight);
   }
}
