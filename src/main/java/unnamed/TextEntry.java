package unnamed;

public final class TextEntry {

   /**
    * Holds a text with its start and end offset tables.
    */
   public String text;
   public int index;
   public short[] startOffsets;
   public short[] endOffsets;
}
