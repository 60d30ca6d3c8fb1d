/*
 * Immutable bag of strings with no getters, so the values leave the object only through
 * reflection-based serialization such as Gson. The field names become the JSON keys, which is why
 * the push token is kept in a field called token.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Identification data of the phone that the app hands to its service provider for the TA
 * deployment; the push token is sent as "token".
 */
public class IdentificationDataSmartphone {

    private final String appLabel;
    private final String appVersionName;
    private final String sdkVersion;
    private final String taVersion;
    private final String osVersion;
    private final String deviceId;
    private final String token;
    private final String appInstallationId;
    private final String model;
    private final String teeVersion;
    private final String teeVendor;
    private final String taInstalled;
    private final String teeId;

    /**
     * All thirteen values are strings, taInstalled included, and each is stored as given with no
     * checks, so nulls pass through.
     */
    public IdentificationDataSmartphone(String appLabel, String appVersionName, String sdkVersion, String taVersion,
                                        String osVersion, String deviceId, String pushToken, String appInstallationId,
                                        String model, String teeVersion, String teeVendor, String taInstalled, String teeId) {
        this.appLabel = appLabel;
        this.appVersionName = appVersionName;
        this.sdkVersion = sdkVersion;
        this.taVersion = taVersion;
        this.osVersion = osVersion;
        this.deviceId = deviceId;
        // Renamed on storage: the pushToken parameter becomes the token field, and so the "token"
        // key.
        this.token = pushToken;
        this.appInstallationId = appInstallationId;
        this.model = model;
        this.teeVersion = teeVersion;
        this.teeVendor = teeVendor;
        this.taInstalled = taInstalled;
        this.teeId = teeId;
    }
}
