/*
 * Contract for the capability source: a null from getDeviceCapabilities means no limit, while a
 * non-null Capabilities answers each ability separately.
 */
package com.jallazo.inblue.utils.sdk.api;

/**
 * What the phone the SDK runs on is able to do with a vehicle.
 */
public interface ICapabilities {

    /**
     * @return the capabilities of this phone, or null when no limit is known (everything allowed)
     */
    Capabilities getDeviceCapabilities();

    interface Capabilities {
        boolean isAbleToLockUnlock();

        boolean isAbleToPair();

        boolean isAbleToPreAuthentication();

        boolean isAbleToScanConnect();

        boolean isAbleToScanInBackground();
    }
}
