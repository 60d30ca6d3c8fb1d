/*
 * Immutable byte holder: the package-private constructor clones the TA's export, and toBytes gives
 * a fresh copy on each call, so callers cannot change the stored value.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

/**
 * The 32 bytes of derivation parameters the TA exports for a virtual key, sent to the vehicle.
 * Copied on creation and on every read.
 */
public final class DerivationParameters {

    private final byte[] value;

    DerivationParameters(byte[] value) {
        this.value = value.clone();
    }

    public byte[] toBytes() {
        return Arrays.copyOf(value, value.length);
    }
}
