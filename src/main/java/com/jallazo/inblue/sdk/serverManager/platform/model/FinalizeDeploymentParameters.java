/*
 * Immutable value object carrying the inputs for finalizing a deployment: a token, a TA deployment
 * code, MIB data and a nested MonitoringInfo of timestamps and push flags. Values are only stored
 * and read back; nothing is parsed, validated or converted, so null and empty strings pass through
 * unchanged.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public class FinalizeDeploymentParameters {

    private final String token;
    private final String taDeploymentCode;
    private final String mibData;
    private final MonitoringInfo monitoringInfo;

    /**
     * No argument is checked, and the assignment order has no effect because each field is written
     * once.
     */
    public FinalizeDeploymentParameters(String token, String taDeploymentCode, String mibData, MonitoringInfo monitoringInfo) {
        this.token = token;
        this.taDeploymentCode = taDeploymentCode;
        this.monitoringInfo = monitoringInfo;
        this.mibData = mibData;
    }

    public String getMibData() {
        return mibData;
    }

    public MonitoringInfo getMonitoringInfo() {
        return monitoringInfo;
    }

    public String getTaDeploymentCode() {
        return taDeploymentCode;
    }

    public String getToken() {
        return token;
    }

    /**
     * Fields are package-private and not final, so code in this package can read or overwrite them
     * after construction even though only getters are public. Timestamps stay as String with no
     * format enforced here, and the two flags record whether each push was used.
     */
    public static class MonitoringInfo {
        String consentRequestTimestamp;
        String taInstallationBeginTimestamp;
        String taDownloadEndTimestamp;
        String taInstallationEndTimestamp;
        boolean taDeploymentRequestPushUsed;
        boolean taDeploymentAuthorizationPushUsed;

        public MonitoringInfo(String consentRequestTimestamp, String taInstallationBeginTimestamp, String taDownloadEndTimestamp, String taInstallationEndTimestamp, boolean taDeploymentRequestPushUsed, boolean taDeploymentAuthorizationPushUsed) {
            this.consentRequestTimestamp = consentRequestTimestamp;
            this.taInstallationBeginTimestamp = taInstallationBeginTimestamp;
            this.taDownloadEndTimestamp = taDownloadEndTimestamp;
            this.taInstallationEndTimestamp = taInstallationEndTimestamp;
            this.taDeploymentRequestPushUsed = taDeploymentRequestPushUsed;
            this.taDeploymentAuthorizationPushUsed = taDeploymentAuthorizationPushUsed;
        }

        public String getConsentRequestTimestamp() {
            return consentRequestTimestamp;
        }

        public String getTaDownloadEndTimestamp() {
            return taDownloadEndTimestamp;
        }

        public String getTaInstallationBeginTimestamp() {
            return taInstallationBeginTimestamp;
        }

        public String getTaInstallationEndTimestamp() {
            return taInstallationEndTimestamp;
        }

        public boolean isTaDeploymentAuthorizationPushUsed() {
            return taDeploymentAuthorizationPushUsed;
        }

        public boolean isTaDeploymentRequestPushUsed() {
            return taDeploymentRequestPushUsed;
        }
    }


}
