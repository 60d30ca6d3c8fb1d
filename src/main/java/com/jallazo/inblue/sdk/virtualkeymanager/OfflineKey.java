/*
 * Holds a named key set of identity, secret and check bytes, assembled through its builder. The
 * builder copies each array it is given, and build hands those copies to the key, whose
 * package-private getters return the stored arrays directly.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

public class OfflineKey {

    private final static String LABEL = "IBL/OfflineKey";

    private String name;
    private byte[] keyIdentity;
    private byte[] keySecret;
    private byte[] keyCheck;

    private OfflineKey(OfflineKeyBuilder builder) {
        this(builder.name, builder.keyIdentity, builder.keySecret, builder.keyCheck);
    }

    private OfflineKey(String name, byte[] keyIdentity, byte[] keySecret, byte[] keyCheck) {
        // new String throws NullPointerException on null, so withName must be called before build,
        // while a key array that was never set just stays null.
        this.name = new String(name);
        this.keyIdentity = keyIdentity;
        this.keySecret = keySecret;
        this.keyCheck = keyCheck;
    }

    byte[] getKeySecret() {
        return keySecret;
    }

    byte[] getKeyIdentity() {
        return keyIdentity;
    }

    String getName() {
        return name;
    }

    byte[] getKeyCheck() {
        return keyCheck;
    }

    public static class OfflineKeyBuilder {

        private String name;
        private byte[] keyIdentity;
        private byte[] keySecret;
        private byte[] keyCheck;


        public OfflineKeyBuilder() {

        }

        public OfflineKeyBuilder withName(String name) {
            this.name = new String(name);
            return this;
        }

        public OfflineKeyBuilder withKeySecret(byte[] keySecret) {
            // Copies the array, so later changes to the caller's array do not reach the built key.
            this.keySecret = Arrays.copyOf(keySecret,keySecret.length);
            return this;
        }

        public OfflineKey build() {
            return new OfflineKey(this);
        }

        public OfflineKeyBuilder withKeyIdentity(byte[] keyIdentity) {
            this.keyIdentity = Arrays.copyOf(keyIdentity,keyIdentity.length);
            return this;
        }

        public OfflineKeyBuilder withKeyCheck(byte[] keyCheck) {
            this.keyCheck = Arrays.copyOf(keyCheck, keyCheck.length);
            return this;
        }
    }
}
