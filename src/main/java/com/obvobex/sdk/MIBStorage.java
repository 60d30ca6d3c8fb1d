/*
 * Static string get and put that pass straight to SharedSettings; both declare MIBException.
 */
package com.obvobex.sdk;

/**
 * Key/value storage in the shared settings, under clear key names and unencrypted values.
 */
class MIBStorage {

    static void setValue(String key, String value) throws MIBException {
        SharedSettings.putString(key, value);
    }

    /**
     * Returns null when the key is absent.
     */
    static String getValue(String key) throws MIBException {
        return SharedSettings.getString(key);
    }
}
