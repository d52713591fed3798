/*
 * Reference-counted slot tables for images (255), object types (255) and fonts (32), each kept as
 * parallel id, count and parameter arrays in which id -1 marks a free slot, plus a synchronized
 * list of Dialog entries. The acquire methods find or claim a slot under lock and drop its loaded
 * value when the parameter changes. The get methods spin, yielding and pumping the session, until
 * the value is filled or the slot is freed. Non-pinned acquisitions add to pendingLocks and
 * tryFlushPending counts releases, calling the session's loadsComplete when the two match.
 */
package unnamed;

import java.util.Vector;

public final class ResourceCache {

   public int pendingLocks = 0;
   public int releaseCount = 0;
   public EngineState engine;
   public Session session;
   /**
    * Shared list of Dialog entries; every search or removal synchronizes on this Vector.
    */
   public final Vector entries = new Vector<>();
   /**
    * Guards all slot tables; the pending counters use the session's lock instead.
    */
   public final Object lock = new Object();
   public Image2[] images = AppContext.imageFactory.getBitmaps();
   short[] imageIds = GameMode.fillShorts(null, 255, -1);
   short[] imageRefs = GameMode.fillShorts(null, 255, 0);
   public int[] imageParams = new int[255];
   public short[] potypeIndex = new short[255];
   public ObjectType[] potypes = new ObjectType[255];
   private short[] potypeIds = GameMode.fillShorts(null, 255, -1);
   private short[] potypeRefs = GameMode.fillShorts(null, 255, 0);
   public int[] potypeParams = new int[255];
   /**
    * A pinned object type adds at most one reference, however often it is pinned again.
    */
   private boolean[] potypePinned = new boolean[255];
   public ItemLoader[] fonts = new ItemLoader[32];
   short[] fontIds = GameMode.fillShorts(null, 32, -1);
   short[] fontRefs = GameMode.fillShorts(null, 32, 0);
   int[] fontParams = new int[32];

   public ResourceCache(EngineState engine) {
      this.engine = engine;
      this.session = engine.session;
   }

   /**
    * Returns the first Dialog with a matching id, or null.
    */
   public final Dialog findEntry(int id) {
      synchronized(this.entries) {
         for(int i = 0; i < this.entries.size(); ++i) {
            Dialog dialog;
            if((dialog = (Dialog) this.entries.elementAt(i)).id == id) {
               return dialog;
            }
         }
         return null;
      }
   }

   /**
    * Removes only the first match.
    */
   public final void removeEntry(int id) {
      synchronized(this.entries) {
         for(int i = 0; i < this.entries.size(); ++i) {
            if(((Dialog) this.entries.elementAt(i)).id == id) {
               this.entries.removeElementAt(i);
               break;
            }
         }
      }
   }

   /**
    * A new slot stores param at once, so only an existing slot with a different param loses its
    * image. The reference count rises on every call, reuse included.
    */
   public final int acquireImage(int id, int param) {
      this.incrementPending();
      synchronized(this.lock) {
         int slot;
         if((slot = this.indexOfImage(id)) == -1) {
            for(slot = 0; slot < 255; ++slot) {
               if(this.imageIds[slot] == -1) {
                  this.imageIds[slot] = (short)id;
                  this.imageParams[slot] = param;
                  break;
               }
            }
         }

         ++this.imageRefs[slot];
         // A changed parameter invalidates the loaded image
         if(this.imageParams[slot] != param) {
            this.images[slot] = null;
            this.imageParams[slot] = param;
         }

         return slot;
      }
   }

   public final int indexOfImage(int id) {
      synchronized(this.lock) {
         for(int i = 0; i < 255; ++i) {
            if(this.imageIds[i] == id) {
               return i;
            }
         }

         return -1;
      }
   }

   public final Image2 getImage(int index) {
      // Loops with no timeout until the image is set or the slot's id is reset to -1, calling
      // session.process on each pass.
      while(this.images[index] == null) {
         if(this.imageIds[index] == -1) {
            return null;
         }

         Thread.yield();
         this.engine.session.process();
      }

      return this.images[index];
   }

   /**
    * Pinned calls skip the pending count and never drop a loaded object type on a parameter
    * change.
    */
   public final int acquirePotype(int id, int param, boolean pinned) {
      if(!pinned) {
         this.incrementPending();
      }

      synchronized(this.lock) {
         int slot;
         if((slot = this.indexOfPotype(id)) == -1) {
            for(slot = 0; slot < 255; ++slot) {
               if(this.potypeIds[slot] == -1) {
                  this.potypeIds[slot] = (short)id;
                  this.potypeParams[slot] = param;
                  break;
               }
            }
         }

         boolean refresh;
         if(pinned) {
            refresh = false;
            if(!this.potypePinned[slot]) {
               this.potypePinned[slot] = true;
               ++this.potypeRefs[slot];
            }
         } else {
            ++this.potypeRefs[slot];
            refresh = this.potypeParams[slot] != param;
         }

         if(refresh) {
            this.potypes[slot] = null;
            this.potypeParams[slot] = param;
         }

         return slot;
      }
   }

   public final void flushPotype(int index) {
      synchronized(this.lock) {
         try {
            // A missing object type is requested from the session; otherwise one release is counted
            if(index != -1 && this.potypes[index] == null) {
               this.session.requestResource(2, this.potypeIds[index], this.potypeParams[index]);
            } else {
               // Also reached with index -1, which counts a release without touching any slot.
               this.tryFlushPending();
            }
         } catch (Throwable ignored) {
         }

      }
   }

   public final int indexOfPotype(int id) {
      synchronized(this.lock) {
         for(int i = 0; i < 255; ++i) {
            if(this.potypeIds[i] == id) {
               return i;
            }
         }

         return -1;
      }
   }

   public final ObjectType getPotype(int index) {
      while(this.potypes[index] == null) {
         if(this.potypeIds[index] == -1) {
            return null;
         }

         Thread.yield();
         this.engine.session.process();
      }

      return this.potypes[index];
   }

   /**
    * Drops one reference; at zero the slot is freed, its object type discarded and its pinned flag
    * cleared.
    */
   public final void unpinPotype(int index) {
      synchronized(this.lock) {
         // Example: pinned once and acquired unpinned twice, the count is 3, and the third call
         // here frees the slot.
         if(--this.potypeRefs[index] == 0) {
            this.potypeIds[index] = -1;
            this.potypes[index] = null;
            this.potypePinned[index] = false;
         }

      }
   }

   public final int acquireFont(int id, int param) {
      this.incrementPending();
      synchronized(this.lock) {
         int slot;
         boolean dirty;
         if((slot = this.indexOfFont(id)) == -1) {
            dirty = true;

            for(slot = 0; slot < 32; ++slot) {
               if(this.fontIds[slot] == -1) {
                  this.fontIds[slot] = (short)id;
                  this.fontParams[slot] = param;
                  break;
               }
            }
         } else {
            // Unlike images, a newly claimed font slot is always marked dirty, which clears any
            // stale font left in it; a found slot is dirty only on a param change.
            dirty = this.fontParams[slot] != param;
         }

         ++this.fontRefs[slot];
         if(dirty) {
            this.fonts[slot] = null;
            this.fontParams[slot] = param;
         }

         return slot;
      }
   }

   public final int indexOfFont(int id) {
      synchronized(this.lock) {
         for(int i = 0; i < 32; ++i) {
            if(this.fontIds[i] == id) {
               return i;
            }
         }

         return -1;
      }
   }

   public final ItemLoader getFont(int index) {
      while(this.fonts[index] == null) {
         if(this.fontIds[index] == -1) {
            return null;
         }

         Thread.yield();
         this.engine.session.process();
      }

      return this.fonts[index];
   }

   private void incrementPending() {
      synchronized(this.engine.session.lock) {
         ++this.pendingLocks;
      }
   }

   public final void tryFlushPending() {
      boolean complete = false;
      // Runs under the session's lock, matching incrementPending.
      synchronized(this.engine.session.lock) {
         ++this.releaseCount;
         // Example: after three acquisitions, the third call here resets both counters and reports
         // completion.
         if(this.releaseCount == this.pendingLocks) {
            this.releaseCount = 0;
            this.pendingLocks = 0;
            complete = true;
         }
      }

      // loadsComplete is called after the session lock is released.
      if(complete) {
         this.engine.session.loadsComplete();
      }

   }
}
