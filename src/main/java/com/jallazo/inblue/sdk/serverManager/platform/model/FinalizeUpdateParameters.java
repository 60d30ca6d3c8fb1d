/*
 * Immutable value object for finalizing an update, holding the TA deployment code and a
 * MonitoringInfo of four timestamps. It matches the deployment variant without the token, the MIB
 * data and the two push flags.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public class FinalizeUpdateParameters {


    private final String taDeploymentCode;
    private final MonitoringInfo monitoringInfo;

    /**
     * Neither argument is checked for null.
     */
    public FinalizeUpdateParameters(String taDeploymentCode, MonitoringInfo monitoringInfo) {
        this.taDeploymentCode = taDeploymentCode;
        this.monitoringInfo = monitoringInfo;
    }

    public MonitoringInfo getMonitoringInfo() {
        return monitoringInfo;
    }

    public String getTaDeploymentCode() {
        return taDeploymentCode;
    }

    /**
     * This type is separate from FinalizeDeploymentParameters.MonitoringInfo, so one cannot be
     * passed where the other is expected. Its fields are package-private and can be changed within
     * this package, and timestamps are stored as given, null included.
     */
    public static class MonitoringInfo {
        String consentRequestTimestamp;
        String taInstallationBeginTimestamp;
        String taDownloadEndTimestamp;
        String taInstallationEndTimestamp;

        public MonitoringInfo(String consentRequestTimestamp, String taInstallationBeginTimestamp, String taDownloadEndTimestamp, String taInstallationEndTimestamp) {
            this.consentRequestTimestamp = consentRequestTimestamp;
            this.taInstallationBeginTimestamp = taInstallationBeginTimestamp;
            this.taDownloadEndTimestamp = taDownloadEndTimestamp;
            this.taInstallationEndTimestamp = taInstallationEndTimestamp;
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
    }


}
