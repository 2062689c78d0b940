/*
 * Stores byte arrays in MIDP record stores, one store per name holding a single record. saveBytes
 * deletes the store, recreates it and adds the data; loadBytes opens the store and reads record 1;
 * hasRecords checks for content without creating the store.
 */
import javax.microedition.rms.RecordStore;

public final class Storage {
    private static void deleteStore(final String storeName) {
        // Deletion is attempted only when some record store exists; a failure, such as the named
        // one not existing, is logged and ignored.
        final String[] rmsList = RecordStore.listRecordStores();
        if (rmsList == null) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ex) {
            DebugLog.log(new StringBuffer("deleteRMS: ").append(storeName).append(ex).toString());
        }
    }

    public static boolean hasRecords(final String storeName) {
        try {
            // Opening without create makes a missing store throw, which returns false.
            final RecordStore store = RecordStore.openRecordStore(storeName, false);
            if (store == null) {
                return false;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static RecordStore openStore(final String storeName) {
        try {
            // Creates the store if it does not exist; returns null on failure.
            return RecordStore.openRecordStore(storeName, true);
        } catch (Exception ex) {
            DebugLog.log(new StringBuffer("openRMS: ").append(storeName).append(ex).toString());
            return null;
        }
    }

    private static void closeStore(final RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
            DebugLog.log(new StringBuffer("closeRMS: ").append(ex).toString());
        }
    }

    /**
     * Deleting first keeps the data as the only record. In a fresh store it gets ID 1, which is
     * what loadBytes reads. Returns false when the store can't be opened or the record can't be
     * added, for example when storage is full.
     */
    public static boolean saveBytes(final String storeName, final byte[] data) {
        deleteStore(storeName);
        final RecordStore store = openStore(storeName);
        if (store == null) {
            return false;
        }
        boolean saved = true;
        try {
            store.addRecord(data, 0, data.length);
        } catch (Exception ex) {
            saved = false;
        }
        closeStore(store);
        return saved;
    }

    public static byte[] loadBytes(final String storeName) {
        final RecordStore store = openStore(storeName);
        if (store != null) {
            try {
                // Record IDs start at 1, so this is the first record ever added to the store.
                final byte[] data = store.getRecord(1);
                closeStore(store);
                return data;
            } catch (Exception ex) {
                // Any read failure, such as an empty store, yields null.
                closeStore(store);
                return null;
            }
        }
        closeStore(store);
        return null;
    }
}
