/*
 * Stores a hex value and its timestamp in PersistentStore under two key-prefixed entries, and
 * reads them back only while TrxSyncSecret.isFresh accepts the timestamp.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.sdk.utils.PersistentStore;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Date;

public class SyncData {

    private static final String VALUE_PREFIX = "SYNCDATA_VAL_";
    private static final String DATE_PREFIX = "SYNCDATA_DATE_";

    private final String hexValue;
    private final Date date;
    private final String key;

    SyncData(String key, String hexValue, Date date, boolean saveToStorage) {
        this.hexValue = hexValue;
        this.date = date;
        this.key = key;
        // Saving writes both entries at once from the constructor.
        if (saveToStorage) {
            this.save();
        }
    }

    public static SyncData load(String key) {
        String dateString = PersistentStore.getStringOrNull(DATE_PREFIX + key);
        // Checks the date first and returns null when it is missing, older than five minutes or
        // its value entry is missing; a non-numeric date string makes parseLong throw
        // NumberFormatException, and a stale entry stays stored until delete is called.
        if (dateString == null) {
            return null;
        }
        // save writes the date as epoch milliseconds.
        Date date = new Date(Long.parseLong(dateString));
        if (!TrxSyncSecret.isFresh(date)){
            return null;
        }
        String hexValue = PersistentStore.getStringOrNull(VALUE_PREFIX + key);
        if (hexValue == null) {
            return null;
        }

        return new SyncData(key,hexValue,date,false);
    }

    private void save() {
        PersistentStore.putString(VALUE_PREFIX + this.key, this.hexValue);
        PersistentStore.putString(DATE_PREFIX + this.key, String.valueOf(this.date.getTime()));
    }

    public static void delete(String key) {
        PersistentStore.remove(DATE_PREFIX + key);
        PersistentStore.remove(VALUE_PREFIX + key);
    }

    public byte[] toBytes() {
        // Decodes the hex string again on each call.
        return Utils.hexStringToByteArray(this.hexValue);
    }
}
