package com.jallazo.inblue.sdk.virtualkeymanager;

import android.text.TextUtils;

/**
 * Wraps a clear PIN code string.
 */
public class PinInput {

    public static final int PIN_LENGTH = 6;
    private final String value;

    public PinInput(String pinInput) {
        // Stores the value unchecked; isValid does the length check, and toBytes throws
        // NullPointerException for a null value.
        this.value = pinInput;
    }

    public byte[] toBytes() {
        return value.getBytes();
    }

    public String getValue () {
        return value;
    }

    public boolean isValid() {
        // TextUtils.isEmpty treats null as empty, so both null and "12345" give false.
        return !TextUtils.isEmpty(value) && value.length() == PIN_LENGTH;
    }
}
