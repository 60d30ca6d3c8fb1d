/*
 * Holds a challenge random of exactly 8 or 9 bytes, copying it on construction and on each read;
 * CryptedId picks its response scheme from this length.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

public class ChallengeRandom {

    /**
     * Package-private so CryptedId can branch on the same two lengths.
     */
    static final int LONG_LENGTH = 9;
    static final int SHORT_LENGTH = 8;
    private final byte[] value;

    public ChallengeRandom(byte[] value) {

        if (value.length != LONG_LENGTH && value.length != SHORT_LENGTH) {
            throw new IllegalArgumentException("Invalid Random length in cryptedID");
        }

        this.value = Arrays.copyOf(value, value.length);
    }

    public byte[] toBytes() {
        return Arrays.copyOf(value,value.length);
    }
}
