/*
 * Read-only holder filled by Gson; a null taConsent means the platform gave only the token, so
 * callers wait for the consent by push.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Answer of the registration (provideGtoData): the platform token, and the TA consent when the
 * platform gives it at once (without it the consent comes by push).
 */
public class ConsentFromSmartphone {

    private String taConsent;
    private String token;

    public String getTaConsent() {
        return taConsent;
    }

    public String getToken() {
        return token;
    }
}
