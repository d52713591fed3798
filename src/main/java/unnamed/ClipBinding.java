package unnamed;

/**
 * The tileset of a map, read from its object type: the header draws the tiles, shortValues gives
 * the sprite id of each tile (an animation id animates the tile, -1 leaves it empty) and
 * byteArrays[0] its terrain.
 */
public final class ClipBinding {

   public Menu sprites;
   public byte[] tileTypes;
   private short[] tileSprites;

   public ClipBinding(ObjectType tileset) {
      this.sprites = tileset.header;
      this.tileSprites = tileset.shortValues;
      this.tileTypes = tileset.byteArrays[0];
   }

   /**
    * tile must be below the length of shortValues; its sprite id goes to Menu.draw as it is, -1
    * included.
    */
   public final void drawTile(int tile, int x, int y) {
      this.sprites.draw(this.tileSprites[tile], x, y);
   }
}
