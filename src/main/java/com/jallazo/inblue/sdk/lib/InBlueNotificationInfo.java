/*
 * Immutable pair of strings fixed by the constructor, with no validation, so each getter returns
 * exactly what was passed in, including null.
 */
package com.jallazo.inblue.sdk.lib;

/**
 * Push notification registration of the application: the push system and its token.
 */
public class InBlueNotificationInfo {

    private final String system;
    private final String token;

    /**
     * @param system the push system label (e.g. "GCM")
     * @param token  the push token, null until the push id is known
     */
    public InBlueNotificationInfo(String system, String token) {
        this.system = system;
        this.token = token;
    }

    public String getSystem() {
        return system;
    }

    public String getToken() {
        return token;
    }
}
