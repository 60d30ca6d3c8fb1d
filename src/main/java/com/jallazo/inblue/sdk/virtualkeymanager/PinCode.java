/*
 * Validates a PIN string as non-null and exactly six characters, throwing IllegalArgumentException
 * otherwise.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

public class PinCode {

    private final static int PIN_LENGTH = 6;
    private final String value;

    public PinCode(String data) {
        if (data == null) {
            throw new IllegalArgumentException("PIN Code NULL");
        }
        if (data.length() != PIN_LENGTH) {
            throw new IllegalArgumentException("PIN Code should be " + PIN_LENGTH + ", " + data.length() + " provided");
        }
        this.value = data;
    }

    public byte[] toBytes() {
        // Encodes with the platform default charset, so "123456" yields six bytes under any
        // ASCII-compatible default.
        return value.getBytes();
    }
}
