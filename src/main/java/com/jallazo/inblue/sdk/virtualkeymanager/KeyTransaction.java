/*
 * Pairs a transaction object with a 32-byte key, copying the key in and out while holding the
 * transaction by reference.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class KeyTransaction {

    private final static int KEY_LENGTH = 32;

    private final byte[] keyBytes;
    private final InBlueTrx trx;

    public KeyTransaction(InBlueTrx trx, byte[] keyBytes) {
        // Shorter keys are zero-padded and longer ones truncated to 32 bytes.
        this.keyBytes = Arrays.copyOf(keyBytes, KEY_LENGTH);
        this.trx = trx;
    }

    public byte[] getKeyBytes() {
        return Arrays.copyOf(keyBytes, KEY_LENGTH);
    }

    public InBlueTrx getTrx() {
        return trx;
    }

    @Override
    public String toString() {
        return Utils.byteArrayToHexString(this.keyBytes);
    }
}
