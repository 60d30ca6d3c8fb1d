/*
 * Immutable pair of a consent string and a platform token. The package-private constructor rejects
 * null for either with IllegalStateException but accepts empty strings, as in the default
 * ConsentToken that PushManager builds when the secure platform is unsupported.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

public class ConsentToken {
    private final String consent;
    private final String platformToken;

    ConsentToken(String consent, String platformToken) {
        if (consent == null)
            throw new IllegalStateException("Consent can't be null");
        if (platformToken == null)
            throw new IllegalStateException("Platform token can't be null");

        this.consent = consent;
        this.platformToken = platformToken;
    }

    public String getConsent() {
        return consent;
    }

    public String getPlatformToken() {
        return platformToken;
    }
}
