/*
 * Extends the common library with setup, PIN and PUK, identification and time-synchronization
 * calls. init prepares the persistent store and reads the SDK state through InBlueService. It
 * wipes the installation unless that state is TA_NOT_DEPLOYED or READY, and only then binds the
 * service. The bind fills the inherited mService through the common connection. Most other methods
 * need that binding: they throw the not-initialized exception when mService is null, forward one
 * call to the service, and log and swallow any exception, returning a default such as an empty
 * string or 0.
 */
package com.jallazo.inblue.sdk.lib;

import android.content.Context;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.installationmanager.InstallationManager;
import com.jallazo.inblue.sdk.service.InBlueService;
import com.jallazo.inblue.sdk.utils.PersistentStore;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * InBlue 라이브러리 옵션
 */
public abstract class InBlueLibOperations extends InBlueLibCommon {


    protected void init(Context context, String appId,
                        InBlueLibEnvironment platformId) throws Exception {
        // Initializes the persistent store
        PersistentStore.init(context);

        LogManager.i(TAG, "Call init");
        // Read through a static call because mService is not bound yet at this point in init.
        TrustedAppState state = InBlueService.getSdkState();
        if (state != TrustedAppState.TA_NOT_DEPLOYED && state != TrustedAppState.READY) {
            // Wipe the installation left in an inconsistent state
            LogManager.e(TAG, "Secure storage found in an inconsistent state (" + state.toString() + "). Remove it before initializing.");
            // The wipe runs before bindService, so the bind is requested only after the wipe
            // returns.
            InstallationManager.wipeInstallation(context);
        }
        // Binding is asynchronous, so mService stays null until onServiceConnected runs. Methods
        // that check it keep throwing until then, even after init has returned.
        bindService(context, appId, platformId);
    }

    protected void init(Context context, String appId,
                        InBlueLibEnvironment platformId, boolean isDebug) throws Exception {
        // Logging is configured first, so the log calls in the other init overload go through the
        // configured manager.
        LogManager.init(context, isDebug, LogManager.Level.DEBUG);
        init(context, appId, platformId);
    }

    /**
     * Sets the identification data
     *
     * @param identificationInfo
     */
    public void setIdentificationData(String identificationInfo) {
        LogManager.i(TAG, "setIdentificationData()");
        if (mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.setPlatformToken(identificationInfo);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public String getIdentificationData() {

        if (mService == null) {
            throw getNotInitializeException();
        }
        // Returned unchanged when the service call throws.
        String infos = "";
        try {
            infos = mService.getSmartphoneInfoJson();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return infos;
    }

    /**
     * Unlike its neighbours, this has no catch, so exceptions from the service reach the caller.
     */
    public String getAppInstallationId() throws Exception {

        if (mService == null) {
            throw getNotInitializeException();
        }
        return mService.getInstallationId();
    }

    @Deprecated
    protected InBlueNotificationInfo getInBlueNotificationInfo() {
        LogManager.i(TAG, "getInBlueNotificationInfo()");
        if (mService == null) {
            throw getNotInitializeException();
        }
        InBlueNotificationInfo pushRegistrationIds = null;
        try {
            // The provider label is always GCM, whatever token the service returns. If anything
            // here throws, the method returns null.
            String pushToken = mService.getPushId();
            pushRegistrationIds = new InBlueNotificationInfo(PushProvider.GCM.toString(), pushToken);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return pushRegistrationIds;
    }

    /**
     * Tells how many attempts the user has to enter the pin code
     *
     * @return the number
     */
    public int getPinCodeRemainingNumber() {
        LogManager.i(TAG, "getPinCodeRemainingNumber()");
        if (mService == null) {
            throw getNotInitializeException();
        }
        try {
            int remaining = mService.getPinCodeAttempts();
            LogManager.i(TAG, "getPinCodeRemainingNumber() = " + Integer.toString(remaining));
            return remaining;
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
            // A failed query also yields 0, the same value as having no attempts remaining.
            return 0;
        }
    }

    /**
     * Tells how many attempts the user has to enter the puk code
     *
     * @return the number
     */
    public int getPukCodeRemainingNumber() {
        LogManager.i(TAG, "getPukCodeRemainingNumber()");
        if (mService == null) {
            throw getNotInitializeException();
        }
        try {
            int remaining = mService.getPukCodeAttempts();
            LogManager.i(TAG, "getPukCodeRemainingNumber() = " + Integer.toString(remaining));
            return remaining;
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Forces the synchronization of the vehicles
     */
    public void forceVehicleSynchronization() {
        LogManager.i(TAG, "forceVehicleSynchronization()");
        if (mService == null) {
            throw getNotInitializeException();
        }
        try {
            // Delegates to the service's vehicle-manager stop call; this class makes no other
            // synchronization request.
            mService.stopVehicleManager();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Presents the pin code entered by the user for the given vehicle
     *
     * @param vehicle
     * @param pinCode
     */
    public void presentPinCode(Vehicle vehicle, String pinCode) {
        LogManager.i(TAG, "presentPinCode()");
        if (mService == null) {
            throw getNotInitializeException();
        }
        try {
            // The cast requires a VehicleView. Any other Vehicle throws ClassCastException inside
            // the try, so it is only logged.
            mService.setVehiclePinCode((VehicleView) vehicle, pinCode);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Call only after isInitialized() returns true: mService is not checked here, and exceptions
     * from the service propagate to the caller.
     */
    public void requestServerForSynchronization(Vehicle vehicle, boolean useVehicle) {
        mService.startTimeSync((VehicleView) vehicle, useVehicle);
    }

    /**
     * Same precondition as requestServerForSynchronization: no null check and no catch.
     */
    public void runVehicleSynchronization(Vehicle vehicle, boolean runSynchronization) {
        mService.launchTimeSynchronization((VehicleView) vehicle, runSynchronization);
    }

    /**
     * Changes the pin code
     */
    public void setPinCode(String oldPinCode, String newPinCode) {
        LogManager.i(TAG, "setPinCode()");
        if (mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.setPinCode(oldPinCode, newPinCode);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void setSynchronizationNetworkRequestTimeout(int delay) {
        // The delay is passed through unchanged, with no range check and no check that the service
        // is bound.
        mService.setSyncTimeoutSeconds(delay);
    }

    /**
     * Unblocks a blocked pin code with the puk code
     */
    public void unblockPinCode(String pukCode) {
        LogManager.i(TAG, "presentPinCode()");
        if (mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.unblockPinCode(pukCode);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }


    private static enum PushProvider {
        GCM("GCM"), ADM("ADM"), BAIDU("BAIDU");

        private final String code;

        PushProvider(String code) {
            this.code = code;
        }

        /**
         * Returns the code given to the constructor, which is the text stored in
         * InBlueNotificationInfo as the provider.
         */
        @Override
        public String toString() {
            return this.code;
        }
    }

}
