package unnamed;

public final class StringTable {

   private StringBuffer text = new StringBuffer();
   public int count;
   public short[] startOffsets;
   public short[] endOffsets;
   public int[] flags;

   /**
    * Strings share one text buffer. A value already present as a substring is reused instead of
    * being appended again.
    */
   public final void addEntry(String value, int line, int font, int color, int blink, int align) {
      int start;
      if(value == null) {
         start = -1;
      } else {
         // Reuse an existing occurrence in the shared text before appending
         int found;
         if((found = this.text.toString().indexOf(value)) == -1) {
            found = this.text.length();
            this.text.append(value);
         }

         // Offsets above 65535 don't fit the short tables and are stored as -1.
         start = found > '\uffff'?-1:found;
      }

      // For "abc" found at 10, the stored range is 10 to 13.
      int endIndex = start == -1?-1:start + value.length();
      this.startOffsets = GameMode.storeShort(start, this.startOffsets, this.count, 256);
      this.endOffsets = GameMode.storeShort(endIndex, this.endOffsets, this.count, 256);
      this.flags = GameMode.storeInt(packFlags(line, font, color, blink, align), this.flags, this.count, 256);
      ++this.count;
   }

   public static int packFlags(int line, int font, int color, int blink, int align) {
      // Bits 0-15 hold line, 16-19 font, 20-23 color, 24-25 blink and 26-27 align. Higher bits
      // of each field are dropped.
      return line & '\uffff' | font << 16 & 983040 | color << 20 & 15728640 | blink << 24 & 50331648 | align << 26 & 201326592;
   }

   public final String getString(int index) {
      // A null value reads back as "". Offsets from 32768 to 65535 are stored as negative shorts
      // and read back unsigned.
      return this.startOffsets[index] == -1?"":this.text.toString().substring(this.startOffsets[index] & 0xFFFF, this.endOffsets[index] & 0xFFFF);
   }
}
