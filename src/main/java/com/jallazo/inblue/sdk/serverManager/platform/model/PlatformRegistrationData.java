/*
 * Request body that only its Builder fills; any field that is not set stays null and goes out as
 * such. There are no getters, so the values are read only through serialization.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Registration body (GTO data) sent with the platform token: the identifiers of the TEE and TA.
 */
public class PlatformRegistrationData {

    private String deviceFingerPrint;
    private String teeId;
    private String taId;
    private String token;
    private String serviceId;

    public static class Builder {
        /**
         * Each builder owns a single instance, and build returns that same instance rather than a
         * copy, so setters called after build still change the built object.
         */
        private final PlatformRegistrationData data = new PlatformRegistrationData();

        public Builder setDeviceFingerPrint(String deviceFingerPrint) {
            // Each setter returns the builder so calls can be chained, and a later call replaces
            // an earlier value.
            data.deviceFingerPrint = deviceFingerPrint;
            return this;
        }

        public Builder setTeeId(String teeId) {
            data.teeId = teeId;
            return this;
        }

        public Builder setTaId(String taId) {
            data.taId = taId;
            return this;
        }

        public Builder setToken(String token) {
            data.token = token;
            return this;
        }

        public Builder setServiceId(String serviceId) {
            data.serviceId = serviceId;
            return this;
        }

        public PlatformRegistrationData build() {
            return data;
        }
    }
}
