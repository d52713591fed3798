/*
 * Keeps a doubly linked list of SpriteData nodes through their own prev and next links, with head,
 * tail and a count. After a node's key changes, reposition keeps the list ordered by sortKey by
 * unlinking the node and reinserting it with insertBetween.
 */
package unnamed;

public final class NodeList {

   public int count = 0;
   public SpriteData head;
   public SpriteData tail;

   /**
    * prev and next must be adjacent or null; a null prev makes the node the head, and a null next
    * makes it the tail.
    */
   public final void insertBetween(SpriteData node, SpriteData prev, SpriteData next) {
      if(node == null) {
         return;
      }

      if(prev != null) {
         prev.next = node;
      } else {
         this.head = node;
      }

      if(next != null) {
         next.prev = node;
      } else {
         this.tail = node;
      }

      node.prev = prev;
      node.next = next;
      ++this.count;
   }

   public final void unlink(SpriteData node) {
      if(node == null) {
         return;
      }

      SpriteData prev = node.prev;
      SpriteData next = node.next;
      if(prev != null) {
         prev.next = next;
      } else {
         this.head = next;
      }

      if(next != null) {
         next.prev = prev;
      } else {
         this.tail = prev;
      }

      --this.count;
      node.prev = null;
      node.next = null;
   }

   // Moves the node so the list stays sorted by ascending sort key
   public final void reposition(SpriteData node) {
      if(node == null) {
         return;
      }

      SpriteData prev = node.prev;
      SpriteData next = node.next;
      node.updateSortKey();
      int key = node.sortKey;
      int prevOk = prev != null && prev.sortKey > key?0:1;
      int nextOk = next != null && next.sortKey < key?0:1;
      // A node already in order relative to both neighbours stays where it is; equal keys count as
      // in order.
      if(prevOk != 0 && nextOk != 0) {
         return;
      }

      this.unlink(node);
      SpriteData scan;
      if(prevOk == 0) {
         // Example: for keys 1, 3, 5, 7 with 5 changed to 2, the scan walks back past 3 and the
         // node lands between 1 and 3.
         for(scan = prev; scan != null && scan.sortKey > key; scan = scan.prev) {
            next = scan;
         }

         this.insertBetween(node, scan, next);
      } else {
         for(scan = next; scan != null && scan.sortKey < key; scan = scan.next) {
            prev = scan;
         }

         this.insertBetween(node, prev, scan);
      }

   }
}
