/*
 * Holds a 16-byte transaction sync secret for each device Cidpu string and keeps it in
 * PersistentStore as a hex value plus an epoch-millisecond date. load returns it only while it is
 * younger than five minutes, and SyncData calls isFresh for the same limit. The public constructor
 * takes the secret and device from a ConnectionData and can save at once, while the private one
 * rebuilds a loaded secret.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.sdk.utils.PersistentStore;
import com.jallazo.inblue.sdk.vehiclemanager.ConnectionData;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;
import java.util.Date;

public class TrxSyncSecret {

    private static final int SECRET_LENGTH = 16;
    private static final String VALUE_PREFIX = "TRXSYNCSECRET_VAL_";
    public static final String DATE_PREFIX = "TRXSYNCSECRET_DATE_";
    public static final int MAX_AGE_MINUTES = 5;

    private final byte[] secret;
    private final Date date;
    private final String cidpu;

    public TrxSyncSecret(ConnectionData<byte[]> connectionData, Date date, boolean saveToStorage) {
        byte[] data = connectionData.getData();
        // The length is checked before saving, so a wrong-length secret never reaches storage.
        if (data.length == SECRET_LENGTH) {
            this.secret = Arrays.copyOf(data,data.length);
        } else {
            throw new IllegalArgumentException("wrong length for sync: " + data.length + ", should be " + SECRET_LENGTH);
        }
        this.date = date;
        // The connected device's Cidpu string becomes the suffix of both storage keys.
        this.cidpu = connectionData.getDevice().getCidpu();
        if (saveToStorage) {
            this.save();
        }
    }

    private TrxSyncSecret(String cidpu, byte[] value, Date date) {
        if (value.length != SECRET_LENGTH) {
            throw new IllegalArgumentException("wrong length for sync: " + value.length + ", should be " + SECRET_LENGTH);
        }
        this.secret = Arrays.copyOf(value,value.length);
        this.date = date;
        this.cidpu = cidpu;
    }

    public static TrxSyncSecret load(String cidpu) {
        String dateString = PersistentStore.getStringOrNull(DATE_PREFIX + cidpu);
        if (dateString == null) {
            return null;
        }
        // save writes the date as epoch milliseconds.
        Date date = new Date(Long.parseLong(dateString));
        // Stale entries are skipped but not removed.
        if (!TrxSyncSecret.isFresh(date)){
            return null;
        }
        String hexValue = PersistentStore.getStringOrNull(VALUE_PREFIX + cidpu);
        if (hexValue == null) {
            return null;
        }
        // The private constructor checks the decoded length again, so a stored value that does not
        // decode to 16 bytes throws IllegalArgumentException.
        byte[] value = Utils.hexStringToByteArray(hexValue);
        return new TrxSyncSecret(cidpu,value,date);
    }

    public static boolean isFresh(Date date) {
        long currentMillis = new Date().getTime();
        long dateMillis = date.getTime();

        // Five minutes is 300000 ms: a date 299999 ms old is fresh, one 300000 ms old is not, and
        // a future date gives a negative age and counts as fresh.
        return currentMillis - dateMillis < MAX_AGE_MINUTES * 60 * 1000;
    }

    public static void delete(String cidpu) {
        PersistentStore.remove(VALUE_PREFIX + cidpu);
        PersistentStore.remove(DATE_PREFIX + cidpu);
    }

    private void save() {
        PersistentStore.putString(VALUE_PREFIX + this.cidpu, Utils.byteArrayToHexString(this.secret));
        PersistentStore.putString(DATE_PREFIX + this.cidpu, String.valueOf(this.date.getTime()));
    }

    public byte[] getSecret() {
        // Returns the stored array itself, not a copy.
        return secret;
    }

    public Date getDate() {
        return date;
    }
}
