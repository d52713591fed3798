package unnamed;

/**
 * One bit per isometric cell, low bit first in each byte.
 */
public final class FogMask {

   public byte[] bits;

   /**
    * Non-zero when the cell's bit is set.
    */
   public final int test(int cell) {
      // Example: cell 10 tests byte 1, mask 4. The result is the mask, not 1.
      return this.bits[cell >> 3] & 1 << (cell & 7);
   }
}
