/*
 * Declares installation and uninstallation as streams of InstallationProgress, plus identifier
 * getters that may throw checked exceptions. The three int fields are implicitly public static
 * final constants.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import io.reactivex.Observable;

import java.util.Date;

public interface VirtualKeyService {

    int NO_ERROR_CODE = 0;
    int DEFAULT_VALUE = 0;
    int INTERNAL_CODE = 1107;

    Observable<String> observeTaVersion();

    Observable<InstallationProgress> install(Consent consent);

    Observable<Integer> observeUpdateProgress(TaOperation operation);

    Observable<InstallationProgress> uninstall(Consent consent);

    Observable<InstallationProgress> observeInstallation();

    boolean isInstalled();

    String getServiceId() throws Exception;

    String getTaId() throws Exception;

    BootstrapStatus getBootstrapStatus();

    String getDeviceFingerprint() throws Exception;

    void clearCache();

    String getTeeId() throws Exception;


    enum InstallationState {
        INSTALLING,
        UPDATING,
        TA_DOWNLOADED,
        INSTALLATION_SUCCESS,
        INSTALLATION_ERROR,
        UNINSTALLING,
        UNINSTALLATION_SUCCESS,
        UNINSTALLATION_ERROR
    }


    /**
     * The constructors are package-private, so only code in this package creates progress values,
     * while any caller can read them.
     */
    final class InstallationProgress {

        private final InstallationState state;

        private final Integer percent;

        /**
         * The start and end times are set only by the four-argument constructor and stay null
         * otherwise.
         */
        private Date endTime;

        private Date startTime;

        InstallationProgress(InstallationState state, Integer percent) {
            this.state = state;
            this.percent = percent;
        }

        InstallationProgress(InstallationState state, Integer percent, Date startTime, Date endTime) {
            this.state = state;
            this.percent = percent;
            this.endTime = endTime;
            this.startTime = startTime;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public InstallationState getState() {
            return state;
        }

        public Integer getPercent() {
            return percent;
        }
    }
}
