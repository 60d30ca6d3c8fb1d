/*
 * Immutable wrapper around one string, stored as given.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * The platform (deployment) token that ties registration, consent and deployment acknowledgement
 * to one TA deployment.
 */
public class PlatformToken {

    private final String token;

    public PlatformToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
