package unnamed;

import java.util.Vector;

/**
 * Server resources held in memory: byte[] records keyed by kind and id, each with a version tag.
 * A record starts with a 12-byte header (two bytes, a short, the int version, an int code) and
 * goes on with zlib data. Records are copied in and out, so callers may change what they hold.
 */
public final class ResourceTable {

   private EngineState engine;
   private int[] keys;
   private int[] tags;
   /**
    * keys and tags run parallel to records. Only their first records.size() entries are in use.
    */
   private final Vector records = new Vector();

   public ResourceTable(EngineState engine) {
      this.engine = engine;
   }

   /**
    * Returns the record's index, or -1 when it is not held.
    */
   public final synchronized int find(int kind, int id) {
      // Kind goes in the high 16 bits and id in the low 16: kind 2 with id 5 is 0x20005, and id -1
      // is 0x2FFFF.
      int key = kind << 16 | id & 0xffff;
      for(int i = 0; i < this.records.size(); ++i) {
         if(this.keys[i] == key) {
            return i;
         }
      }

      return -1;
   }

   public final synchronized byte[] get(int index) {
      return copy((byte[])this.records.elementAt(index));
   }

   public final synchronized int getTag(int index) {
      return this.tags[index];
   }

   /**
    * Adds or replaces the record. With archive set it is also written to the engine's archive
    * under ResourceKeys.keyFor(kind, id); its header keeps the version for the next start.
    */
   public final synchronized void put(int kind, int id, int version, byte[] data, boolean archive) {
      int index = this.find(kind, id);
      if(index == -1) {
         index = this.records.size();
         this.keys = GameMode.storeInt(kind << 16 | id & 0xffff, this.keys, index, 16);
         // The placeholder makes setElementAt below valid for the new index.
         this.records.addElement(null);
      }

      this.tags = GameMode.storeInt(version, this.tags, index, 16);
      // The table keeps its own copy, so later changes to data do not reach it.
      this.records.setElementAt(copy(data), index);
      if(archive) {
         this.engine.archive.write(ResourceKeys.keyFor(kind, id), data);
      }

   }

   /**
    * Drops the record and its archived copy.
    */
   public final synchronized void remove(int index) {
      // The archive key is built first, while keys[index] still names the record.
      this.engine.archive.delete(ResourceKeys.keyFor(this.keys[index] >>> 16, this.keys[index] & 0xffff));
      this.records.removeElementAt(index);
      // records has already shrunk, so size - index is the number of entries after the removed
      // one. Removing index 1 of 5 moves 3 entries.
      System.arraycopy(this.keys, index + 1, this.keys, index, this.records.size() - index);
      System.arraycopy(this.tags, index + 1, this.tags, index, this.records.size() - index);
   }

   private static byte[] copy(byte[] data) {
      byte[] result = new byte[data.length];
      System.arraycopy(data, 0, result, 0, data.length);
      return result;
   }
}
