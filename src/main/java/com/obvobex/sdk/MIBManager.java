package com.obvobex.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InBlueLibListener;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.InBlueLibError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main class of the SDK. It exposes the public methods to manage
 * the library.
 */
public class MIBManager {

    /**
     * This class is used to configure various parameters of the sdk. Should not
     * be used by clients except in exceptional cases.
     */
    public static class Configuration {

        /**
         * Indicates if unknown values are disabled in commands.
         */
        static boolean isUnknownValueDisabled() {
            return unknownValueDisabled;
        }

        /**
         * By default, unknown value is allowed in all commands.
         */
        public static void doNotUseUnknownValue() {
            unknownValueDisabled = true;
        }

        /**
         * Returns the number maximum of try for a vehicle command. DO NOT USE
         *
         * @return Number maximum of try for a vehicle command
         */
        public static int getCommandVehicleMaxRetry() {
            return MIBCommand.getMaxTries();
        }

        /**
         * Returns the timeout of a vehicle command in ms. DO NOT USE
         *
         * @return Timeout of a vehicle command in ms
         */
        public static int getCommandVehicleTimeOut() {
            return MIBCommand.getCommandTimeout();
        }

        /**
         * Returns the delay used before sending MIB remote log when the mobile
         * application was not running recently. By default, this delay is
         * 5000 ms = 5 s. DO NOT USE
         *
         * @return Delay before sending MIB remote log in ms
         */
        public static long getDelayRemoteLogBackground() {
            Long result;
            try {
                // A missing value or a read failure gives the 5000 ms default.
                result = SharedSettings.getLong(DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT_KEY);
            } catch (MIBException e) {
                MIBLog.error(TAG, "Cannot get DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT_KEY settings", e);
                result = null;
            }

            if (result == null) {
                // The delay has not been set, use the default value
                result = 5000L;
            }
            return result;
        }

        /**
         * Returns the delay used before sending MIB remote log when the mobile
         * application is currently running. By default, this delay is
         * 5000 ms = 5 s. DO NOT USE
         *
         * @return Delay before sending MIB remote log in ms
         */
        public static long getDelayRemoteLogForeground() {
            Long result;
            try {
                result = SharedSettings.getLong(DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT_KEY);
            } catch (MIBException e) {
                MIBLog.debug(TAG, "Cannot get DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT_KEY settings, use default value 5000ms");
                result = null;
            }

            if (result == null) {
                // The delay has not been set, use the default value
                result = 5000L;
            }

            return result;
        }

        /**
         * Returns the wait delay for the vehicle in ready state.
         *
         * @return Wait delay for the vehicle in ready state
         */
        public static int getDelayWaitForVehicleReady() {
            return MIBCommand.getVehicleReadyTimeout();
        }

        /**
         * Returns the max delay to refresh sync data cache.
         *
         * @return Max delay for refreshing sync data cache
         */
        public static int getMaxDelayToRefreshSyncDataCache() {
            return MIBSyncData.getCacheMaxAge();
        }

        /**
         * Returns the number maximum of try for the vehicle data request.
         *
         * @return Number maximum of try for the vehicle data request
         */
        public static int getRequestDataVehicleMaxRetry() {
            return MIBCommand.getMaxDataRequestTries();
        }

        /**
         * By default, this value is true.
         * 
         * @return true if the commands must be run after the mandatory vehicle time
         * synchronization following command request or
         * false if the commands are run immediately during the request call.
         */
        public static boolean getRunCommandAfterMandatorySynchronization() {
            return runCommandAfterMandatorySynchronization;
        }

        /**
         * Returns the timeout of the TA installation in seconds.
         *
         * @return Timeout of the TA installation.
         */
        public static int getTaInstallationTimeOut() {
            MIBLog.logEnter(TAG);
            return MIBTa.getInstance().getTimeout();
        }

        /**
         * Returns the Vehicle out of range delay in ms. This is the delay
         * between the last time that a vehicle is in discovered state and the
         * moment a transition 'out of range' is generated. During this delay,
         * vehicle is in out of range unconfirmed state.
         * 
         * @return the vehicle out of range delay in ms
         */
        public static int getVehicleOutOfRangeDelay() {
            return MIBVehicle.outOfRangeDelay;
        }

        /**
         * The timeout of the network request to get the timestamp from the inblue server, part of the time synchronization process.
         * @return the timeout of the network request for time synchronization
         */
        public static int getVehicleTimeSynchronizationNetworkTimeOut() {
            return MIBVehicleTimeSynchroManager.getTimeoutSeconds();
        }

        /**
         * The time to wait for the vehicle time auto synchronization to retry in the case of error while it has failed.
         * @return the retry delay for the vehicle time synchronization
         */
        public static int getVehicleTimeSynchronizationRetryDelay() {
            // This value is a fixed number with no setter: 100 × 60 × 60 = 360000.
            return 100 * 60 * 60;
        }

        /**
         * Sets the number maximum of try for a vehicle command.
         * DO NOT USE
         *
         * @param maxRetry Number maximum of try for a vehicle command
         */
        public static void setCommandVehicleMaxRetry(int maxRetry) {
            MIBLog.logEnter(TAG);
            MIBLog.info(TAG, "SetCommandVehicleMaxRetry: " + maxRetry);
            MIBCommand.setMaxTries(maxRetry);
        }

        /**
         * Sets the timeout of a vehicle command in ms. DO NOT USE
         *
         * @param timeOut Timeout of a vehicle command in ms
         */
        public static void setCommandVehicleTimeOut(int timeOut) {
            MIBLog.logEnter(TAG);
            MIBLog.info(TAG, "setCommandVehicleTimeOut: " + timeOut);
            MIBCommand.setCommandTimeout(timeOut);
        }

        /**
         * Sets the delay used before sending MIB remote log when the mobile
         * application was not running recently. DO NOT USE
         *
         * @param delay Value that is used to have a delay MIB remote log to
         * inblue server
         * @throws MIBException Failed to put the delay in shared settings
         */
        public static void setDelayRemoteLogBackground(int delay) throws MIBException {
            MIBLog.info(TAG, "setDelayRemoteLogWhenAppNotRunning: " + delay + "ms");
            SharedSettings.putInt(DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT_KEY, delay);
        }

        /**
         * Sets the delay used before sending MIB remote log when the mobile
         * application is currently running. DO NOT USE
         *
         * @param delay Value that is used to have a delay MIB remote log to
         * inblue server
         * @throws MIBException Failed to put the delay in shared settings
         */
        public static void setDelayRemoteLogForeground(int delay) throws MIBException {
            MIBLog.info(TAG, "setDelayRemoteLogWhenAppRunning: " + delay + "ms");
            SharedSettings.putInt(DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT_KEY, delay);
        }

        /**
         * Sets the wait delay for a vehicle in ready state. DO NOT USE
         *
         * @param delay Wait delay for the vehicle in ready state
         */
        public static void setDelayWaitForVehicleReady(int delay) {
            MIBLog.logEnter(TAG);
            MIBLog.info(TAG, "setDelayWaitForVehicleReady: " + delay);
            MIBCommand.setVehicleReadyTimeout(delay);
        }

        /**
         * Sets the max delay to refresh sync data cache. DO NOT USE
         *
         * @param delay Max delay for refreshing sync data cache
         */
        public static void setMaxDelayToRefreshSyncDataCache(int delay) {
            MIBLog.info(TAG, "setMaxDelayToRefreshSyncDataCache: " + delay + "ms");
            MIBSyncData.setCacheMaxAge(delay);
        }

        /**
         * Sets the number maximum of try for the vehicle data request. DO NOT USE
         *
         * @param maxRetry Number maximum of try for the vehicle data request
         */
        public static void setRequestDataVehicleMaxRetry(int maxRetry) {
            MIBLog.logEnter(TAG);
            MIBLog.info(TAG, "setRequestDataVehicleMaxRetry: " + maxRetry);
            MIBCommand.setMaxDataRequestTries(maxRetry);
        }

        /**
         * Sets the flag to determine if the commands must be run after the mandatory vehicle time
         * synchronization following command request or if the commands are run immediately during the
         * request call.
         * @param value a flag to choose the moment when the pending commands are run
         * during a command request
         */
        public static void setRunCommandAfterMandatorySynchronization(boolean value) {
            MIBLog.info(TAG, "set runCommandAfterMandatorySynchronization: " + value);
            runCommandAfterMandatorySynchronization = value;
        }

        /**
         * Set the timeout of the TA installation in seconds.
         *
         * @param timeOut Timeout of the TA installation in seconds
         */
        public static void setTaInstallationTimeOut(int timeOut) {
            MIBLog.logEnter(TAG);
            MIBLog.info(TAG, "setTaInstallationTimeOut: " + timeOut);
            MIBTa.getInstance().setTimeout(timeOut);
        }

        /**
         * Sets the Vehicle out of range delay in ms. This must be the delay
         * between the last time that a vehicle is in discovered state and the
         * moment a transition 'out of range' is generated. During this delay,
         * vehicle is in out of range unconfirmed state.
         *
         * @param vehicleOutOfRangeDelay The vehicle out of range delay in ms
         */
        public static void setVehicleOutOfRangeDelay(int vehicleOutOfRangeDelay) {
            MIBLog.logEnter(TAG);
            MIBLog.info(TAG, "setVehicleOutOfRangeDelay: " + vehicleOutOfRangeDelay+"ms");
            MIBVehicle.outOfRangeDelay = vehicleOutOfRangeDelay;
        }

        /**
         * Sets the timeout of the network request to get the timestamp from the inblue server
         * which is part of the time synchronization process.
         * @param timeout the timeout for the network request to get the timestamp from inblue server.
         */
        public static void setVehicleTimeSynchronizationNetworkTimeOut(int timeout) {
            MIBLog.info(TAG, "setVehicleTimeSynchronizationNetworkTimeOut: " + timeout+"s");
            MIBVehicleTimeSynchroManager.setTimeoutSeconds(timeout);
        }

    }

    /**
     * InBlue listener implementation.
     */
    private final InBlueLibListener inBlueListener = new InBlueLibListener() {

        /**
         * Called when the InBlue library reports an error.
         *
         * @param error Error type
         */
        @Override
        public void onError(InBlueLib.Error error) {
            MIBLog.logEnter(TAG);
            MIBLog.info(TAG, "Inblue sdk event info: " + error.name());

            switch (error) {
                // TA installation errors are logged together with the last installation error from
                // the lib and go no further. Neither the client nor the command manager is told.
                case TA_DEPLOY_ERROR:
                case TA_GET_OP_ERROR:
                case TA_PROCESS_OP_ERROR:
                    Throwable lastInstallationTAError = getInBlueLib().getLastTaInstallationError();
                    if (lastInstallationTAError != null) {
                        MIBLog.error(TAG, "onError: " + error.name() + " => " + lastInstallationTAError.getMessage(), lastInstallationTAError);
                    } else {
                        MIBLog.error(TAG, "onError: " + error.name() + " => null lastTaInstallationError");
                    }
                    break;

                // These statuses are treated as non-errors and are only logged at debug level.
                case NO_ERROR:
                case INSYNC_NOT_RECEIVED:
                case GATT_CNX_LOST:
                case SCANNING_FAILED:
                case CHECK_FOR_REMOTE_DIAGNOSTIC:
                    // ignore it
                    MIBLog.debug(TAG, "onError: ignore " + error.name());
                    break;

                default:
                    // Every other error is recorded through MIBListener.logOnError when a listener
                    // is present. It is then routed to the command manager or to the client in the
                    // inner switch.
                    MIBError mibError = new MIBError(error);
                    if (listener != null) {
                        MIBListener.logOnError(new MIBException(mibError.getErrorName()));
                    }

                    switch (error) {
                        // Connection, timeout, credential and challenge errors belong to the
                        // running command. The command manager receives them, and the client
                        // listener's onError is not called.
                        case BLE_CONNECTION_ERROR:
                        case CONNECTION_INTERRUPTED_BLE:
                        case TIMEOUT_OCCURRED:
                        case NB_COMMAND_MAX_REACHED:

                        case INVALID_CREDENTIALS:
                        case KEY_IS_EXPIRED:
                        case KEY_NOT_YET_ACTIVE:

                        case REPEATED_CHALLENGE:
                        case WRONG_CHALLENGE:
                            // forward the error to the command manager
                            MIBCommand.getInstance().onCommandError(mibError);
                            break;
                        default:
                            MIBException mibException = new MIBException(mibError.getErrorName());
                            if (listener != null) {
                                // Exceptions thrown by client code are caught so they cannot break
                                // the InBlue callback thread.
                                try {
                                    listener.onError(mibException);
                                } catch (Exception ex) {
                                    MIBLog.error(TAG, "Client code exception", ex);
                                }
                            }
                            break;
                    }
            }
        }

        /**
         * called on SDK initialization complete
         *
         * @param exception the exception thrown during init or null if none
         */
        @Override
        public void onInit(Throwable exception) {
            MIBLog.logEnter(TAG);
            if (exception != null) {
                MIBLog.error(TAG, "InBlue initialization failure: " + exception.getMessage(), exception);
                // A PUSH_ID_ERROR from InBlue is mapped to PUSH_ID_TIMEOUT. Any other init failure
                // becomes INBLUE_INIT_ERROR, with the cause attached.
                if (exception instanceof InBlueLib.IBException && ((InBlueLib.IBException) exception).getInblueError() == InBlueLibError.PUSH_ID_ERROR) {
                    notifyInitEnded(new MIBException(MIBError.Name.PUSH_ID_TIMEOUT, exception));
                } else {
                    notifyInitEnded(new MIBException(MIBError.Name.INBLUE_INIT_ERROR, exception));
                }

            } else {
                // This flag is what the init poll observer waits for. It is set before the version
                // check, so the observer may also see true and call notifyInitEnded with null. The
                // latch and the isConfigured condition decide which call delivers the result.
                inblueInitialized = true;
                MIBLog.info(TAG, "InBlue initialized");

                // Sending TA version to the remote log context
                MIBLog.info(TAG, "TA Version: " + getTAVersion());
                addContextInfo("TA_VERSION", getTAVersion());
                // Sending inblue sdk version to the remote log context
                MIBLog.info(TAG, "INBLUE SDK Version: " + getInblueSDKVersion());
                addContextInfo("INBLUE_VERSION", getInblueSDKVersion());
                // appInstallationId
                addContextInfo(IB_APP_INSTALLATION_ID_KEY, getIbAppInstallationId());

                MIBLog.debug(TAG, "Inblue current state: " + inBlueLib.getCurrentState());
                // The time-sync network timeout configured on the MIB side is pushed into the lib
                // once it exists. Later setter calls go only to MIBVehicleTimeSynchroManager.
                inBlueLib.setSynchronizationNetworkRequestTimeout(MIBVehicleTimeSynchroManager.getTimeoutSeconds());

                // A version mismatch is reported as the init result and replaces the success
                // notification.
                try {
                    checkInblueSdkVersion();
                } catch (MIBException ex) {
                    MIBLog.error(TAG, "checkInBlueSdkVersion failure: " + ex.getMessage());
                    notifyInitEnded(ex);
                    return;
                }
                notifyInitEnded(null);
            }
        }

        /**
         * called when the TA was updated
         */
        @Override
        public void onKeyLoading(InBlueLib.KeyStatus status) {
            MIBLog.info(TAG, "onKeyLoading " + status);
            // A finished key storage update and "no update needed" both end a TA update the same
            // way: a pending refreshKeys is resolved with REQUEST_ENDED and the update is closed.
            // Only the first case reloads vehicles from the lib.
            if (status == InBlueLib.KeyStatus.FINISH_VKEY_STORAGE_UPDATE) {
                MIBLog.debug(TAG, "FINISH_INSTALLATION_KEYS => update list");
                if (isInblueLibReady()) {
                    List<? extends Vehicle> vehicleViewList = getInBlueLib().getVehicleViewList();
                    MIBLog.debug(TAG, "FINISH_INSTALLATION_KEYS listSize = " + vehicleViewList.size());
                    MIBVehicle.updateVehicles(vehicleViewList);
                }
                // The refreshKeys result is sent before closeUpdateTA. handleRefreshKeysStatus
                // classifies keys from the vehicle table that was just updated.
                if (instance.isRefreshKeysRunning()) {
                    instance.handleRefreshKeysStatus(MIBTa.KeyRetryStatus.REQUEST_ENDED, null);
                }
                MIBTa.getInstance().closeUpdateTA();
            } else if (status == InBlueLib.KeyStatus.NO_VKEY_STORAGE_UPDATE_NEEDED) {
                MIBLog.debug(TAG, "NO_VKEY_STORAGE_UPDATE_NEEDED => updateTA is ended, no storage change");
                if (instance.isRefreshKeysRunning()) {
                    instance.handleRefreshKeysStatus(MIBTa.KeyRetryStatus.REQUEST_ENDED, null);
                }
                MIBTa.getInstance().closeUpdateTA();
            } else {
                MIBLog.debug(TAG, status.name() + " => ignore event");
            }
        }

        /**
         * called when a physical pin is requested
         *
         * @param vehicle Vehicle of the PIN requested
         */
        @Override
        public void onPinCodeRequested(Vehicle vehicle) {
            MIBLog.logEnter(TAG);
            MIBLog.info(TAG, "onPinCodeRequested");
            MIBLog.info(TAG, "Vehicle : " + vehicle.getVirtualKey().toString());
            if (isInblueLibReady()) {
                // The physical PIN request is answered automatically with a fixed value, without
                // asking the client.
                getInBlueLib().presentPinCode(vehicle, "000000");
            }
        }

        /**
         * called when the inblue state has changed
         */
        @Override
        public void onStateHasChanged(InBlueLib.State state) {
            MIBLog.logEnter(TAG);
            MIBTa.getInstance().onInblueStateChanged(state);
        }

        /**
         * Methods to implement to be notified from View events from SDK
         *
         * @param vehicles Vehicles concerned by this onUpdate call
         */
        @Override
        public void onUpdate(List<? extends Vehicle> vehicles) {
            MIBLog.logEnter(TAG);
            MIBVehicle.updateVehicles(vehicles);
        }
    };

    private static final String IB_APP_INSTALLATION_ID_KEY = "IB_APP_INSTALLATION_ID";
    private static final String IS_LOG_FILE_ENABLED_KEY = "is_log_file_enabled";
    private static final String IS_REMOTE_LOG_ENABLED_KEY = "IS_REMOTE_LOG_ENABLED";
    private static final String LAST_KEY_USER_TAG = "LAST_KEY_USER";
    private static final String MIB_APP_ON_DEVICE_ID_KEY = "MIB_APP_ON_DEVICE_ID";
    private static final String MIB_ENV_KEY = "MIB_ENV";
    private static final String MIB_LOG_LEVEL_KEY = "MIB_LOG_LEVEL";
    private static final String SESSION_KEY = "SESSION_ID";
    private static final String DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT_KEY = "DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT";
    private static final String DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT_KEY = "DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT";

    public static final String TAG = "MIBManager";

    private static String fsUserToken;
    private static JSONObject contextInfo;
    private static String sessionId;
    private static boolean onInitSuccessSent;
    private static boolean inblueLogEnabled;
    private static MIBManager instance;
    private static MIBLog.Level logLevel = MIBLog.Level.VERBOSE;
    private static boolean runCommandAfterMandatorySynchronization = true;
    private static boolean unknownValueDisabled = false;

    private Context _context;
    private InBlueLib inBlueLib;
    private boolean keyUpdatePending;
    private PollingObserver<String> _userInitTimer;
    private PollingObserver<Boolean> _initLibTimer;
    private String keyUserId;
    private DelayedAction keyRetryTimer;
    private String _appToken;
    private Date _init_time;
    private boolean _forceInstallTa;
    private AppInitializeCustomRequest _customInitRequest;
    private AppInitializeRequest _userInitRequest;
    private Map<String, String> customHeaders;
    private JSONObject customBody;
    private MIBListener listener;
    private boolean _readyToSendNotified;
    private boolean inblueInitialized = false;
    private boolean refreshKeysRunning = false;
    private boolean _initCalled = false;
    private boolean _initInProgress = false;
    private boolean initialized = false;
    private int initRetryCount = 0;
    private String customInitUrl = null;
    /**
     * Seconds value used by retryInitializeUser until an initializeUser call replaces it. Requests
     * multiply it by 1000.
     */
    private int timeoutSeconds = 30000;
    private boolean contextInitialized = false;

    private MIBManager() {
    }

    private void startInitObserver() {
        MIBLog.debug(TAG, "Launch observeForInblueOnInitSuccess");
        // Polls inblueInitialized every 500 ms for up to 30000 ms (60 polls). onChanged fires when
        // the flag flips. onExpired turns a silent InBlue init into an error result.
        _initLibTimer = new PollingObserver<Boolean>(30000, 500) {
            @Override
            void onExpired() {
                // On timeout the registry is checked first, so that a detected debugger or a wrong
                // app signature is reported instead of the generic INBLUE_INIT_TIMEOUT. The
                // debugger check wins over the signature check.
                ErrorRegistry errorRegistry = ErrorRegistry.getInstance();
                errorRegistry.checkDebugger();

                errorRegistry.checkSignature();
                ErrorEntry debugErrorEntry = errorRegistry.findError(MIBError.Name.DEBUGGER_DETECTED);
                ErrorEntry wrongSignature = errorRegistry.findError(MIBError.Name.WRONG_APP_SIGNATURE);
                // The registry is cleared only after both entries are read. Clearing earlier would
                // lose the specific cause.
                errorRegistry.clear();

                if (debugErrorEntry != null) {
                    notifyInitEnded(new MIBException(debugErrorEntry.getErrorName()));
                } else if (wrongSignature != null) {
                    notifyInitEnded(new MIBException(wrongSignature.getErrorName()));
                } else {
                    notifyInitEnded(new MIBException(MIBError.Name.INBLUE_INIT_TIMEOUT));
                }
            }

            @Override
            Boolean fetchValue() {
                return inblueInitialized;
            }

            @Override
            void onChanged(Boolean value) {
                notifyInitEnded(null);
            }
        };
        _initLibTimer.start();

    }

    private synchronized void resetInitRetryCount() {
        MIBLog.logEnter(TAG);
        MIBLog.debug(TAG, "resetCountRetryInitializeUserIfServerError");
        initRetryCount = 0;
    }

    private void applyLogConfiguration() {
        MIBLog.logEnter(TAG);
        if (!isInblueLibReady()) {
            return;
        }
        InBlueLib inBlueLib = getInBlueLib();
        // Log levels map to InBlue flags, fewer for each stricter level. ERROR and NONE share the
        // most restrictive setting, in which only the first flag is on.
        switch (logLevel) {
            case VERBOSE:
                inBlueLib.setLogConfiguration(true, true, true, true, true);
                break;
            case DEBUG:
                inBlueLib.setLogConfiguration(true, true, true, true, false);
                break;
            case INFO:
                inBlueLib.setLogConfiguration(true, true, false, true, false);
                break;
            case WARN:
                inBlueLib.setLogConfiguration(true, true, false, false, false);
                break;
            case ERROR:
            case NONE:
                inBlueLib.setLogConfiguration(true, false, false, false, false);
                break;
            default:
                MIBLog.error(TAG, "unknown level: " + logLevel);
                break;
        }
    }

    private void initializeInblue() {
        // This branch runs when the InBlue lib already finished init in this process. Only the MIB
        // side is redone: the TA is marked installed, init success is notified, the vehicle list
        // is refreshed and a TA update is started. The lib is not built a second time.
        if (inblueInitialized) {
            // the activity initializing the sdk was restarted, the inblue lib is not initialized twice
            MIBLog.debug(TAG, "The inblue sdk is already initialized. It means it's not the case where the app is relaunched but the case where the activity initializing the MIB sdk is restarted. => do not initialize inblue lib.");

            MIBTa.getInstance().markInstalled();
            notifyInitEnded(null);

            // Update vehicles keys
            List<? extends Vehicle> vehicleViewList = inBlueLib.getVehicleViewList();
            MIBVehicle.updateVehicles(vehicleViewList);

            MIBTa.getInstance().updateTA();
            return;
        }

        // The flag is cleared before the new lib is created. The poll observer started below must
        // see false until this lib's onInit sets it.
        inblueInitialized = false;

        // Creation of InBlue service object
        inBlueLib = new InBlueLib(inBlueListener);
        // Log configuration needs the lib instance, so it has to follow the constructor and come
        // before init().
        applyLogConfiguration();
        MIBEnv env = MIBEnv.getInstance();

        MIBLog.info(TAG, "Initialize InBlueLib");
        // The observer is started before init() so that a synchronous or very fast onInit is still
        // caught by a running timer.
        startInitObserver();
        if (isInblueLibReady()) {
            try {
                getInBlueLib().init(_context, env.getSpCode(), env.getInblueEnvironment(), inblueLogEnabled);
            } catch (Exception e) {
                notifyInitEnded(new MIBException(MIBError.Name.INBLUE_INIT_ERROR, e));
            }
        }
    }

    private void resetStaticState() {
        Log.d("/MIB/MIBManager/", "initialize static variables");
        _context = null;
        refreshKeysRunning = false;
        keyUpdatePending = false;
        _userInitTimer = null;
        _initLibTimer = null;
        _initCalled = false;
        keyUserId = null;
        keyRetryTimer = null;
        _appToken = null;
        _init_time = null;
        initRetryCount = 0;
        fsUserToken = null;
        sessionId = null;
        onInitSuccessSent = false;
        inblueLogEnabled = false;
        logLevel = MIBLog.Level.VERBOSE;
        _forceInstallTa = false;
        _customInitRequest = null;
        _userInitRequest = null;
        _readyToSendNotified = false;
        listener = null;
    }

    private void markRefreshKeysRunning() {
        MIBLog.logEnter(TAG);
        refreshKeysRunning = true;
    }

    /**
     * Cancels every timers set for this object. May be called at any time to
     * cancel the instance.
     * @param callback a runnable executed after the destroy service is complete
     */
    public static void destroyService(Runnable callback) {
        MIBLog.logEnter(TAG);
        MIBLog.debug(TAG, "Call method destroyService");

        // Only this instance's flags and the listener are cleared. The InBlue lib object is kept
        // and only its scan is stopped, so inblueInitialized stays true and a later init goes
        // through the "already initialized" branch of initializeInblue.
        if (instance != null) {
            instance._initCalled = false;
            instance.listener = null;
            if (instance.inBlueLib != null && instance.inBlueLib.isInitialized()) {
                instance.inBlueLib.stopScan();
            }
            instance.initialized = false;
        }
        // Polling observers and delayed actions are cancelled globally, including the init timeout
        // and any key retry timer.
        PollingObserver.cancelAll();
        MIBVehicle.releaseAll();
        MIBBleManager.getInstance().stopBleObserver();
        DelayedAction.cancelAll();
        MIBTa.releaseInstance();
        MIBVehicleTimeSynchroManager.clearPool();
        MIBVehicleTimeSynchroInblueMock.reset();

        ErrorRegistry.getInstance().clear();
        // The callback runs synchronously after all cancellations, so it sees a fully torn-down
        // state.
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Gets the SDK version
     *
     * @return SDK Version
     */
    public static String getInblueSDKVersion() {
        return InBlueLib.getVersion();
    }

    public static synchronized MIBManager getInstance() {
        if (instance == null) {
            instance = new MIBManager();
        }
        return instance;
    }

    static synchronized InBlueLib getInBlueLib() {
        // Unlike isInblueLibReady, this throws when the lib does not exist, so callers must check
        // readiness first or be sure init has built the lib.
        MIBManager instance = getInstance();
        InBlueLib inBlueLib = instance.inBlueLib;
        if (inBlueLib == null) {
            throw new RuntimeException("ObvoBex not initialized, wait for onInitLibEnded before processing any action");
        }
        return inBlueLib;
    }

    static String getFsUserToken() {
        return fsUserToken;
    }

    public static void setMibFsUserToken(String mibFsUserToken) {
        fsUserToken = mibFsUserToken;
    }

    private synchronized void incrementInitRetryCount() {
        MIBLog.logEnter(TAG);
        initRetryCount = initRetryCount + 1;
    }

    /**
     * Also logs a warning each time it returns false.
     */
    static synchronized boolean isInblueLibReady() {
        boolean result;
        MIBManager manager = instance;
        result = manager != null && manager.inBlueLib != null;
        if (!result) {
            MIBLog.warn(TAG, "InBlue lib instance is null");
        }
        return result;
    }

    /**
     * Called only from notifyInitEnded after both the environment and InBlue are ready. It sets
     * the latch so that no later init result is delivered.
     */
    private void onInitLibSuccess() {
        _initInProgress = false;
        initialized = true;

        onInitSuccessSent = true;
        MIBBleManager.getInstance().startBleObserver();

        if (listener != null) {
            MIBListener.logOnInitLibEnded(null);
            try {
                listener.onInitLibEnded(null);
            } catch (Exception e) {
                MIBLog.error(TAG, "Client code exception", e);
            }

            // Ready-to-send is attempted only when a listener exists. notifyReadyToSendCommand
            // needs the TA to be installed and is sent at most once.
            notifyReadyToSendCommand();
        }

    }

    void requestAwaitedKeys() {
        MIBLog.logEnter(TAG);
        MIBTa ta = MIBTa.getInstance();
        if (ta.isTAInstalled()) {
            // Without a network, refreshKeys ends at once with NO_NETWORK and no TA update is
            // started.
            if (!MIBHelpers.isNetworkAvailable(getContext())) {
                handleRefreshKeysStatus(MIBTa.KeyRetryStatus.NO_NETWORK, null);
                keyRetryTimer = null;
                return;
            }
            cancelKeyRetryTimer();
            // Any earlier retry timer is cancelled first, so only one 30000 ms timer is pending.
            // If it fires before a key-loading event, refreshKeys ends with
            // NO_KEY_RECEIVED_TIME_OUT.
            keyRetryTimer = new DelayedAction(new Runnable() {
                @Override
                public void run() {
                    handleRefreshKeysStatus(MIBTa.KeyRetryStatus.NO_KEY_RECEIVED_TIME_OUT, null);
                    keyRetryTimer = null;
                }
            }, 30000L);

            MIBTa.getInstance().updateTA();

        } else {
            // When the TA is not installed, installing it takes the place of the update request.
            // No retry timer is armed in this case.
            ta.installTA();
        }
    }

    void setKeyUpdatePending() {
        keyUpdatePending = true;
    }

    void clearRefreshKeysRunning() {
        MIBLog.logEnter(TAG);
        refreshKeysRunning = false;
    }

    /**
     * Deletes the current inblue TA installation and forces a new app installation id.
     * Call MIBManager.initializeUser after this method to retrieve the expected data to
     * install again the TA.
     */
    public void deleteTa() throws MIBException {
        MIBLog.logEnter(TAG);
        MIBLog.info(TAG, "Client call method deleteTa");
        clearTa();
    }

    /**
     * Enables or disables the mock of the vehicle time synchronization.
     * @param timeServerRequestIsDeactivated if true the timestamp to send to the inblue server is faked
     * @param doNotSynchronizeActivationStatus
     * @param errorReturned
     */
    public void enableMockTimeSynchronization(final boolean timeServerRequestIsDeactivated, final boolean doNotSynchronizeActivationStatus, final MIBVehicleTimeSynchroInblueMock.Error errorReturned) {
        MIBVehicleTimeSynchroInblueMock.configure(timeServerRequestIsDeactivated, doNotSynchronizeActivationStatus, errorReturned);
    }

    /**
     * Returns the table of the vehicles managed by the SDK.
     * @return the list of the vehicles managed by the SDK
     */
    public MIBVehicleTable getAllVehicles() {
        // Before successful init an empty table is returned, not null. After it, a copy of the
        // table is returned, so callers cannot change the managed vehicles.
        if (!isInitialized()) {
            MIBLog.warn(TAG, "SDK was not initialized successfully => getAllVehicles is empty");
            return new MIBVehicleTable();
        } else {
            return MIBVehicle.vehicleTable.copy();
        }
    }

    /**
     * Gets the current BackEnd URL
     *
     * @return BackEnd URL
     */
    public String getEnvUrl() {
        return MIBEnv.getInstance().getEnvUrl();
    }

    public MIBLog.Level getLogVerbosity() {
        try {
            String level = SharedSettings.getString(MIB_LOG_LEVEL_KEY);
            // With no stored level the default is DEBUG. resetStaticState's in-memory logLevel
            // default is VERBOSE, and these two defaults are separate.
            return (level == null) ? MIBLog.Level.DEBUG : MIBLog.levelFromName(level);
        } catch (MIBException ex) {
            MIBLog.error(TAG, "Cannot get MIBLogLevel value in shared settings", ex, false);
            return MIBLog.Level.DEBUG;
        }
    }

    /**
     * Gets the current environment
     *
     * @return Platform Id
     */
    public String getPlatformId() {
        return MIBEnv.getInstance().getPlatformId();
    }

    public String getSessionId() {
        // The id is created lazily and kept for the process. resetStaticState sets it to null, so
        // the next full init gets a new session id.
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * Gets the Service Provider code
     *
     * @return Service Provider Code
     */
    public String getSpCode() {
        return MIBEnv.getInstance().getSpCode();
    }

    /**
     * Gets the TA version as a string
     *
     * @return TA Version
     */
    public String getTAVersion() {
        if (!isInblueLibReady()) {
            return null;
        }
        return getInBlueLib().getTaVersion();
    }

    /**
     * Returns the Android id of the device for this app.
     *
     * @param context Base context
     * @return Android id
     */
    public String getUniqueAppOnDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Tells if bluetooth is enabled on mobile for communicating with vehicles.
     * This method can be used in a context where sdk initialization is not yet
     * done.
     *
     * @return Bluetooth is enabled on mobile
     */
    public boolean isBLEEnabledOnMobile() {
        return MIBBleManager.getInstance().isBluetoothEnabled();
    }

    /**
     * Tells if ble scanning is enabled on mobile for communicating with
     * vehicles.
     *
     * @return Ble scanning is started
     */
    public boolean isBleScanStarted() {
        return MIBBleManager.getInstance().isScanStarted();
    }

    /**
     * Tells if the initialization of the SDK has been successfully completed.
     *
     * @return true if initialization is successfully completed
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Tells if a command can be sent, that is no command is currently being processed.
     *
     * @return true if no command is currently being processed
     */
    public boolean isReadyToSendCommand() {
        if (!isInitialized()) {
            MIBLog.error(TAG, "MIB SDK not initialized => isReadyToSendCommand returns always false");
            return false;
        } else {
            return !MIBCommand.getInstance().isCommandProcessing();
        }
    }

    /**
     * Tells if TA is installed.
     *
     * @return true if TA is installed, false otherwise.
     */
    public boolean isTAInstalled() {
        return MIBTa.getInstance().isTAInstalled();
    }

    /**
     * Tells if TA install is in progress or will be installed automatically as soon as the
     * client application will be opened.
     *
     * @return true if TA install is in progress or will be installed automatically
     */
    public boolean isTaInstallingOrGoingToInstall() {
        return MIBTa.getInstance().isEnabled();
    }

    String getKeyUserId() {
        return keyUserId;
    }

    JSONObject getIdentificationData() throws MIBException, JSONException {
        if (!inblueInitialized) {
            MIBLog.warn(TAG, "Identification data not yet available. Must wait the full sdk initialization to get it");
            return null;
        }
        // The identification data must contain a non-empty "token". Without it PUSH_TOKEN_NOT_SET
        // is thrown; before InBlue init the method returns null instead of throwing.
        JSONObject idData = new JSONObject(inBlueLib.getIdentificationData());
        if (!idData.has("token") || MIBHelpers.isNullOrEmpty(idData.getString("token"))) {
            throw new MIBException(MIBError.Name.PUSH_TOKEN_NOT_SET);
        }
        return idData;
    }

    boolean isLogFileEnabled() {
        try {
            Boolean logFileEnabled = SharedSettings.getBoolean(IS_LOG_FILE_ENABLED_KEY);
            return (logFileEnabled != null) ? logFileEnabled : false;
        } catch (MIBException ex) {
            MIBLog.error(TAG, "Cannot get isLogFileEnabled value in shared settings", ex, false);
            return false;
        }
    }

    MIBListener getListener() {
        return listener;
    }

    /**
     * Requests the server for available keys, installing the TA first if it is not installed.
     * The result is notified with onRefreshKeys.
     * @return true if the request is performed, false if the sdk is not initialized or
     * if there is already a refreshKeys request running
     */
    public boolean refreshKeys() {
        MIBLog.logEnter(TAG);
        MIBLog.info(TAG, "Call method refreshKeys");
        if (!isInitialized()) {
            MIBException mibException = new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
            MIBLog.error(TAG, "MIB SDK not initialized => refreshKeys failure", mibException);
            if (listener != null) {
                MIBTa.KeyRetryStatus status = MIBTa.KeyRetryStatus.KEY_REQUEST_FAIL;
                MIBListener.logOnRefreshKeys(status,
                        new ArrayList<MIBKey>(), new ArrayList<MIBKey>(), new ArrayList<MIBKey>(),
                        new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED));

                // This listener call is not wrapped in try/catch, unlike the other client
                // callbacks in this class, so a client exception reaches the caller of
                // refreshKeys.
                listener.onRefreshKeys(status,
                        new ArrayList<MIBKey>(), new ArrayList<MIBKey>(), new ArrayList<MIBKey>(),
                        new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED));
            }
            return false;
        }

        // A non-empty FS user token means the keys come from the server path (requestAwaitedKeys)
        // and not from the per-vehicle key lookup, even when an app token exists.
        boolean hasFsUserToken = !MIBHelpers.isNullOrEmpty(getFsUserToken());

        MIBTa ta = MIBTa.getInstance();

        MIBLog.info(TAG, "Requesting server for available keys...");
        // Only one refreshKeys runs at a time. The flag is cleared in handleRefreshKeysStatus on
        // REQUEST_ENDED, KEY_REQUEST_FAIL, NO_KEY_RECEIVED_TIME_OUT or NO_NETWORK.
        if (isRefreshKeysRunning()) {
            MIBLog.info(TAG, "A refresh key request is already running => abort this one");
            return false;
        }

        // The flag is set before any branch starts. A synchronous callback that ends the request
        // can then clear it again correctly.
        markRefreshKeysRunning();
        if (ta.isTAInstalled()) {
            if (hasAppToken() && !hasFsUserToken) {
                MIBLog.info(TAG, "TA already installed, request for keys if available");
                requestKeysForVehicles(MIBVehicle.vehicleTable);
            } else {
                MIBLog.info(TAG, "TA already installed, call server to receive keys if at least one is available");
                requestAwaitedKeys();
            }
        } else {
            // Without a TA but with an app token, the awaited keys are fetched first. TA
            // installation starts only from the first callback of fetchKeysAwaitingInstallation.
            if (hasAppToken()) {
                MIBLog.info(TAG, "TA not installed, check if there are available keys then request for ta installation");
                requestTaInstallation();

            } else {
                MIBLog.info(TAG, "TA not installed, try to install it.");
                MIBTa.getInstance().installTA();
            }
        }
        return true;
    }

    /**
     * Clears the current TA then retries the user initialization.
     */
    public void reinitializeTA() throws MIBException {
        MIBLog.logEnter(TAG);
        MIBLog.debug(TAG, "Call method reinitializeTA");

        if (!isInitialized()) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }

        clearTa();
        retryInitializeUser();
    }

    /**
     * Destroys the service then initializes the sdk again with the parameters of the
     * previous {@link MIBManager#init} call.
     * @throws MIBException MIBManager init was not called before
     */
    public void retryInit() throws MIBException {
        MIBLog.info(TAG, "Call method retryInit");
        final MIBEnv env = MIBEnv.getInstance();
        if (!_initCalled) {
            throw new MIBException(MIBError.Name.CALL_INIT_MIB_BEFORE, "retryInit cannot be called if init wasn't called before.");
        }
        // destroyService clears the listener, keep it for the new initialization
        final MIBListener previousListener = listener;
        // The listener, context and token are taken from this instance even after destroyService,
        // which leaves _context and _appToken as they are.
        destroyService(new Runnable() {
            @Override
            public void run() {
                // These flags are cleared here, after destroyService. Otherwise initSdk would take
                // the light-init path or the in-progress guard and skip the full reinitialization.
                _initCalled = false;
                onInitSuccessSent = false;
                _initInProgress = false;
                initialized = false;
                try {
                    // _appToken and the values stored in MIBEnv from the previous init are reused.
                    // If init was called with spCode, _appToken is null and the spCode path is
                    // taken again.
                    initSdk(previousListener, _context, _appToken, env.getSpCode(), env.getAppPushName(), env.getEnvironment(), getLogVerbosity(), isLogFileEnabled(), isRemoteLogEnabled(), MIBRemoteLogWorker.isBackgroundModeEnabled());
                } catch (MIBException e) {
                    notifyInitEnded(e);
                }
            }

        });
    }

    /**
     * Repeats the user initialization with the values used in the last call:
     * __initializeUser__ with normal parameters or with custom parameters.
     */
    public void retryInitializeUser() {
        MIBLog.logEnter(TAG);
        MIBLog.info(TAG, "Call retryInitializeUser");

        if (!isInitialized()) {
            MIBException mibException = new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
            MIBLog.error(TAG, "retryInitializeUser failure", mibException);
            if (listener != null) {
                MIBListener.logOnInitializeUserEnded(keyUserId, mibException);
                listener.onInitializeUserEnded(keyUserId, mibException);
            }
            return;
        }

        MIBTa.getInstance().resetInstallParams();

        if (hasAppToken()) {
            // The retry uses the same form as the original call: the plain form when an app token
            // exists, otherwise the custom form with the stored URL, headers, body and timeout. The
            // MIB trace ids flag is always passed as false.
            initializeUser(keyUserId, _forceInstallTa, timeoutSeconds);
        } else {
            initializeUser(customInitUrl,
                    customHeaders,
                    customBody,
                    keyUserId,
                    _forceInstallTa,
                    false,
                    timeoutSeconds);
        }
    }

    Date getInitTime() {
        return _init_time;
    }

    public void setLogVerbosity(MIBLog.Level logVerbosity) {
        try {
            SharedSettings.putString(MIB_LOG_LEVEL_KEY, logVerbosity.name());
        } catch (MIBException ex) {
            MIBLog.error(TAG, "Cannot set MIBLogLevel value in shared settings", ex, false);
        }
    }

    /**
     * Start BLE scan. Necessary to send commands to vehicle. Must be called
     * after MIBManager init is successfully ended.
     *
     * @throws MIBException the sdk is not initialized
     */
    public void startBleScan() throws MIBException {
        MIBLog.logEnter(TAG);
        MIBLog.debug(TAG, "Call startBleScan");
        if (!isInitialized()) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }
        MIBBleManager.getInstance().startScan();
    }

    /**
     * Stop BLE scan.
     *
     * @throws MIBException the sdk is not initialized
     */
    public void stopBleScan() throws MIBException {
        if (!isInitialized()) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }
        // The initialization check comes first, so a call made before init throws without logging
        // the entry.
        MIBLog.logEnter(TAG);
        MIBLog.debug(TAG, "Call stopBleScan");
        MIBBleManager.getInstance().stopScan();
    }

    /**
     * Tells whether an app token was given at init.
     */
    Boolean hasAppToken() {
        return _appToken != null;
    }

    boolean isRefreshKeysRunning() {
        return refreshKeysRunning;
    }

    static void setRemoteLogEnabled(boolean enabled) {
        try {
            SharedSettings.putBoolean(IS_REMOTE_LOG_ENABLED_KEY, enabled);
        } catch (MIBException ex) {
            MIBLog.error(TAG, "failed to add IS_REMOTE_LOG_ENABLED in shared settings", false);
        }
    }

    private synchronized int getInitRetryCount() {
        return initRetryCount;
    }

    static boolean isRemoteLogEnabled() {
        try {
            Boolean remoteLogEnabled = SharedSettings.getBoolean(IS_REMOTE_LOG_ENABLED_KEY);
            return (remoteLogEnabled != null) ? remoteLogEnabled : false;
        } catch (MIBException ex) {
            // Reading settings before they are opened counts as disabled, and nothing is logged.
            if (ex.getName() == MIBError.Name.MIB_SDK_NOT_INITIALIZED) {
                return false;
            }
            MIBLog.error(TAG, "Cannot get IS_REMOTE_LOG_ENABLED key in shared settings", ex, false);
            return false;
        }
    }

    void requestTaInstallation() {
        MIBLog.logEnter(TAG);
        MIBKey.fetchKeysAwaitingInstallation(
                null,
                keyUserId,
                MIBVehicle.vehicleTable,
                new Callback() {
                    @Override
                    public void run() {
                        MIBTa ta = MIBTa.getInstance();
                        ta.installTA();
                    }
                },
                new Callback() {
                    @Override
                    public void run() {
                        handleRefreshKeysStatus(MIBTa.KeyRetryStatus.REQUEST_ENDED, null);
                    }
                },
                new MIBRunnableWithParam<MIBException>() {
                    @Override
                    public void run(MIBException req) {
                        handleRefreshKeysStatus(MIBTa.KeyRetryStatus.KEY_REQUEST_FAIL, req);
                    }
                }
        );
    }

    void clearTa() throws MIBException {
        MIBLog.logEnter(TAG);
        MIBLog.debug(TAG, "Call method clearTA");
        // Pending user-init requests are cancelled first, so a late response cannot force a TA
        // install on the TA being removed.
        if (_userInitRequest != null) {
            _userInitRequest.cancelRequest();
        }
        if (_customInitRequest != null) {
            _customInitRequest.cancelRequest();
        }
        MIBTa.getInstance().uninstallTa(_context);

        /* Reset the TA instance. */
        try {
            // A failed lib reset is raised as RESET_IB_TA_ERROR, and the stored installation id is
            // then left unchanged.
            getInBlueLib().resetTa();
        } catch (Exception e) {
            MIBLog.error(TAG, "Reset TA Failure", e);
            throw new MIBException(MIBError.Name.RESET_IB_TA_ERROR, e);
        }

        /* Force of a new app installation id and persistence in shared settings. */
        String previousAppInstallationId = SharedSettings.getString(IB_APP_INSTALLATION_ID_KEY);

        SharedSettings.getString(IB_APP_INSTALLATION_ID_KEY);
        // Removing the stored id makes getIbAppInstallationId read the id again from the lib and
        // store it. A null result means no new id could be obtained.
        SharedSettings.remove(IB_APP_INSTALLATION_ID_KEY);

        String newAppInstallationId = getIbAppInstallationId();
        if (newAppInstallationId == null) {
            MIBLog.error(TAG, "Fails to get the new inblue app installation id");
            throw new MIBException(MIBError.Name.RESET_IB_TA_ERROR, "Fails to get the new inblue app installation id");
        }
        MIBLog.info(TAG, "The previous appInstallationId was '" + previousAppInstallationId + "' . The new one is '" + newAppInstallationId + "'");
    }

    /**
     * Returns the InBlue app installation id.
     *
     * Once the InBlue library is initialized, the value is taken from it and stored in the
     * local shared settings. Before that, the value stored in the shared settings is returned,
     * this is the reason why this method can return a null value if it is called before the
     * first successful sdk initialization.
     *
     * @return the app installation id or null if it is not yet available.
     */
    public String getIbAppInstallationId() {
        try {
            String lastKnownAppInstallationId = SharedSettings.getString(IB_APP_INSTALLATION_ID_KEY);
            // Before InBlue init only the stored value is available. A null or empty stored value
            // gives null and never an empty string.
            if (!inblueInitialized) {
                if (MIBHelpers.isNullOrEmpty(lastKnownAppInstallationId)) {
                    MIBLog.warn(TAG, "App installation id not yet available. Must wait the full sdk initialization to get it");
                    // the appInstallationId is not available yet
                    return null;
                }
                // App installation Id is not yet available in the inblue lib
                // but available in shared settings. Return the shared settings value.
                return lastKnownAppInstallationId;
            }
            String exactAppInstallationId = inBlueLib.getAppInstallationId();
            // The lib value is authoritative and is written to settings whenever it differs, so
            // the id stays available before init in the next session.
            if (!exactAppInstallationId.equals(lastKnownAppInstallationId)) {
                // Store the exact appInstallationId
                SharedSettings.putString(IB_APP_INSTALLATION_ID_KEY, exactAppInstallationId);
            }
            return exactAppInstallationId;
        } catch (Exception ex) {
            MIBLog.error(TAG, "App installation id not yet available. Must wait the full initialization to get it", ex);
            return null;
        }
    }

    void notifyReadyToSendCommand() {
        // _readyToSendNotified makes this a one-time event per init. resetStaticState clears it on
        // a full init. The light init path calls onReadyToSendCommand directly without touching
        // this flag.
        if (_readyToSendNotified) {
            return;
        }
        if (isTAInstalled() && onInitSuccessSent) {
            _readyToSendNotified = true;
            MIBListener.logOnReadyToSendCommand();
            try {
                // The listener is not null-checked here. The caller in onInitLibSuccess has
                // already checked it.
                listener.onReadyToSendCommand();
            } catch (Exception ex) {
                MIBLog.error(TAG, "Client code exception", ex);
            }
        }
    }

    Context getContext() {
        return _context;
    }

    synchronized JSONObject getContextInfo() {
        return contextInfo;
    }

    void cancelKeyRetryTimer() {
        MIBLog.logEnter(TAG);
        if (keyRetryTimer != null) {
            keyRetryTimer.cancel();
        }
    }

    /**
     * _init callback
     *
     * @param exception error
     */
    private static synchronized void notifyInitEnded(MIBException exception) {
        MIBLog.logEnter(TAG);
        if (exception == null) {
            MIBLog.debug(TAG, "tryToSendOnInitEnded, error: null");
        } else {
            MIBLog.error(TAG, "tryToSendOnInitEnded, error: " + exception, exception);
        }

        MIBManager manager = getInstance();
        MIBListener listener = manager.listener;

        // With no listener there is nobody to tell, and the latch is left untouched. A later call
        // with a listener set can still deliver the result.
        if (listener == null) {
            MIBLog.debug(TAG, "tryToSendOnInitEnded / listener null, nothing to do => quit the method");
            return;
        }

        // onInitSuccessSent is a one-shot latch: once any init outcome (success or failure) has
        // reached the listener, later calls return here. Because of this the timeout observer, the
        // InBlue onInit callback and the env callbacks can all call this method without sending a
        // second result. startInit and retryInit clear the latch before a new attempt.
        if (onInitSuccessSent) {
            /* Means the end of init was already notified. */
            MIBLog.debug(TAG, "tryToSendOnInitEnded / _isOnInitSuccessSent already sent,nothing to do => quit the method");
            return;
        }

        // A failure stops both init observers so that neither can fire a later timeout. It also
        // sets the latch, so a success that arrives afterwards is dropped.
        if (exception != null) {
            // the sdk initialization failed
            if (manager._userInitTimer != null) {
                manager._userInitTimer.stop();
            }
            manager._initInProgress = false;
            onInitSuccessSent = true;
            manager.initialized = false;
            if (manager._initLibTimer != null) {
                manager._initLibTimer.stop();
            }
            MIBListener.logOnInitLibEnded(exception);
            try {
                listener.onInitLibEnded(exception);
            } catch (Exception ex) {
                MIBLog.error(TAG, "Client code exception", ex);
            }
        } else if (MIBEnv.getInstance().isConfigured() && manager.inblueInitialized) {
            // the sdk is well configured and the context successfully initialized => on init success
            manager.onInitLibSuccess();
        }
    }

    private void checkInblueSdkVersion() throws MIBException {
        String versionInInblueSDK = getInBlueLib().getAbout().getVersion();
        if (!"8.0.15-sid20210101-n0".equals(versionInInblueSDK)) {
            String errorMsg = "Wrong com.jallazo.inblue.sdk dependency version, modify your gradle.  Replace version value: '" + versionInInblueSDK + "' by  '8.0.15-sid20210101-n0'";
            MIBLog.error(TAG, errorMsg);
            throw new MIBException(MIBError.Name.WRONG_INBLUE_SDK_VERSION);
        }
    }

    /**
     * Initialize the Obvobex library.
     * The result is notified with MIBListener.onInitLibEnded().
     * @param listener           Listener for SDK events
     * @param context            Base context
     * @param spCode
     * @param appPushName
     * @param mibEnvironment     Environment to use : QA/UAT/PROD
     * @param logVerbosity       Log level to use
     * @param isMIBLogFileEnabled      Log files are created and stored on
     *                           disk if set to true.
     * @param isRemoteLogEnabled
     * @throws MIBException The sdk can't be initialized with the given parameters.
     */
    public void init(MIBListener listener,
                     Context context,
                     String spCode,
                     String appPushName,
                     MIBEnv.MIBEnvironment mibEnvironment,
                     MIBLog.Level logVerbosity,
                     boolean isMIBLogFileEnabled,
                     boolean isRemoteLogEnabled) throws MIBException {
        // spCode and appPushName are checked here, before any state changes. Either one being null
        // or empty throws without starting init.
        if (MIBHelpers.isNullOrEmpty(spCode)) {
            throw new MIBException(MIBError.Name.SPCODE_EMPTY);
        }
        if (MIBHelpers.isNullOrEmpty(appPushName)) {
            throw new MIBException(MIBError.Name.APP_PUSH_NAME_EMPTY);
        }
        // The remote log flag is passed for both the remote and the background parameters.
        initSdk(listener, context,null, spCode, appPushName, mibEnvironment, logVerbosity, isMIBLogFileEnabled, isRemoteLogEnabled, isRemoteLogEnabled);
    }

    /**
     * Set the boolean to enable (true) or disable (false) the log file
     *
     * @param isLogFileEnabled flag to enable or disable the log file. true (enabled) or false (disabled)
     */
    private void setLogFileEnabled(boolean isLogFileEnabled) {
        try {
            SharedSettings.putBoolean(IS_LOG_FILE_ENABLED_KEY, isLogFileEnabled);
        } catch (MIBException ex) {
            MIBLog.error(TAG, "Cannot set isLogFileEnabled value in shared settings", ex, false);
        }
    }

    /**
     * Null values are dropped silently, so context keys appear only once a real value is known.
     * Later puts with the same key overwrite earlier ones.
     */
    synchronized void addContextInfo(String key, String value) {
        if (value == null) {
            MIBLog.verbose(TAG, "Don't add '" + key + "' to log context because value is not yet available");
            return;
        }
        if (contextInfo == null) {
            contextInfo = new JSONObject();
        }
        try {
            contextInfo.put(key, value);
        } catch (JSONException e) {
            MIBLog.error(TAG, "Cannot add context info", e);
        }
    }

    /** @deprecated Performs the setup of a given keyUserID to this instance. This MUST be called after
     * MIBManager:init is successful and before calling any of other method.
     * When initializeUser is called by this method, the defaults values will be applied :
     *  connection timeout default : 30 s
     *  forceInstallTA = false.
     * Notifies completion with onInitializeUserEnded
     * @param keyUserId          The KeyUserId to associate to this instance
     */
    @Deprecated
    public void initializeUser(String keyUserId) {
        MIBLog.logEnter(TAG);
        MIBLog.info(TAG, "Call method initializeUser: keyUserId=" + keyUserId);
        if (!isInitialized()) {
            MIBException mibException = new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
            MIBLog.error(TAG, "MIB SDK not initialized => initializeUser failure", mibException);
            MIBListener.logOnInitializeUserEnded(keyUserId, mibException);
            MIBListener listener = this.listener;
            if (listener != null) {
                listener.onInitializeUserEnded(keyUserId, mibException);
            }
            return;
        }
        initializeUser(keyUserId, false);
    }

    /** @deprecated To use instead the initializeUser method with custom parameters
     * When initializeUser is called by this method, the defaults values will be applied :
     *  connection timeout default : 30 s
     * Notifies completion with onInitializeUserEnded
     * @param keyUserId          The KeyUserId to associate to this instance
     * @param forceInstallTA     true to perform the installation of the TA
     */
    @Deprecated
    public void initializeUser(String keyUserId, boolean forceInstallTA) {
        initializeUser(keyUserId, forceInstallTA, 30);
    }

    /**
     * @param keyUserId             The KeyUserId to associate to this instance
     * @param forceInstallTA        true to perform the installation of the TA
     * @param timeoutSec            Delay in seconds to define the request timeout.
     * @deprecated To use the initializeUser method with custom parameters. \n
     * Performs the setup of a given keyUserID to this instance. This MUST be called after
     * MIBManager:init is successful and before calling any of other method.

     * Notifies completion with onInitializeUserEnded.
     */
    @Deprecated
    public void initializeUser(String keyUserId, boolean forceInstallTA, int timeoutSec) {
        MIBLog.logEnter(TAG);
        // The timeout is stored before the initialization check, so retryInitializeUser reuses it
        // even when this call fails.
        timeoutSeconds = timeoutSec;
        MIBLog.info(TAG, "Call method initializeUser: " + "keyUserId=" + keyUserId + ", forceInstallTA=" + forceInstallTA);
        addContextInfo(LAST_KEY_USER_TAG, keyUserId);

        if (!isInitialized()) {
            MIBException mibException = new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
            MIBLog.error(TAG, "MIB SDK not initialized => initializeUser failure", mibException);
            if (listener != null) {
                MIBListener.logOnInitializeUserEnded(keyUserId, mibException);
                listener.onInitializeUserEnded(keyUserId, mibException);
            }
            return;
        }

        setKeyUserId(keyUserId);
        MIBTa ta = MIBTa.getInstance();
        ta.resetInstallParams();
        _forceInstallTa = forceInstallTA;
        try {
            requestAppInitialize(keyUserId, new MIBRunnableWithParam<JSONObject>() {
                @Override
                public void run(JSONObject appInitAnswer) {
                    try {
                        // Installation is forced only after the server answers successfully, and
                        // only if no installation is already running.
                        if (forceInstallTA && !ta.isInstalling()) {
                            MIBTa.getInstance().forceInstallTA(appInitAnswer);
                        }
                    } catch (MIBException e) {
                        notifyInitializeUserEnded(keyUserId, e);
                    }
                }
            }, null, timeoutSeconds * 1000);
        } catch (MIBException e) {
            notifyInitializeUserEnded(keyUserId, e);
        }

    }

    @Deprecated
    public void init(MIBListener listener,
                     Context context,
                     String token,
                     MIBEnv.MIBEnvironment mibEnvironment,
                     MIBLog.Level logVerbosity,
                     boolean isMIBLogFileEnabled) throws MIBException {
        if (MIBHelpers.isNullOrEmpty(token)) {
            throw new MIBException(MIBError.Name.TOKEN_EMPTY);
        }
        // The log file flag is passed again as the remote log flag.
        init(listener, context, token, mibEnvironment, logVerbosity, isMIBLogFileEnabled, isMIBLogFileEnabled);
    }

    @Deprecated
    public void init(MIBListener listener,
                     Context context,
                     String token,
                     MIBEnv.MIBEnvironment mibEnvironment,
                     MIBLog.Level logVerbosity,
                     boolean isMIBLogFileEnabled,
                     boolean isRemoteLogEnabled) throws MIBException {
        if (MIBHelpers.isNullOrEmpty(token)) {
            throw new MIBException(MIBError.Name.TOKEN_EMPTY);
        }
        // This forwards to the token overload with proxy parameters, which passes the token to
        // initSdk and leaves spCode null.
        init(listener, context, token, mibEnvironment, logVerbosity, isMIBLogFileEnabled, isRemoteLogEnabled, isRemoteLogEnabled, null, null, null, null);
    }

    private void deleteTaOnVersionChange(Context context, String appToken, MIBEnv.MIBEnvironment env) {
        if (!MIBHelpers.wasAppUpdated(context)) {
            return;
        }
        String last_version = MIBHelpers.getLastSdkVersion();
        boolean deleteTa = true;
        // Versions at or below 4.1.0, or a missing version, fall to the else branch and delete the
        // TA. Example: 3.9.0 deletes it; 4.5.0, 4.9.0 and 4.10.5 each delete it through their own
        // branch; 4.10.9 and later keep it.
        if (last_version != null && MIBHelpers.compareVersions(last_version, "4.1.0") > 0) {
            // Up to version 4.1.0, there were V4 32bits only.
            if (MIBHelpers.compareVersions(last_version, "4.6.0") < 0) {
                MIBLog.info(TAG, "Previous version is not 'single sdk', delete TA");
            } else if (MIBHelpers.compareVersions(last_version, "4.10.0") < 0) {
                MIBLog.info(TAG, "Previous version is GTO sdk, delete TA");
            } else if (MIBHelpers.compareVersions(last_version, "4.10.9") < 0) {
                MIBLog.info(TAG, "New TA version, delete TA");
            } else {
                // The range from 4.10.9 up to but not including 4.11.0 keeps the TA but still
                // clears stored environment data. Example: 4.10.9 clears the data; 4.11.2 clears
                // nothing.
                if (MIBHelpers.compareVersions(last_version, "4.11.0") < 0) {
                    MIBLog.info(TAG, "AWS migration, clear info preferences");
                    MIBEnv.getInstance().clearStoredData(appToken, env);
                }

                // Downgrade / upgrade normal
                deleteTa = false;
            }
        } else {
            MIBLog.info(TAG, "Previous version is V3 or V4 32bits only, delete TA");
        }
        if (deleteTa) {
            MIBTa.getInstance().uninstallTa(context);
            MIBEnv.getInstance().clearStoredData(appToken, env);
        }
    }

    @Deprecated
    public void init(MIBListener listener,
                     Context context,
                     String spCode,
                     String appPushName,
                     MIBEnv.MIBEnvironment mibEnvironment,
                     MIBLog.Level logVerbosity,
                     boolean isMIBLogFileEnabled,
                     boolean isRemoteLogEnabled,
                     boolean isRemoteLogWhenAppNotRunningEnabled,
                     String proxyUrl,
                     String proxyUsername,
                     String proxyPassword, String proxyType) throws MIBException {
        if (MIBHelpers.isNullOrEmpty(spCode)) {
            throw new MIBException(MIBError.Name.SPCODE_EMPTY);
        }
        if (MIBHelpers.isNullOrEmpty(appPushName)) {
            throw new MIBException(MIBError.Name.APP_PUSH_NAME_EMPTY);
        }
        initSdk(listener, context, null, spCode, appPushName, mibEnvironment, logVerbosity, isMIBLogFileEnabled, isRemoteLogEnabled, isRemoteLogWhenAppNotRunningEnabled);
    }

    @Deprecated
    public void init(MIBListener listener,
                     Context context,
                     String token,
                     MIBEnv.MIBEnvironment mibEnvironment,
                     MIBLog.Level logVerbosity,
                     boolean isMIBLogFileEnabled,
                     boolean isRemoteLogEnabled,
                     boolean isRemoteLogWhenAppNotRunningEnabled,
                     String proxyUrl,
                     String proxyUsername,
                     String proxyPassword, String proxyType) throws MIBException {
        if (MIBHelpers.isNullOrEmpty(token)) {
            throw new MIBException(MIBError.Name.TOKEN_EMPTY);
        }
        // still set the deprecated appToken value to be backward compatible with earlier versions
        initSdk(listener, context, token, null, null, mibEnvironment, logVerbosity, isMIBLogFileEnabled, isRemoteLogEnabled, isRemoteLogWhenAppNotRunningEnabled);
    }

    private void checkAppUpgrade(Context context, String appToken, MIBEnv.MIBEnvironment env) {
        String sdkVersion = MIBHelpers.getSdkVersion();
        String previousVersion = MIBHelpers.getLastSdkVersion();
        int previousOsVersion = MIBHelpers.getLastAndroidVersion();
        final int ANDROID_14 = 34;

        // Moving to Android 14 (API 34) from a lower stored OS level forces TA removal and clears
        // stored data. This check runs even when the app itself was not updated, and it skips the
        // version comparison below. A missing previous SDK version (first install) skips it.
        if (previousVersion != null && MIBHelpers.getAndroidApiLevel() == ANDROID_14 && previousOsVersion < ANDROID_14) {
            MIBLog.info(TAG, "Android OS version change detected from " + previousOsVersion + " to " + ANDROID_14 + " (android 14) => delete TA");
            // Delete TA when upgrading to Android 14
            MIBTa.getInstance().uninstallTa(context);
            MIBEnv.getInstance().clearStoredData(appToken, env);
            return;
        }
        // Without an app update there is nothing to migrate.
        if (!MIBHelpers.wasAppUpdated(context)) {
            return;
        }
        // App was upgraded
        if (previousVersion != null) {
            // When the app was updated but the stored SDK version is unchanged, the TA is kept.
            if (!previousVersion.equals(sdkVersion)) {
                // App and sdk versions were upgraded
                MIBLog.info(TAG, "App has been upgraded and mib sdk is upgraded from " + previousVersion + " to " + sdkVersion);
                deleteTaOnVersionChange(context, appToken, env);
            } else {
                // App was upgraded, but sdk has the same version
                MIBLog.info(TAG, "App has been upgraded, but mib sdk version hasn't changed.");
            }
        } else {
            // No mib sdk version was stored before
            MIBLog.info(TAG, "App has been upgraded and mib sdk version has changed");
            deleteTaOnVersionChange(context, appToken, env);
        }
    }

    /**
     * Performs the setup of a given keyUserID with custom request parameters.
     * Notifies completion with onInitializeUserEnded.
     * @param customInitUrl
     * @param customHeaders
     * @param customBody
     * @param keyUserId
     * @param isForceInstallTA true if TA install must be forced
     * @param addMibTraceIds    true to add the MIB trace ids to the request body
     * @param timeoutSec      Delay in seconds to use for the request timeout.
     */
    public void initializeUser(final String customInitUrl,
                               final Map<String, String> customHeaders,
                               final JSONObject customBody,
                               final String keyUserId,
                               final boolean isForceInstallTA,
                               final boolean addMibTraceIds,
                               final int timeoutSec) {
        MIBLog.logEnter(TAG);
        MIBLog.info(TAG, "Call method initializeUser: "
                + "customUserId=" + keyUserId
                + ", forceInstallTA=" + isForceInstallTA
                + ", addMibTraceIdsToBody= " + addMibTraceIds
                + ", timeout= " + timeoutSec);

        if (!isInitialized()) {
            MIBException mibException = new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
            MIBLog.error(TAG, "MIB SDK not initialized => initializeUser failure", mibException);
            if (listener != null) {
                MIBListener.logOnInitializeUserEnded(this.keyUserId, mibException);
                listener.onInitializeUserEnded(this.keyUserId, mibException);
            }
            return;
        }

        // Log stuff
        addContextInfo(LAST_KEY_USER_TAG, keyUserId);

        this.customInitUrl = customInitUrl;
        this.customHeaders = customHeaders;
        this.customBody = customBody;
        timeoutSeconds = timeoutSec;
        setKeyUserId(keyUserId);
        MIBTa.getInstance().resetInstallParams();

        // Request the app data
        if (customInitUrl != null) {
            // A null customInitUrl leaves any earlier custom request in place, and
            // requestAppInitializeCustom then reuses it.
            _customInitRequest = new AppInitializeCustomRequest(_context, customInitUrl, addMibTraceIds, timeoutSec * 1000); // pass timeout in milliseconds
        }
        _forceInstallTa = isForceInstallTA;
        try {
            requestAppInitializeCustom(getKeyUserId(), customHeaders, customBody,
                    new MIBRunnableWithParam<JSONObject>() {
                        @Override
                        public void run(JSONObject appInitAnswer) {
                            MIBTa ta = MIBTa.getInstance();
                            try {
                                if (_forceInstallTa && !ta.isInstalling()) {
                                    ta.forceInstallTA(appInitAnswer);
                                }
                            } catch (MIBException e) {
                                notifyInitializeUserEnded(getKeyUserId(), e);
                            }
                        }
                    }, null);
        } catch (MIBException e) {
            notifyInitializeUserEnded(keyUserId, e);
        }
    }

    private void addDeviceContextValue(String logCtxKey, Context appContext) {
        MIBLog.logEnter(TAG);

        Map<String, String> deviceInfo = MIBHelpers.getDeviceInfo(appContext);
        String valueToLog = deviceInfo.get(logCtxKey);
        if (!MIBHelpers.isNullOrEmpty(valueToLog)) {
            addContextInfo(logCtxKey, valueToLog);
        }
    }

    private void addSharedSettingToContext(String name) {
        MIBLog.logEnter(TAG);
        try {
            String value = SharedSettings.getString(name);
            if (MIBHelpers.isNullOrEmpty(value)) {
                MIBLog.debug(TAG, "Cannot add key '" + name + "' to remote log context, value is not yet available");
            } else {
                addContextInfo(name, value);
            }

        } catch (MIBException e) {
            MIBLog.error(TAG, "Cannot read shared settings to feed log context", e);
        }
    }

    void initLogContext(Context appContext) throws MIBException {
        // Only the first call does any work. Later inits reuse the context, session id and device
        // values from the first one.
        if (contextInitialized) {
            return;
        }
        contextInitialized = true;
        MIBLog.logEnter(TAG);

        // Settings are opened before the reads below. initSdk opens them again with the second
        // argument set to true.
        SharedSettings.open(appContext, false);

        // First of all, compute a session id to be used in init requests
        addContextInfo(SESSION_KEY, getSessionId());
        addContextInfo(MIB_APP_ON_DEVICE_ID_KEY, getUniqueAppOnDeviceId(appContext));
        addContextInfo(IB_APP_INSTALLATION_ID_KEY, getIbAppInstallationId());

        MIBLog.initialize(appContext, isLogFileEnabled());
        MIBLog.setLevel(getLogVerbosity());

        // save device information for the session log context
        addDeviceContextValue("APP_VERSION", appContext);
        addDeviceContextValue("APP_VERSION_CODE", appContext);
        addDeviceContextValue("ANDROID_VERSION", appContext);
        addDeviceContextValue("OS_API_LEVEL", appContext);
        addDeviceContextValue("DEVICE", appContext);
        addDeviceContextValue("MANUFACTURER", appContext);
        addDeviceContextValue("MODEL", appContext);

        // Should be already filled but if not, it will be updated for the next session.
        addSharedSettingToContext(LAST_KEY_USER_TAG);
    }

    private void setKeyUserId(String keyUserId) {
        MIBLog.logEnter(TAG);

        // Null replaces a non-null id, but the change is not logged.
        if (keyUserId == null && this.keyUserId == null) {
            return;
        }
        if (keyUserId == null || !keyUserId.equals(this.keyUserId)) {
            MIBLog.info(TAG, "Set currentKeyUserId to " + keyUserId);
        }
        this.keyUserId = keyUserId;
    }

    private void startInit(MIBListener listener,
                           Context context,
                           String appToken,
                           String spCode,
                           String appPushName,
                           MIBEnv.MIBEnvironment env) throws MIBException {

        // The log context is set up before the parameter checks, so failures raised below are
        // logged with session and device context. initLogContext runs only once per instance.
        initLogContext(context);
        MIBLog.logEnter(TAG);

        try {
            if (listener == null) {
                throw new MIBException(MIBError.Name.OBVOBEX_LISTENER_NULL);
            }

            if (context == null) {
                throw new MIBException(MIBError.Name.BASE_CONTEXT_NULL);
            }

            SecurityHelper.checkDeviceSecure(context);

            if (Build.VERSION.SDK_INT >= 30 && !MIBHelpers.isGeoLocalizationEnabled(context)) {
                throw new MIBException(MIBError.Name.GEOLOCALIZATION_DISABLED);
            }

            // The one-shot notification latch is reopened here so that this attempt can report its
            // own result.
            onInitSuccessSent = false;

            // _initCalled blocks a second full init; only retryInit clears it before calling
            // initSdk again. The latch above has already been reset, even on this early return.
            if (_initCalled) {
                MIBLog.info(TAG, "Init call already performed, do nothing. Use retry init, if you want to force the reinitialization.");
                return;
            }
            _initCalled = true;
            _appToken = appToken;

            // The upgrade check runs before storeSdkVersion. Storing the version first would make
            // the previous and current versions look equal, and TA removal would never happen.
            checkAppUpgrade(context, appToken, env);
            MIBHelpers.storeSdkVersion();

            resetInitRetryCount();

            MIBLog.Level logLevel = getLogVerbosity();
            // Only VERBOSE and DEBUG turn on InBlue library logging. At other levels
            // inblueLogEnabled stays false, since resetStaticState cleared it.
            if (logLevel == MIBLog.Level.VERBOSE || logLevel == MIBLog.Level.DEBUG) {
                inblueLogEnabled = true;
                setLogLevelAndEnableLogs(logLevel);
            }

            this.listener = listener;
            _context = context;
            _init_time = new Date();

            MIBHelpers.logDeviceInfo(_context);
            CrashHandler.install(_context);

            MIBLog.info(TAG, "Inblue log enabled: " + inblueLogEnabled);

            MIBEnv sdkEnv = MIBEnv.getInstance();
            MIBVehicle.init();

            // With an app token the environment is loaded asynchronously and InBlue init waits for
            // it. Without a token, spCode and appPushName configure the environment directly and
            // InBlue init starts at once.
            if (!MIBHelpers.isNullOrEmpty(appToken)) {
                // initialized by appToken
                sdkEnv.init(_context, appToken, env, new InitCallback() {
                    @Override
                    public void run() throws MIBException {
                        initializeInblue();
                    }
                }, new MIBRunnableWithParam<MIBException>() {
                    @Override
                    public void run(MIBException exception) {
                        notifyInitEnded(exception);
                    }
                });
            } else {
                sdkEnv.setEnvironmentData(spCode, appPushName, env);
                initializeInblue();
            }

        } catch (Exception ex) {
            // Clears the in-progress guard before rethrowing, so a failed parameter check does not
            // block the next init attempt.
            _initInProgress = false;
            throw ex;
        }
    }

    /**
     * Initializes the sdk. If the sdk is already initialized and the TA installed, a light
     * initialization is performed and the listener is notified immediately.
     *
     * @param listener Listener for sdk complete initialization
     * @param context App context
     * @param token asset file token
     * @param spCode sp code
     * @param appPushName app name
     * @param env environment
     * @throws MIBException The sdk can't be initialized with the given parameters
     */
    private synchronized void initSdk(final MIBListener listener,
                                      final Context context,
                                      final String token,
                                      final String spCode,
                                      final String appPushName,
                                      final MIBEnv.MIBEnvironment env,
                                      MIBLog.Level logLevel,
                                      boolean isLogFileEnabled,
                                      boolean isRemoteLogEnabled,
                                      boolean isRemoteLogWhenAppNotRunningEnabled)
            throws MIBException {
        // This guard protects against concurrent or re-entrant init. Every exit path must clear
        // _initInProgress: the light-init finally, the failure path in notifyInitEnded,
        // onInitLibSuccess, the startInit catch and retryInit.
        if (_initInProgress) {
            MIBLog.warn(TAG, "The MIB SDK initialization is already in progress => ignore this init");
            return;
        }
        _initInProgress = true;
        // Light init: when the SDK is initialized and the TA is installed, the listener gets
        // onInitLibEnded and onReadyToSendCommand right away. No environment or InBlue lib re-init
        // is done.
        if (isInitialized() && isTAInstalled()) {
            MIBLog.info(TAG, "The sdk is already initialized, perform a light initialization.");
            try {
                MIBVehicle.reset();
                if (listener != null) {
                    try {
                        listener.onInitLibEnded(null);
                    } catch (Exception ex) {
                        MIBLog.error(TAG, "Client code exception", ex);
                    }
                    MIBListener.logOnInitLibEnded(null);

                    MIBTa ta = MIBTa.getInstance();
                    ta.notifyTAReady();

                    // Open BLE connection to update virtual keys.
                    List<? extends Vehicle> vehicleViewList = inBlueLib.getVehicleViewList();
                    MIBVehicle.updateVehicles(vehicleViewList);
                    ta.updateTA();

                    try {
                        listener.onReadyToSendCommand();
                    } catch (Exception ex) {
                        MIBLog.error(TAG, "Client code exception", ex);
                    }
                    MIBListener.logOnReadyToSendCommand();
                }
            } finally {
                // even if there is an error, we can retry
                _initInProgress = false;
            }
            return;
        }

        // This return clears _initInProgress, so later initSdk calls are not stopped by the guard
        // above.
        if (isInitialized()) {
            MIBLog.warn(TAG, "The MIB SDK initialization has already been performed successfully => ignore ");
            _initInProgress = false;
            return;
        }

        // Clear previous MIB fields
        resetStaticState();

        MIBCommand.reset();
        MIBVehicle.reset();
        MIBBleManager.resetInstance();

        addContextInfo(MIB_ENV_KEY, env.name());
        addContextInfo(SESSION_KEY, getSessionId());

        // Initialize the shared settings on the given context.
        SharedSettings.open(context, true);

        MIBLog.info(TAG, "Call method init: "
                        + " token=" + token
                        + ", mibEnvironment=" + env
                        + ", MIBLog.Level=" + logLevel
                        + ", isMIBLogFileEnabled=" + isLogFileEnabled
                        + ", isRemoteLogEnabled=" + isRemoteLogWhenAppNotRunningEnabled
        );

        // save remote logs preferences in shared settings
        setLogVerbosity(logLevel);
        setLogFileEnabled(isLogFileEnabled);
        // The preferences are written to SharedSettings before startInit, because startInit reads
        // the log level back through getLogVerbosity.
        setRemoteLogEnabled(isRemoteLogEnabled);

        if(!isRemoteLogEnabled) {
            MIBLog.info(TAG, "The remote log service is disabled");
        }

        // Background remote logging is enabled only when remote logging itself is also on. If only
        // the background flag is set, it is logged as disabled.
        if (isRemoteLogEnabled && isRemoteLogWhenAppNotRunningEnabled) {
            MIBRemoteLogWorker.enableBackgroundMode(context);
        } else if (isRemoteLogWhenAppNotRunningEnabled) {
            MIBLog.info(TAG, "The remote log background mode is disabled.");
        }

        startInit(listener, context, token, spCode, appPushName, env);
    }

    private void notifyInitializeUserEnded(String keyUserId, MIBException exception) {
        if (exception != null) {
            // Any initializeUser failure turns off automatic TA installation through
            // MIBTa.setEnabled(false).
            MIBTa.getInstance().setEnabled(false);
        }
        MIBListener listener = this.listener;
        if (listener != null) {
            try {
                listener.onInitializeUserEnded(keyUserId, exception);
            } catch (Exception ex) {
                MIBLog.error(TAG, "Client code exception", ex);
            }
            MIBListener.logOnInitializeUserEnded(keyUserId, exception);
        }
    }

    /**
     * Collects the received, awaited and planned keys and notifies the listener
     * of the refresh keys status.
     *
     * @param exception exception
     */
    void handleRefreshKeysStatus(MIBTa.KeyRetryStatus status, MIBException exception) {
        MIBLog.logEnter(TAG);

        MIBTa ta = MIBTa.getInstance();

        MIBLog.info(TAG, "Refresh keys: " + status.name());
        if (exception != null) {
            MIBLog.error(TAG, "Refresh keys", exception);
        }

        switch (status) {
            case REQUEST_ENDED:
            case KEY_REQUEST_FAIL:
            case NO_KEY_RECEIVED_TIME_OUT:
            case NO_NETWORK:
                cancelKeyRetryTimer();
                clearRefreshKeysRunning();
                break;
            default:
                break;
        }

        boolean hasFsUserToken = !MIBHelpers.isNullOrEmpty(getFsUserToken());

        ArrayList<MIBKey> receivedKeys = new ArrayList<>();
        ArrayList<MIBKey> awaitingKeys = new ArrayList<>();
        ArrayList<MIBKey> plannedKeys = new ArrayList<>();

        // A full classification into received, awaited and planned keys is done only on the
        // app-token path. Otherwise only received keys are reported, and the other two lists are
        // empty.
        if (hasAppToken() && !hasFsUserToken) {
            ta.classifyKeys(getAllVehicles(), null);
            receivedKeys = ta.getKeys(MIBTa.KeyCategory.RECEIVED);
            awaitingKeys = ta.getKeys(MIBTa.KeyCategory.AWAITED);
            plannedKeys = ta.getKeys(MIBTa.KeyCategory.PLANNED);
        } else {
            receivedKeys = ta.getKeys(MIBTa.KeyCategory.RECEIVED);
            awaitingKeys = new ArrayList<>();
            plannedKeys = new ArrayList<>();
        }

        // REQUEST_ENDED is never sent to the client as is. It becomes NO_AWAITING_KEY when no key
        // is still awaited, otherwise NO_KEY_RECEIVED_TIME_OUT. Example: two awaited keys left
        // gives NO_KEY_RECEIVED_TIME_OUT.
        if (status == MIBTa.KeyRetryStatus.REQUEST_ENDED) {
            if (awaitingKeys.size() == 0) {
                status = MIBTa.KeyRetryStatus.NO_AWAITING_KEY;
            } else {
                status = MIBTa.KeyRetryStatus.NO_KEY_RECEIVED_TIME_OUT;
            }
        }

        final MIBTa.KeyRetryStatus statusAfterUpdate = status;

        if (listener != null) {
            MIBListener.logOnRefreshKeys(statusAfterUpdate, receivedKeys, awaitingKeys, plannedKeys, exception);

            try {
                listener.onRefreshKeys(statusAfterUpdate, receivedKeys, awaitingKeys, plannedKeys, exception);
            } catch (Exception ev) {
                MIBLog.error(TAG, "Client code exception", ev);
            }
        }
    }

    /**
     * Try to retrieve the associated awaited keys to the vehicles in argument.
     */
    void requestKeysForVehicles(MIBVehicleTable vehicles) {
        MIBLog.logEnter(TAG);

        MIBRunnableWithParam<MIBException> errorCallback = new MIBRunnableWithParam<MIBException>() {
            @Override
            public void run(MIBException exception) {
                handleRefreshKeysStatus(MIBTa.KeyRetryStatus.KEY_REQUEST_FAIL, exception);
            }
        };

        Callback awaitedKeysCallback = new Callback() {
            @Override
            public void run() {
                requestAwaitedKeys();
            }
        };

        Callback updateCallback = new Callback() {
            @Override
            public void run() {
                MIBTa.getInstance().updateTA();
            }
        };

        // If keys are awaited, the request goes on to requestAwaitedKeys and its 30 s timer; the
        // other callback starts a TA update directly. Failures end refreshKeys with
        // KEY_REQUEST_FAIL.
        MIBKey.fetchKeysAwaitingInstallation(null, getKeyUserId(), vehicles, awaitedKeysCallback, updateCallback, errorCallback);
    }

    void requestAppInitialize(String keyUserId,
                                      final MIBRunnableWithParam<JSONObject> successCallback,
                                      final MIBRunnableWithParam<MIBException> errorCallback,
                                      int timeout) throws MIBException {
        MIBLog.logEnter(TAG);

        // This checks _initCalled, not isInitialized, so it passes while init is still in
        // progress.
        if (!_initCalled) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }

        // A null argument keeps the current key user. KEY_USER_NULL is thrown only when neither
        // this call nor an earlier one supplied one.
        setKeyUserId(keyUserId == null ? getKeyUserId() : keyUserId);
        if (getKeyUserId() == null) {
            throw new MIBException(MIBError.Name.KEY_USER_NULL);
        }
        _userInitRequest = new AppInitializeRequest(_context, this.keyUserId) {
            @Override
            protected void onResponse(JSONObject appInitAnswer) {
                // reset the count of initializeUser retries after a server error
                resetInitRetryCount();
                if (listener != null) {
                    notifyInitializeUserEnded(getKeyUserId(), null);
                }
                if (successCallback != null) {
                    successCallback.run(appInitAnswer);
                }
            }

            @Override
            protected void onErrorResponse(MIBException error) {
                // Only HTTP 500 is retried: up to three more initializeUser calls, each 1000 ms
                // later. Example: counts 1, 2 and 3 retry; at count 4 the error goes to the
                // listener. Any other error resets the count and is reported at once.
                if (error instanceof MIBExceptionApi && ((MIBExceptionApi)error).getHttpCode() == 500) {
                    // server error occurred, retry to call initializeUser
                    incrementInitRetryCount();
                    int nbTry = getInitRetryCount();
                    if (nbTry <= 3) {
                        MIBLog.info(TAG, "App initialized has failed: retry " + nbTry + "/3");
                        new DelayedAction(new Runnable() {
                            @Override
                            public void run() {
                                // The retry goes through the one-argument initializeUser, which
                                // uses forceInstallTA false and a 30 s timeout, whatever the
                                // original call asked for.
                                initializeUser(getKeyUserId());
                            }
                        }, 1000L);
                        return;
                    }
                    MIBLog.error(TAG, "Max retry count of app initialized query is reached => give up");
                }
                // reset the count of initializeUser retries after a server error
                resetInitRetryCount();

                if (listener != null) {
                    notifyInitializeUserEnded(getKeyUserId(), error);
                }
                if (errorCallback != null) {
                    errorCallback.run(error);
                }
            }
        };
        // The timeout is in milliseconds; callers multiply seconds by 1000.
        _userInitRequest.launch(timeout, 0);
    }

    void requestAppInitializeCustom(String keyUserId,
                                    Map<String, String> headers,
                                    JSONObject body,
                                    final MIBRunnableWithParam<JSONObject> successCallback,
                                    final MIBRunnableWithParam<MIBException> errorCallback) throws MIBException {
        MIBLog.logEnter(TAG);

        if (!_initCalled) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }

        setKeyUserId(keyUserId == null ? getKeyUserId() : keyUserId);
        if (getKeyUserId() == null) {
            throw new MIBException(MIBError.Name.KEY_USER_NULL);
        }

        // The custom request object is created only by the custom initializeUser when customInitUrl
        // is non-null. Without it this returns silently and no onInitializeUserEnded is sent.
        if (_customInitRequest == null) {
            MIBLog.error(TAG, "_requestAppInitializeCustom is null");
            return;
        }

        if (headers != null) {
            _customInitRequest.setHeaders(headers);
        }
        if (body != null) {
            _customInitRequest.setBody(body);
        }

        // The key user id is captured at send time. A later setKeyUserId call does not change the
        // id reported in the callbacks.
        final String _currentKeyUserId = getKeyUserId();
        _customInitRequest.send(
                new MIBRunnableWithParam<JSONObject>() {
                    @Override
                    public void run(JSONObject appInitAnswer) {
                        // reset the count of initializeUser retries after a server error
                        resetInitRetryCount();

                        if (listener != null) {
                            notifyInitializeUserEnded(_currentKeyUserId, null);
                        }
                        if (successCallback != null) {
                            successCallback.run(appInitAnswer);
                        }
                    }
                },
                new MIBRunnableWithParam<MIBException>() {
                    @Override
                    public void run(MIBException error) {
                        // reset the count of initializeUser retries after a server error
                        resetInitRetryCount();

                        if (listener != null) {
                            notifyInitializeUserEnded(_currentKeyUserId, error);
                        }
                        if (errorCallback != null) {
                            errorCallback.run(error);
                        }
                    }
                });
    }

    static void setLogLevelAndEnableLogs(MIBLog.Level level) {
        MIBLog.logEnter(MIBManager.TAG);
        // Sets the static level read by applyLogConfiguration. That method runs when the lib is
        // created, so later changes are not pushed to an existing lib.
        inblueLogEnabled = true;
        logLevel = level;
    }

    /**
     * Gets the SDK version 
     * @return SDK Version 
     */
    public String getMibSDKVersion() {
        return "4.11.8-store";
    }
}
