/*
 * Immutable wrapper for a platform token. The package-private constructor throws
 * IllegalStateException on null but accepts empty strings.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

public class PlatformTokenHolder {
    private final String platformToken;

    PlatformTokenHolder(String platformToken) {
        if (platformToken == null)
            throw new IllegalStateException("Platform token can't be null");

        this.platformToken = platformToken;
    }

    public String getPlatformToken() {
        return platformToken;
    }
}
