/*
 * Gson-filled holder with no setter; the token is null when the JSON lacks the key.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Identification data handed to the SDK by the app: the platform token under "token".
 */
public class IdentificationDataPlatform {

    private String token;

    public String getToken() {
        return token;
    }
}
