/*
 * Wraps the consent string without checking or changing it. fromString is the only way to create
 * one, and toString returns the same reference, null included.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * The platform's consent to install the TA: an opaque string kept as received ("00" when the
 * platform is not supported). It may be null when the platform sent none.
 */
public final class Consent {

    private final String value;

    private Consent(String value) {
        this.value = value;
    }

    public static Consent fromString(String value) {
        return new Consent(value);
    }

    /**
     * The original consent string, as stored and as handed to the TA.
     */
    @Override
    public String toString() {
        return value;
    }
}
