/*
 * Read-only holder that Gson fills from the JSON answer; sdkData is null when the key is absent,
 * so it needs a null check before taConsent is read.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Answer of the newConsent request: the consent is wrapped in sdkData.
 */
public class ConsentFromPlatform {

    private SdkData sdkData;

    public SdkData getSdkData() {
        return sdkData;
    }

    public static class SdkData {
        private String taConsent;

        public String getTaConsent() {
            return taConsent;
        }
    }
}
