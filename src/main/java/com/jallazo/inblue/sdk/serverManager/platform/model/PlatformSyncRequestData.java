/*
 * Immutable request body with no getters; the ssync field holds the hex text passed as ssyncHex,
 * and the field names become the JSON keys.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Body of the time synchronisation request: the TA's sync request (hex) for one vehicle.
 */
public class PlatformSyncRequestData {

    private final String appInstallationId;
    private final String ssync;

    public PlatformSyncRequestData(String appInstallationId, String ssyncHex) {
        this.appInstallationId = appInstallationId;
        this.ssync = ssyncHex;
    }
}
