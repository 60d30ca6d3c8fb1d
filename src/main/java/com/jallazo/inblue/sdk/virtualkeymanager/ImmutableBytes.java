package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

/**
 * Byte array wrapper that copies its content on creation and on every read.
 */
public final class ImmutableBytes {

    private final byte[] value;

    private ImmutableBytes(byte[] content) {
        // Makes a defensive copy. A null input throws NullPointerException.
        this.value = Arrays.copyOf(content, content.length);
    }

    public static ImmutableBytes of(byte[] value) throws IllegalArgumentException {
        return new ImmutableBytes(value);
    }

    byte[] toBytes() {
        return Arrays.copyOf(value,value.length);
    }
}
