package com.jallazo.inblue.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.installationmanager.InstallationManager;
import com.jallazo.inblue.sdk.lib.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueLibOperations;
import com.jallazo.inblue.sdk.lib.InBlueNotificationInfo;
import com.jallazo.inblue.sdk.lib.TrustedAppState;
import com.jallazo.inblue.sdk.service.ServiceListener;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingEvent;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.List;

/**
 * Main Facade for the InBlue system
 *
 */
public final class InBlueLib extends InBlueLibOperations {

    public static final String INCOMING_PUSH_INBLUE_MESSAGE_BUNDLE_KEY = "pushBundle";
    public static final String INCOMING_PUSH_INBLUE_MESSAGE_INTENT = "incomingMessage";

    private final InBlueLibListener listener;

    /**
     * Construct the InBlue Lib manager
     *
     * @param listener the external application listener of states and events
     */
    public InBlueLib(InBlueLibListener listener) {
        this.listener = listener;
    }

    /**
     * Converts the public environment to the lower-level one by its numeric value, not by ordinal.
     * An unmatched value throws instead of passing null on to init.
     */
    private InBlueLibEnvironment toInBlueLibEnvironment(Environment env) {
        InBlueLibEnvironment inBlueLibEnvironment = InBlueLibEnvironment.fromValue(env.get());
        if (inBlueLibEnvironment == null) {
            throw new IllegalArgumentException(
                    "Environment event " + env + " is unknown");
        }
        return inBlueLibEnvironment;
    }

    /**
     * Static, so it needs no listener or init call and can be used even when the facade never
     * initialized.
     */
    public static void uninstallTa(Context context) throws Exception {
        InstallationManager.wipeInstallation(context);
    }

    @Override
    protected ServiceListener createInBlueServiceListener() {
        return new ServiceListener() {

            @Override
            public void onError(InBlueLibError error) {
                if (listener != null) {
                    try {
                        listener.onError(getError(error));
                    } catch (Exception e) {
                        LogManager.e("IBL/InBlueLibCommon", "Error in InblueLib onError() callback: " + e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onKeyLoading(KeyStatus keyStatus) {
                if (listener != null) {
                    try {
                        listener.onKeyLoading(keyStatus);
                    } catch (Exception e) {
                        LogManager.e("IBL/InBlueLibCommon", "Error in InblueLib onKeyLoading() callback: " + e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onPinCodeRequested(VehicleView vehicleView) {
                // A PIN request is suppressed while the state is PIN_CODE_BLOCKED.
                if (listener != null && InBlueLib.this.getCurrentInBlueState() != TrustedAppState.PIN_CODE_BLOCKED) {
                    try {
                        listener.onPinCodeRequested(vehicleView);
                    } catch (Exception e) {
                        LogManager.e("IBL/InBlueLibCommon", "Error in InblueLib onPinCodeRequested() callback: " + e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onState(TrustedAppState state) {
                if (listener != null) {
                    try {
                        // The cached state is updated before the listener is told, so
                        // getCurrentInBlueState() inside the callback already returns the new
                        // state. With a null listener the cache is not updated at all.
                        updateInBlueState(state);
                        listener.onStateHasChanged(getState(state));
                    } catch (Exception e) {
                        LogManager.e("IBL/InBlueLibCommon", "Error in InblueLib onStateHasChanged() callback: " + e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onInit(Throwable throwable) {
                if (listener != null) {
                    try {
                        listener.onInit(throwable);
                    } catch (Exception e) {
                        LogManager.e("IBL/InBlueLibCommon", "Error in InblueLib onInit callback: " + e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onUpdate(List<VehicleView> vehicles) {
                if (listener != null) {
                    try {
                        listener.onUpdate(vehicles);
                    } catch (RuntimeException e) {
                        LogManager.e("IBL/InBlueLibCommon", "Error in InblueLib onUpdate callback: " + e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onPairing(PairingEvent pairingEvent){}
        };
    }

    @Override
    protected Error getError(InBlueLibError inBlueLibError) throws IllegalArgumentException {
        Error error = Error.fromValue(inBlueLibError.get());
        if (error == null) {
            throw new IllegalArgumentException(
                    "Error event " + inBlueLibError + " is unknown");
        }
        return error;
    }

    public Throwable getLastTaInstallationError() {
        return InstallationManager.getLastError();
    }

    @Deprecated
    public InBlueLib.NotificationInfo getNotificationInfo() {
        // Copies the system and token into the public NotificationInfo type. It assumes
        // getInBlueNotificationInfo() returns a non-null value.
        InBlueNotificationInfo info = getInBlueNotificationInfo();
        return new NotificationInfo(info.getSystem(), info.getToken());
    }

    @Override
    protected State getState(TrustedAppState trustedAppState) throws IllegalArgumentException {
        State state = State.fromValue(trustedAppState.getCode());
        if (state == null) {
            throw new IllegalArgumentException(
                    "Error event " + trustedAppState + " is unknown");
        }
        return state;
    }

    /**
     * Init the InBlueLib.
     *
     * @param context     Android application/activity context.
     * @param spCode      Service provider code
     * @param environment The environment of the InBlue platform used.
     * @throws java.lang.Exception if initialization fails.
     */
    public void init(Context context, String spCode,
                     Environment environment) throws Exception {
        // An unknown environment throws IllegalArgumentException before any initialization takes
        // place.
        init(context, spCode, toInBlueLibEnvironment(environment));
    }

    /**
     * Init the InBlueLib.
     *
     * @param context     Android application/activity context.
     * @param spCode      Service provider code
     * @param environment The environment of the InBlue platform used.
     * @param withBackgroundScan set to true to enable background scan
     * @throws java.lang.Exception if initialization fails.
     */
    public void init(Context context, String spCode,
                     Environment environment, boolean withBackgroundScan) throws Exception {
        init(context, spCode, toInBlueLibEnvironment(environment), withBackgroundScan);
    }

    public void refreshTrxInfo(Vehicle vehicle) {
        LogManager.i("IBL/InBlueLibCommon", "refreshTrxInfo()");
        // Throws when the service is not bound. Failures inside refreshTrxInfo are only logged, so
        // the caller is not told about them.
        if (mService == null) {
            throw getNotInitializeException();
        } else {
            try {
                // The cast needs the Vehicle to be a VehicleView; any other implementation fails
                // here, and that failure is logged.
                mService.refreshTrxInfo((VehicleView) vehicle);
            } catch (Exception e) {
                LogManager.e("IBL/InBlueLibCommon", e.getMessage(), e);
            }
        }
    }

    public void resetTa() throws Exception {
        // Does nothing if the service is not bound, unlike refreshTrxInfo, which throws.
        if (mService != null) {
            mService.resetService();
        }
    }

    public enum KeyStatus {
        START_VKEY_STORAGE_UPDATE,
        FINISH_VKEY_STORAGE_UPDATE,
        NO_VKEY_STORAGE_UPDATE_NEEDED
    }

    public enum Environment {
        /**
         * The values run 0 to 4 and match the ordinals, so fromOrdinal and fromValue return the
         * same constant for any given int.
         */
        DEVELOPMENT(0), VALIDATION_TEAM(1), STAGE(2), VT_NEW_FEATURES(3), PROD(4);

        private int value;

        Environment(int value) {
            this.value = value;
        }

        /**
         * get the element from Environment from ordinal
         *
         * @param ordinal the ordinal
         * @return the Environment or null if element not found
         */
        static Environment fromOrdinal(int ordinal) {
            Environment[] environments = Environment.values();
            if (ordinal >= 0 && ordinal < environments.length) {
                return environments[ordinal];
            } else {
                return null;
            }
        }

        /**
         * get the element from Environment from its value
         *
         * @param value the environment value
         * @return the Environment or null if element not found
         */
        static Environment fromValue(int value) {
            for (Environment environment : Environment.values()) {
                if (environment.value == value) {
                    return environment;
                }
            }
            return null;
        }

        public int get() {
            return value;
        }
    }

    /**
     * An inner class rather than a nested static one, so it needs an InBlueLib instance to
     * construct it.
     */
    public class NotificationInfo extends InBlueNotificationInfo {
        /**
         * Construct the NotificationInfo
         *
         * @param scheme notification scheme
         * @param token  notification token
         */
        public NotificationInfo(String scheme, String token) {
            super(scheme, token);
        }
    }

    /**
     * Error definition for IBlue
     *
     */
    public enum Error implements Parcelable {

        /**
         * The codes have gaps (no 19, 20, 22, 27, 31, 32, 41 to 46), so value and ordinal differ
         * from RKE... onward; for example RECEIVING_DATA_TIMEOUT has value 21 but ordinal 19.
         */
        NO_ERROR(0),
        SCANNING_FAILED(1),
        TA_DEPLOYMENT(2),
        INVALID_CREDENTIALS(3),
        WRONG_PIN_CODE(4),
        PIN_CODE_BLOCKED(5),
        KEY_IS_EXPIRED(6),
        KEY_NOT_YET_ACTIVE(7),
        PIN_CODE_EXCEEDED(8),
        RIGHTS_REFUSED(9),
        PIN_CODE_NOT_SET(10),
        WRONG_PIN_FORMAT(11),
        SYNC_ALREADY_ONGOING(12),
        RECEIVED_PACKET_WITH_WRONG_FORMAT(13),
        TIMEOUT_OCCURRED(14),
        CONNECTION_INTERRUPTED_BLE(15),
        BLE_CONNECTION_ERROR(16),
        GATT_ERROR(17),
        TA_PERSONALIZATION(18),
        RECEIVING_DATA_TIMEOUT(21),
        OTHER_ERROR(23),
        INSYNC_NOT_RECEIVED(24),
        DIAGNOSTIC_DATA_NOT_RECEIVED(25),
        NB_COMMAND_MAX_REACHED(26),
        WRONG_CHALLENGE(28),
        REPEATED_CHALLENGE(29),
        TA_UNINSTALLATION_FAILED(30),
        PIN_CODE_NOT_NEEDED(33),
        CHECK_FOR_REMOTE_DIAGNOSTIC(34),
        RKE_SYNC_FLAG_UNSET(35),
        TA_OPERATION_SUBSCRIBE_FAILED(36),
        UNKNOWN_TRX_SYNCHRO_STATE(37),
        FAIL_GET_TRX_SYNC_INFO(38),
        FAIL_GET_PLATFORM_SSYNC(39),
        GATT_CNX_LOST(40),
        TA_DEPLOY_ERROR(47),
        TA_GET_OP_ERROR(48),
        TA_PROCESS_OP_ERROR(49);

        public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {
            @Override
            public Error createFromParcel(Parcel source) {
                // Parcels carry the ordinal, not the value, and must match writeToParcel.
                // Reordering the constants breaks data parcelled across that change.
                return Error.fromOrdinal(source.readInt());
            }

            @Override
            public Error[] newArray(int size) {
                return new Error[size];
            }
        };
        private int value;

        Error(int value) {
            this.value = value;
        }

        /**
         * get the element from Error from ordinal
         *
         * @param ordinal the ordinal
         * @return the Error or null if element not found
         */
        static Error fromOrdinal(int ordinal) {
            Error[] errors = Error.values();
            if (ordinal >= 0 && ordinal < errors.length) {
                return errors[ordinal];
            }
            return null;
        }

        /**
         * get the element from Error from error value get from InBlue Lib
         *
         * @param value the error value get from InBlue Lib
         * @return the element from Error or null if element not found
         */
        static Error fromValue(int value) {
            for (Error error : Error.values()) {
                if (error.value == value) {
                    return error;
                }
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * InBlue State definition
     *
     */
    public enum State {
        /**
         * The IBlue platform is not initialized.
         */
        NOT_INITIALIZED(0),
        /**
         * The IBlue trusted application is initializing.
         */
        INITIALIZING(1),
        /**
         * The trusted application is not deployed into the secure element.
         */
        TA_NOT_DEPLOYED(2),
        /**
         * The trusted application is ready to be installed.
         */
        TA_READY_FOR_INSTALLATION(3),
        /**
         * The application is installing into the secure element.
         */
        TA_INSTALLING(4),
        /**
         * The application is finalizing the installation.
         */
        TA_FINALIZING(5),
        /**
         * The application is being personalized.
         */
        TA_PERSONALIZING(6),
        /**
         * The application needs pin code and it not set.
         */
        PIN_CODE_NOT_SET(7),
        /**
         * The application is ready
         */
        READY(8),
        /**
         * The application is updating
         */
        TA_UPDATING(9),
        /**
         * The application code is blocked
         */
        PIN_CODE_BLOCKED(10),
        /**
         * The application puk is blocked
         */
        PUK_CODE_BLOCKED(11),
        /**
         * The trusted application is uninstalling from the secure element
         */
        TA_UNINSTALLING(12),
        /**
         * The trusted application is in error.
         */
        TA_ERROR(13);

        /**
         * Values 0 to 13 match the ordinals, so both lookups agree as long as the constants stay
         * in order.
         */
        private int value;

        State(int value) {
            this.value = value;
        }

        /**
         * get the element from State from ordinal
         *
         * @param ordinal the ordinal
         * @return the State or null if element not found
         */
        static State fromOrdinal(int ordinal) {
            State[] states = State.values();
            if (ordinal >= 0 && ordinal < states.length) {
                return states[ordinal];
            } else {
                return null;
            }
        }

        /**
         * get the element from State from state value get from InBlue Lib
         *
         * @param value the state value get from InBlue Lib
         * @return the element from State or null if element not found
         */
        static State fromValue(int value) {
            for (State state : State.values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return null;
        }

        public int get() {
            return value;
        }
    }

    public static class IBException extends Exception implements Parcelable {

        public static final Creator<IBException> CREATOR = new Creator<IBException>() {
            @Override
            public IBException createFromParcel(Parcel source) {
                return new IBException(source);
            }

            @Override
            public IBException[] newArray(int size) {
                return new IBException[size];
            }
        };

        /**
         * Message of the Rx exceptions wrapping an IBException
         */
        private static final String RX_EXCEPTION_MESSAGE = "Inblue exception";

        private InBlueLibError inblueError;

        private String message;

        private Throwable rootCause;

        public IBException(InBlueLibError inblueError, String message, Throwable rootCause) {
            this.inblueError = inblueError;
            this.message = message;
            this.rootCause = rootCause;
        }

        /**
         * Required by CREATOR
         */
        protected IBException(Parcel in) {
            // Reads fields in the order writeToParcel writes them. The third string,
            // rootCause.toString(), is read and discarded, so rootCause is always null after
            // unparcelling.
            this.inblueError = in.readParcelable(InBlueLibError.class.getClassLoader());
            this.message = in.readString();
            in.readString();
        }

        /**
         * Create an exception with an InblueError payload that can be recovered using {@linkplain #unpackRxException(Throwable)}
         */
        public static RuntimeException createRxException(InBlueLibError inblueError, String message, Throwable rootCause) {
            IBException internalException = new IBException(inblueError, message, rootCause);

            return new RuntimeException(RX_EXCEPTION_MESSAGE, internalException);
        }

        /**
         * @return the InblueError payload if passed exception is an InBlue exception, if not this method returns the exception itself
         */
        public static Throwable unpackRxException(Throwable throwable) {

            // Unwraps only a RuntimeException whose message equals the marker and has a cause. A
            // RuntimeException with any other message is returned unchanged.
            Throwable cause = throwable.getCause();

            if ((throwable instanceof RuntimeException) && (cause != null) && RX_EXCEPTION_MESSAGE.equals(throwable.getMessage())) {
                return cause;
            }

            return throwable;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public InBlueLibError getInblueError() {
            return inblueError;
        }

        @Override
        public String getMessage() {
            return message;
        }

        public Throwable getRootCause() {
            return rootCause;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(inblueError, flags);
            dest.writeString(message);
            // A null rootCause is written as a null string, so the parcel layout stays fixed at
            // three entries.
            dest.writeString(rootCause != null ? rootCause.toString() : null);
        }
    }
}
