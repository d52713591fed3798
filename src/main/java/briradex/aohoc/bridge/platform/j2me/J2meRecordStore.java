package briradex.aohoc.bridge.platform.j2me;

import javax.microedition.rms.RecordStore;

import unnamed.AppContext;
import unnamed.GameMode;
import unnamed.RecordStoreBase;

public class J2meRecordStore extends RecordStoreBase {
    /**
     * Names look like "ssid<mode>_<name>", e.g. mode 3 and "save" give "ssid3_save"; with no mode
     * it is "ssid0_save".
     */
    public final String buildStoreName(final String s) {
        String string = "ssid";
        if (AppContext.instance != null && AppContext.instance.getRenderThread() != null && AppContext.instance.getRenderThread().currentMode != -1) {
            string = string + AppContext.instance.getRenderThread().currentMode + "_";
        } else {
            string += "0_";
        }
        return string + s;
    }

    public final boolean exists(final String s) {
        final String buildStoreName = this.buildStoreName(s);
        boolean b = false;
        synchronized (this.lock) {
            try {
                final RecordStore openRecordStore;
                // If opening fails, close is never reached and false is returned.
                b = (openRecordStore = RecordStore.openRecordStore(buildStoreName, false)) != null;
                openRecordStore.closeRecordStore();
            } catch (Throwable t) {}
        }
        return b;
    }

    /**
     * Measures free space by deleting and recreating an empty store of that name; returns -1 on
     * failure.
     */
    private int getFreeSpace(final String s) {
        final String buildStoreName = this.buildStoreName(s);
        int n = -1;
        synchronized (this.lock) {
            // delete builds the prefixed name itself, so the raw name is passed.
            this.delete(s);
            try {
                final RecordStore openRecordStore = RecordStore.openRecordStore(buildStoreName, true);
                try {
                    n = openRecordStore.getSizeAvailable();
                } catch (Throwable t) {}
                openRecordStore.closeRecordStore();
            } catch (Throwable t2) {}
        }
        return n;
    }

    public final byte[][] readRecords(final String s) {
        return this.readRecordsInternal(s);
    }

    private byte[][] readRecordsInternal(final String s) {
        final String buildStoreName = this.buildStoreName(s);
        // Slot 0 holds record 1 or null; slot 1 holds the free size as 8 bytes, -1 when the store
        // could not be read.
        final byte[][] array = {null, new byte[8]};
        GameMode.writeLong(-1L, array[1]);
        synchronized (this.lock) {
            try {
                final RecordStore openRecordStore = RecordStore.openRecordStore(buildStoreName, false);
                try {
                    array[0] = openRecordStore.getRecord(1);
                    GameMode.writeLong(openRecordStore.getSizeAvailable(), array[1]);
                } catch (Throwable t) {}
                openRecordStore.closeRecordStore();
            } catch (Throwable t2) {}
        }
        return array;
    }

    public final int write(final String s, final byte[] array) {
        return this.writeInternal(s, array);
    }

    /**
     * Each write replaces the whole store, so record 1 is always the latest data; returns free
     * space or -1.
     */
    private int writeInternal(final String s, final byte[] array) {
        int n = -1;
        synchronized (this.lock) {
            // delete builds the prefixed name itself, so the raw name is passed.
            this.delete(s);
            try {
                final String buildStoreName = this.buildStoreName(s);
                final RecordStore openRecordStore = RecordStore.openRecordStore(buildStoreName, true);
                try {
                    openRecordStore.addRecord(array, 0, array.length);
                    n = openRecordStore.getSizeAvailable();
                } catch (Throwable t) {}
                openRecordStore.closeRecordStore();
            } catch (Throwable t2) {}
        }
        return n;
    }

    public final void delete(final String s) {
        final String buildStoreName = this.buildStoreName(s);
        synchronized (this.lock) {
            try {
                RecordStore.deleteRecordStore(buildStoreName);
            } catch (Throwable t) {}
        }
    }

    public final String listStores() {
        synchronized (this.lock) {
            try {
                final String[] stores = RecordStore.listRecordStores();
                // Format is "<free>:<name>:<name>..."; null on any error.
                return "" + this.getFreeSpace("test") + ":" + GameMode.join(stores, ':');
            } catch (Throwable t) {
                return null;
            }
        }
    }

    public final void deleteStores(final String s) {
        final String buildStoreName = this.buildStoreName(s);
        synchronized (this.lock) {
            try {
                final String[] listRecordStores;
                if ((listRecordStores = RecordStore.listRecordStores()) != null) {
                    for (int i = 0; i < listRecordStores.length; ++i) {
                        // Matching is by prefix on the lowercased name, so one call may remove
                        // several stores.
                        if (listRecordStores[i].toLowerCase().startsWith(buildStoreName)) {
                            RecordStore.deleteRecordStore(listRecordStores[i]);
                        }
                    }
                }
            } catch (Throwable t) {}
        }
    }
}
