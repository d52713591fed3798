/*
 * Reads one object type from a stream: a Menu header, then a flag byte whose bits 1, 2, 4, 8 and
 * 16 select short values, byte arrays, short arrays, int arrays and string arrays, read in that
 * order. A section whose bit is clear stays null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectType {

   public int id;
   public Menu header;
   public short[] shortValues;
   public byte[][] byteArrays;
   public short[][] shortArrays;
   public int[][] intArrays;
   public String[][] stringArrays;
   public EngineState engine;

   public ObjectType(EngineState engine, int id, DataInputStream stream) throws IOException {
      this.engine = engine;
      this.id = id;
      // The header is consumed first, so the flag byte follows it in the stream.
      this.header = new Menu(this, stream, engine);
      byte flags;
      if(((flags = stream.readByte()) & 1) != 0) {
         this.shortValues = GameMode.readShortArray(stream);
      }

      int i;
      if((flags & 2) != 0) {
         // Each array section starts with its own count byte, read as signed, so a section holds
         // at most 127 arrays.
         this.byteArrays = new byte[stream.readByte()][];

         for(i = 0; i < this.byteArrays.length; ++i) {
            this.byteArrays[i] = GameMode.readByteArray(stream);
         }
      }

      if((flags & 4) != 0) {
         this.shortArrays = new short[stream.readByte()][];

         for(i = 0; i < this.shortArrays.length; ++i) {
            this.shortArrays[i] = GameMode.readShortArray(stream);
         }
      }

      if((flags & 8) != 0) {
         this.intArrays = new int[stream.readByte()][];

         for(i = 0; i < this.intArrays.length; ++i) {
            this.intArrays[i] = GameMode.readIntArray(stream);
         }
      }

      if((flags & 16) != 0) {
         this.stringArrays = new String[stream.readByte()][];

         for(i = 0; i < this.stringArrays.length; ++i) {
            this.stringArrays[i] = GameMode.readStringArray(stream);
         }
      }

   }
}
