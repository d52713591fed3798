/*
 * Stores each key's data as a separate MIDP record store, whose name is prefixed by the current
 * game mode. Each store holds one record, written with id 1 and read back by that id. Every
 * operation holds the same lock. Errors are dropped, and their results fall back to -1, null or
 * false. write and getFreeSpace delete the store first, so a key never gains a second record.
 */
package briradex.aohoc.bridge.platform.j2me;

import javax.microedition.rms.RecordStore;

import unnamed.AppContext;
import unnamed.GameMode;
import unnamed.RecordStoreBase;

public class J2meRecordStore extends RecordStoreBase {
    /**
     * Names look like "ssid<mode>_<key>", e.g. mode 3 and "save" give "ssid3_save"; with no mode
     * it is "ssid0_save".
     */
    public final String buildStoreName(final String key) {
        String name = "ssid";
        // The mode is used only when the context, its render thread and a mode other than -1 all
        // exist; in every other case the prefix is "ssid0_".
        if (AppContext.instance != null && AppContext.instance.getRenderThread() != null && AppContext.instance.getRenderThread().currentMode != -1) {
            name = name + AppContext.instance.getRenderThread().currentMode + "_";
        } else {
            name += "0_";
        }
        return name + key;
    }

    public final boolean exists(final String key) {
        final String storeName = this.buildStoreName(key);
        boolean found = false;
        synchronized (this.lock) {
            try {
                final RecordStore store;
                // The store is opened without creating it, so a missing store throws and found
                // stays false.
                found = (store = RecordStore.openRecordStore(storeName, false)) != null;
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
        return found;
    }

    /**
     * The key's store is deleted and recreated empty just to read the free space, and it remains
     * afterwards. The result is -1 if opening fails. delete takes the same lock again, which works
     * because Java monitors are reentrant.
     */
    private int getFreeSpace(final String key) {
        final String storeName = this.buildStoreName(key);
        int free = -1;
        synchronized (this.lock) {
            this.delete(key);
            try {
                final RecordStore store = RecordStore.openRecordStore(storeName, true);
                try {
                    free = store.getSizeAvailable();
                } catch (Throwable t) {}
                store.closeRecordStore();
            } catch (Throwable t2) {}
        }
        return free;
    }

    public final byte[][] readRecords(final String key) {
        return this.readRecordsInternal(key);
    }

    private byte[][] readRecordsInternal(final String key) {
        final String storeName = this.buildStoreName(key);
        // Slot 0 holds the record bytes, or null. Slot 1 holds the free space as an 8-byte long,
        // which stays -1 if the store cannot be opened or read.
        final byte[][] array = {null, new byte[8]};
        GameMode.writeLong(-1L, array[1]);
        synchronized (this.lock) {
            try {
                final RecordStore store = RecordStore.openRecordStore(storeName, false);
                try {
                    // Record ids in a new store start at 1, and the store holds only the single
                    // record that write adds.
                    array[0] = store.getRecord(1);
                    GameMode.writeLong(store.getSizeAvailable(), array[1]);
                } catch (Throwable t) {}
                store.closeRecordStore();
            } catch (Throwable t2) {}
        }
        return array;
    }

    public final int write(final String key, final byte[] data) {
        return this.writeInternal(key, data);
    }

    private int writeInternal(final String key, final byte[] data) {
        int free = -1;
        synchronized (this.lock) {
            // Deleting first means the added record is the store's only one, with id 1, which
            // matches what readRecords fetches.
            this.delete(key);
            try {
                final String storeName = this.buildStoreName(key);
                final RecordStore store = RecordStore.openRecordStore(storeName, true);
                try {
                    store.addRecord(data, 0, data.length);
                    // The result is the space left after the write, or -1 if the store could not
                    // be opened or the record could not be added.
                    free = store.getSizeAvailable();
                } catch (Throwable t) {}
                store.closeRecordStore();
            } catch (Throwable t2) {}
        }
        return free;
    }

    public final void delete(final String key) {
        final String storeName = this.buildStoreName(key);
        synchronized (this.lock) {
            try {
                // Deleting a store that does not exist throws, and the exception is dropped.
                RecordStore.deleteRecordStore(storeName);
            } catch (Throwable t) {}
        }
    }

    public final String listStores() {
        synchronized (this.lock) {
            try {
                // MIDP returns null here when no stores exist.
                final String[] stores = RecordStore.listRecordStores();
                // The text starts with the free space of the "test" store, followed by ':' and the
                // joined names. The list is taken before getFreeSpace recreates that store, so it
                // may lack it.
                return "" + this.getFreeSpace("test") + ":" + GameMode.join(stores, ':');
            } catch (Throwable t) {
                return null;
            }
        }
    }

    public final void deleteStores(final String key) {
        final String storeName = this.buildStoreName(key);
        synchronized (this.lock) {
            try {
                final String[] names;
                if ((names = RecordStore.listRecordStores()) != null) {
                    for (int i = 0; i < names.length; ++i) {
                        // Store names are lowercased, but the prefix is compared as built. A key
                        // such as "Save" therefore never matches. An empty key in mode 3 deletes
                        // every store that starts with "ssid3_".
                        if (names[i].toLowerCase().startsWith(storeName)) {
                            RecordStore.deleteRecordStore(names[i]);
                        }
                    }
                }
            } catch (Throwable t) {}
        }
    }
}
