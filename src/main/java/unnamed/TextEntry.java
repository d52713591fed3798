/*
 * Pairs a text and an index with arrays of start and end offsets.
 */
package unnamed;

public final class TextEntry {

   public String text;
   public int index;
   public short[] startOffsets;
   public short[] endOffsets;
}
