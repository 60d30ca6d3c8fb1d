/*
 * Immutable wrapper for a platform token, with the same shape as PlatformTokenHolder. The
 * package-private constructor throws IllegalStateException on null, and empty strings pass.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

public class PlatformTokenWrapper {
    private final String platformToken;

    PlatformTokenWrapper(String platformToken) {
        if (platformToken == null)
            throw new IllegalStateException("Platform token can't be null");

        this.platformToken = platformToken;
    }

    public String getPlatformToken() {
        return platformToken;
    }
}
