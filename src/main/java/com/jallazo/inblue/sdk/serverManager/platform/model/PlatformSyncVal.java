/*
 * Gson-filled holder; syncVal is null when the answer lacks the key.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Answer of the time synchronisation request: the sync data (hex) handed to the vehicle.
 */
public class PlatformSyncVal {

    private String syncVal;

    public String getSyncVal() {
        return syncVal;
    }
}
