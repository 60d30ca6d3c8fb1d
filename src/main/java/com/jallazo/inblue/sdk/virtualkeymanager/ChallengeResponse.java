/*
 * Immutable holder of the TA's MAC bytes. The constructor clones the input and toBytes returns a
 * new copy, so neither side can change the stored array.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

/**
 * The TA's answer (MAC) to a vehicle's challenge. Copied on creation and on every read.
 */
public final class ChallengeResponse {

    private final byte[] value;

    ChallengeResponse(byte[] value) {
        this.value = value.clone();
    }

    public byte[] toBytes() {
        return Arrays.copyOf(value, value.length);
    }
}
