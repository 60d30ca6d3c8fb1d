/*
 * Runs an Android service that starts the SDK's components in a fixed order and relays their
 * events to the app's registered listeners. startSdk runs on addListener, or on a restart by
 * Android with a null intent. It creates the listener executor, the remote diagnostic manager and
 * the network monitor, then calls startInstallation. That chain builds the TEE manager and About,
 * initializes the TEE, then the push and installation managers, then the vehicle manager, PIN
 * handling and diagnostics. Manager subjects feed observers that update sdkState, persist it in
 * PersistentStore and notify listeners. The sdkInitialized and sdkInitializing flags decide
 * whether a start begins from scratch or only replays state, and reconnection retries failed work
 * at most once per minute.
 */
package com.jallazo.inblue.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.google.gson.Gson;
import com.obvobex.secure.sdk.SecureCore;
import com.jallazo.inblue.sdk.About;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.installationmanager.InstallationManager;
import com.jallazo.inblue.sdk.lib.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.TrustedAppState;
import com.jallazo.inblue.sdk.pincodemanager.PinCodeManager;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.IdentificationDataPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.IdentificationDataSmartphone;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.jallazo.inblue.sdk.utils.PersistentStore;
import com.jallazo.inblue.sdk.vehiclemanager.ConnectionData;
import com.jallazo.inblue.sdk.vehiclemanager.InternalVehicle;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleManager;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.InstalledFlag;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyGateway;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * onStartCommand returns START_STICKY, so Android may recreate the service and deliver a null
 * intent; that is the one path that restores the provider code and platform id from the store
 * before starting the SDK.
 */
public final class InBlueService extends Service {

    /**
     * The same list object is handed to each CallbackSerialExecutor built in startSdk; addListener
     * and removeListener change it directly, so the executor sees listeners added later.
     */
    private final ArrayList<ServiceListener> listeners = new ArrayList<>();

    // Setting keys
    public static final String sdkStateKey = "sdk_state_storage_preference";
    /**
     * Holds a random UUID created lazily by getAppInstallationId; resetSdk wipes the whole store,
     * so the next call after a reset generates and stores a new id.
     */
    public static final String appInstallationIdKey = "app_installation_id_storage_preference";
    /**
     * Caches the first ANDROID_ID read by getAndroidDeviceId, so later calls take it from the
     * store.
     */
    public static final String deviceIdKey = "device_id_storage_preference";
    public static final String fcmPushIdKey = "fcm_push_id";
    /**
     * Stores the Gson JSON of TaInstallationInfo written by taInfoObserver and read back through
     * migrateLegacyKeys by getStoredTaInfo.
     */
    public static final String taInstallationInfosKey = "ta_installation_infos_storage_preference";
    /**
     * Stays false until startInstallation has cleared the TEE cache once; because resetSdk wipes
     * the store, the next installation after a reset clears the cache again.
     */
    public static final String teeFolderStatusKey = "tee_folder_status_storage_preference";
    /**
     * The provider code and platform id are written on every bind and app start, so a restart by
     * Android with a null intent can recover them.
     */
    public static final String spCodeKey = "sp_code_storage_preference";
    public static final String platformIdKey = "platform_id_storage_preference";
    /**
     * One minute between reconnection-triggered TA operation requests; see the check in the
     * network monitor's onConnected.
     */
    private static final long RETRY_INTERVAL_MS = 60000L;
    /**
     * Logged when the SDK starts and returned by getSdkVersion and in the smartphone info JSON.
     */
    private static final String VERSION = "8.0.15-sid20210101-n0";
    //Publish
    private CallbackSerialExecutor listener;
    /**
     * True only after the startup chain has emitted true into sdkInitConsumer; initErrorFunction
     * and resetSdk set it back to false.
     */
    private boolean sdkInitialized = false;
    /**
     * Set when a start begins, either in startSdk or on a network retry, and cleared by
     * sdkInitConsumer or initErrorFunction; while it is set, another startSdk only reports
     * INITIALIZING.
     */
    private boolean sdkInitializing = false;
    /**
     * Set by getInstallationObservable when push or installation setup fails; the next
     * reconnection consumes it and reruns startInstallation.
     */
    private boolean installationRetryPending = false;
    /**
     * A missing intent extra becomes the empty string in memory; it is passed to TeeManager, About
     * and the vehicle manager's OEM filter.
     */
    private String serviceProviderCode = "";
    /**
     * The in-memory state; updateState keeps it, the installation manager, the listeners and the
     * store in step.
     */
    private TrustedAppState sdkState = TrustedAppState.NOT_INITIALIZED;
    //managers
    private TeeManager teeManager;
    /**
     * Stays null until push initialization succeeds in getInstallationObservable, so code that
     * runs earlier checks it.
     */
    private InstallationManager installationManager = null;
    private com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager platformManager;
    private com.jallazo.inblue.sdk.remotediagnostic.RemoteDiagnosticManager remoteDiagnosticManager;
    private VehicleManager vehicleManager;
    private com.jallazo.inblue.sdk.pincodemanager.PinCodeManager pinCodeManager;
    /**
     * Replaced on each initNetworkReceiver, which unregisters the previous monitor first, so only
     * one monitor stays registered.
     */
    private com.jallazo.inblue.sdk.utils.networkconnectivitymanager.NetworkConnectivityMonitor networkReceiver;
    /**
     * Time of the last TA operation request; it is the base for the one-minute throttle on
     * reconnection retries.
     */
    private Date lastRequestTime = null;
    /**
     * Built once by initAbout and then updated in place by updateAboutInfo and the vehicle list
     * observer.
     */
    private About about;
    // Service variables
    private String cachedToken;
    /**
     * Must name an InBlueLibEnvironment constant, because initInstallationManager passes it to
     * valueOf; a null or unknown name throws there and the startup chain ends in
     * initErrorFunction.
     */
    private String platformId;
    /**
     * Records in onBackgrounded whether a scan was running, so resumeScanning only restarts a scan
     * that was actually stopped.
     */
    private boolean wasScanningInBackground = false;
    private final IBinder binder = new ServiceBinder();
    /**
     * One shared observer instance is subscribed to each new vehicle manager's vehicle stream, so
     * a replaced manager keeps feeding the same About and listeners.
     */
    private final Observer<List<VehicleView>> vehicleListObserver = new Observer<List<VehicleView>>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(List<VehicleView> vehicles) {
            // Even with no About, the list still goes to the listeners below.
            if (about != null) {
                about.updateKey(vehicles);
            } else {
                LogManager.e(LOG_TAG, "mAbout null");
            }
            notifyVehicleList(vehicles);
        }

        @Override
        public void onError(Throwable t) {
            LogManager.e(LOG_TAG, "Error in vehicle list observable: " + t.getMessage());
        }

        @Override
        public void onComplete() {
            LogManager.w(LOG_TAG, "onComplete() shouldn't be called on PublishSubject");
        }
    };
    public static final String serviceProviderCodeExtra = "ServiceProviderCode";
    public static final String jallazoPlatformIdExtra = "JallazoPlatformId";
    static final String LOG_TAG = "IBL/Service";

    /**
     * Runs only on a supported platform; otherwise pinCodeManager stays null and the PIN binder
     * calls that check for null do nothing.
     */
    private void initCredentialEvents() {
        if (!SecurePlatformManager.isSupported()) {
            return;
        }
        LogManager.d(LOG_TAG, "Initializing CredentialEventsController...");
        // vehicleManager must already exist, which holds because startInstallation calls
        // initVehicleManager just before this method.
        pinCodeManager = new PinCodeManager(vehicleManager, teeManager, vehicleManager);
        // PIN errors go to the listeners, and PIN status changes pass through updateState like any
        // other state change.
        pinCodeManager.getErrorObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this.inblueErrorObserver());
        pinCodeManager.getStatusObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this.stateObserver());
        LogManager.d(LOG_TAG, "CredentialEventsController initialized");
    }

    /**
     * teeManager is created only when absent; resetService sets it to null so that the next run
     * builds one with the newly generated installation id.
     */
    private void startInstallation() {
        if (teeManager == null) {
            teeManager = new TeeManager(getApplicationContext(), serviceProviderCode, getAppInstallationId());
        }
        // initAbout blocks on getTaVersion, so it needs teeManager to exist. On failure it has
        // already reported the error and cleared sdkInitializing.
        if (!initAbout()) return; // error already broadcasted by initAbout

        // Clear the TEE cache once until the TEE folder is marked as ready
        if (!isTeeFolderReady()) {
            teeManager.clearCache();
            setTeeFolderStatus(true);
        }
        // Steps run strictly in sequence: TEE init, then push and installation setup, then the
        // vehicle, PIN and diagnostic wiring. Any error becomes false through initErrorFunction,
        // and sdkInitConsumer receives the outcome on the main thread.
        teeManager.initialize()
                .flatMap((Function<TeeManager, ObservableSource<InstallationManager>>) teeManager -> {
                    LogManager.d(LOG_TAG, "TeeManager initialized");
                    return getInstallationObservable();
                })
                .flatMap((Function<InstallationManager, ObservableSource<Boolean>>) key -> {
                    LogManager.d(LOG_TAG, "InstallationManager initialized");
                    // The order matters: initVehicleManager hands over the installationManager
                    // built in the previous step, and the two calls after it both read the new
                    // vehicleManager.
                    initVehicleManager(teeManager);
                    initCredentialEvents();
                    //Initialize remote diagnostic
                    startRemoteDiagnostics();
                    return Observable.just(true);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(initErrorFunction())
                .subscribe(sdkInitConsumer());
    }

    /**
     * The monitor drives two things: scanning follows connectivity, and reconnection retries
     * either TA operations or a failed installation.
     */
    private void initNetworkReceiver() {
        LogManager.d(LOG_TAG, "Initializing NetworkConnectivityChangeReceiver...");
        if (networkReceiver != null) networkReceiver.unregister();
        networkReceiver = new com.jallazo.inblue.sdk.utils.networkconnectivitymanager.NetworkConnectivityMonitor(getApplicationContext(), new com.jallazo.inblue.sdk.utils.networkconnectivitymanager.NetworkConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnected() {
                // Scanning keeps going only while the network is up; onDisconnected turns it off
                // again.
                if (vehicleManager != null) vehicleManager.setKeepScanning(true);
                // Once a start has begun, reconnection retries TA operations at most once per
                // RETRY_INTERVAL_MS. For example, with lastRequestTime at t, a reconnection at
                // t+30000 does nothing, and one at t+61000 moves lastRequestTime to now and
                // retries.
                if (sdkInitialized || sdkInitializing) {
                        Date now = new Date(System.currentTimeMillis());
                        if (lastRequestTime != null) {
                            if (now.after(new Date(lastRequestTime.getTime() + RETRY_INTERVAL_MS))) {
                                lastRequestTime.setTime(now.getTime());
                                retryTaFifoOperation();
                            }
                        } else {
                                // The first reconnection with no recorded request only records the
                                // time and makes no request.
                                lastRequestTime = new Date(now.getTime());
                            }
                } else {
                        // Before any start has begun, only a failed installation is retried; the
                        // flag is cleared first, so one reconnection triggers at most one retry.
                        if (installationRetryPending) {
                                installationRetryPending = false;
                                sdkInitializing = true;
                                startInstallation(); // retry the installation that failed before
                            }
                    }
            }

            @Override
            public void onDisconnected() {
                    if (vehicleManager != null) vehicleManager.setKeepScanning(false);
                }
        });
        LogManager.d(LOG_TAG, "NetworkConnectivityChangeReceiver initialized.");
    }

    /**
     * Needs remoteDiagnosticManager, created in startSdk, and vehicleManager, created in
     * initVehicleManager; the Disposable from subscribeDiagnosticData is not kept.
     */
    void startRemoteDiagnostics() {
        remoteDiagnosticManager.getErrorObservable().subscribe(inblueErrorObserver());
        // Initialize the remoteDiagnosticManager by subscribing to the DiagnosticData observable provided by the vehicleManager
        subscribeDiagnosticData();
    }

    /**
     * Ignores the emitted manager and completion and only logs errors, so a failed retry does not
     * change the SDK state.
     */
    Observer<InstallationManager> retryObserver() {
        return new Observer<InstallationManager>() {
            public void onComplete() {
            }

            public void onSubscribe(Disposable d) {
            }

            public void onNext(InstallationManager installationManager) {
            }

            public void onError(Throwable t) {
                LogManager.e(LOG_TAG, "sentRequestTaFifoOperation observable error: " + t.getMessage());
            }
        };
    }

    private static boolean isTeeFolderReady() {
        return PersistentStore.getBoolean(teeFolderStatusKey, false);
    }

    /**
     * Wipes every stored key, including the installation id, device id, provider code, platform
     * id, TEE folder flag and state.
     */
    private void clearSettings() {
        PersistentStore.clear(getApplicationContext());
    }

    /**
     * updateState stores TA_NOT_DEPLOYED before the store is wiped; after the wipe, getSdkState
     * falls back to that same state as its default. SecureCore is initialized again only after the
     * wipe.
     */
    private void resetSdk() throws Exception {
        if (vehicleManager != null) vehicleManager.clearCidpuList();
        sdkInitialized = false;
        sdkInitializing = false;
        cachedToken = null;
        platformId = null;
        serviceProviderCode = "";
        sdkState = TrustedAppState.TA_NOT_DEPLOYED;
        // installationManager is null when installation did not get that far.
        if (installationManager != null) installationManager.resetInstallationInfo();
        updateState(sdkState);
        clearSettings();
        Context context = getApplicationContext();
        SecureCore.getInstance().initialize(context);
    }

    /**
     * A false value comes from initErrorFunction, which has already cleared the flags and notified
     * listeners, so it is ignored here.
     */
    Consumer<Boolean> sdkInitConsumer() {
        return new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                if (!value) {
                    return;
                }
                sdkInitialized = true;
                LogManager.i(LOG_TAG, "InBlue SDK initialized.");
                // Corrects the state after startup: an installed TA on an unsupported platform is
                // READY, and a missing TA whose stored state counts as busy drops back to
                // TA_NOT_DEPLOYED.
                if (teeManager.isInstalled() &&
                        !SecurePlatformManager.isSupported()) {
                    updateState(TrustedAppState.READY);
                } else if (!teeManager.isInstalled() && InstallationManager.isTaBusy(sdkState)) {
                    updateState(TrustedAppState.TA_NOT_DEPLOYED);
                }
                if (sdkState == TrustedAppState.PIN_CODE_NOT_SET && pinCodeManager != null) {
                    pinCodeManager.refreshPinCodeStatus();
                }
                // A null throwable tells listeners that initialization succeeded.
                notifyThrowable(null);
                // Reads back the state just stored by updateState and publishes it again, so
                // listeners always get the final state even when neither correction applied.
                updateState(getSdkState());
                // Cleared last, so a startSdk arriving during this method still sees a start in
                // progress.
                sdkInitializing = false;
            }
        };
    }

    /**
     * Push setup reports failure through getInitError rather than as an Rx error, so it is turned
     * into a PUSH_ID_ERROR exception here. doOnError marks a retry for any failure in this part,
     * and the error still flows on to initErrorFunction.
     */
    private Observable<InstallationManager> getInstallationObservable() {
        return PushManager.getInstance()
                .initialize(getApplicationContext())
                .flatMap((Function<PushManager, Observable<InstallationManager>>) pushManager -> {
                    Throwable error = pushManager.getInitError();
                    if (error != null) {
                        final String errorMessage = error.getMessage();
                        LogManager.e(LOG_TAG, "PushManager initialisation has failed: " + errorMessage, (Exception) error);
                        throw InBlueLib.IBException.createRxException(InBlueLibError.PUSH_ID_ERROR, errorMessage, error);
                    }
                    initInstallationManager(pushManager);
                    lastRequestTime = new Date(System.currentTimeMillis());
                    // Only a supported platform runs the installation manager's own
                    // initialization; otherwise the manager goes on as it is.
                    if (SecurePlatformManager.isSupported()) {
                        return installationManager.initialize();
                    }
                        return Observable.just(installationManager);
                }).doOnError(new Consumer<Throwable>() {
                    public void accept(Throwable throwable) throws Exception {
                        LogManager.e(LOG_TAG, "InstallationManagerObservable fails with error(s)");
                        LogManager.e(LOG_TAG, "InstallationManagerObservable error:  " + throwable.getMessage(), (Exception) throwable);
                        installationRetryPending = true;
                    }
                });
    }

    /**
     * Also called directly by initAbout. It clears both flags, sends the unwrapped error to
     * listeners, and returns false so sdkInitConsumer does nothing.
     */
    Function<Throwable, Boolean> initErrorFunction() {
        return new Function<Throwable, Boolean>() {
            public Boolean apply(Throwable t) throws Exception {
                Throwable e = InBlueLib.IBException.unpackRxException(t);
                LogManager.e(LOG_TAG, "Inblue SDK initialization error: " + e.getMessage());
                sdkInitialized = false;
                sdkInitializing = false;
                notifyThrowable(e);
                return Boolean.FALSE;
            }
        };
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed; the result seeds the new
     * InstallationManager.
     */
    private static InstallationManager.TaInstallationInfo getStoredTaInfo() {
        InstallationManager.TaInstallationInfo taInstallationInfo = null;
        String json = PersistentStore.getString(taInstallationInfosKey, null);
        json = migrateLegacyKeys(json);
        LogManager.d(LOG_TAG, "TaInstallationInfoPref gets from shared settings: " + json);
        if (json != null) {
            Gson gson = new Gson();
            try {
                taInstallationInfo = gson.fromJson(json, InstallationManager.TaInstallationInfo.class);
            } catch (Exception e) {
                LogManager.e(LOG_TAG, "Deserialization of TaInstallationInfo failed", e);
            }
        }
        return taInstallationInfo;
    }

    /**
     * Maps stored JSON that uses single-letter keys onto the field names of TaInstallationInfo.
     * For example, {"c":5,"j":true} becomes {"consentRequestTimestamp":5,"consent":true}. JSON
     * that already uses full names passes through unchanged.
     */
    private static String migrateLegacyKeys(String json) {
        if (json == null) {
            return null;
        }
        return json
                .replace("\"c\"", "\"consentRequestTimestamp\"")
                .replace("\"d\"", "\"taInstallationBeginTimestamp\"")
                .replace("\"f\"", "\"taInstallationEndTimestamp\"")
                .replace("\"g\"", "\"taDeploymentRequestPushUsed\"")
                .replace("\"h\"", "\"taDeploymentAuthorizationPushUsed\"")
                .replace("\"i\"", "\"teeVersion\"")
                .replace("\"j\"", "\"consent\"");
    }

    /**
     * Needs teeManager, platformId and remoteDiagnosticManager set beforehand; the platform
     * manager built here is shared by the installation manager, the diagnostics manager and
     * TeeManager's static client.
     */
    private void initInstallationManager(PushManager pushManager) {
        InBlueLibEnvironment env = InBlueLibEnvironment.valueOf(platformId);
        this.platformManager = new com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager(getApplicationContext(), env, teeManager);
        this.installationManager = new InstallationManager(pushManager, teeManager, platformManager, getStoredTaInfo());
        this.remoteDiagnosticManager.setPlatformClient(platformManager);
        TeeManager.setPlatformClient(platformManager);
        this.lastRequestTime = new Date(System.currentTimeMillis());
        // Each manager subject is routed to its matching observer: errors and states to the
        // listeners, TA operations to a vehicle refresh, uninstall to resetSdk, and installation
        // info to the store.
        this.installationManager.getErrorSubject().subscribe(inblueErrorObserver());
        this.installationManager.getStateSubject().subscribe(stateObserver());
        this.installationManager.getTaOperationAvailableSubject().subscribe(taUpdatedObserver());
        this.installationManager.getKeyStatusSubject().subscribe(keyStatusObserver());
        this.installationManager.getUpdateSubject().subscribe(taUninstalledObserver());
        this.installationManager.getInstallationInfoSubject().subscribe(taInfoObserver());
        // The starting state comes from the store, not from the in-memory value.
        sdkState = getSdkState();
        this.installationManager.setState(sdkState);
    }

    /**
     * Also replaces an existing vehicle manager, which is kept in replaced so that its scan can be
     * handed over at the end.
     */
    private void initVehicleManager(VirtualKeyGateway keyGateway) {
        LogManager.d(LOG_TAG, "VehicleManager initializing....");
        // Set after a TA reset: the vehicle manager that this one replaces
        VehicleManager replaced = vehicleManager;
        vehicleManager = new VehicleManager(getApplicationContext(), keyGateway, installationManager);
        vehicleManager.start();
        // Vehicles are filtered by the service provider code, which is empty when no code was
        // supplied.
        vehicleManager.setOemFilter(serviceProviderCode);
        vehicleManager.getVehicleObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribe(this.vehicleListObserver);
        vehicleManager.getPinCodeRequests()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this.pinCodeObserver());
        vehicleManager.getKeyStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this.keyStatusObserver());
        // networkReceiver is normally set by startSdk before this point; without it, keep-scanning
        // starts off.
        boolean isNetworkConnected = (networkReceiver != null) && networkReceiver.isInternetConnected();
        vehicleManager.setKeepScanning(isNetworkConnected);
        vehicleManager.getErrorObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(inblueErrorObserver());
        vehicleManager.getConnectionEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(stateObserver());
        vehicleManager.getPairingObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(pairingObserver());
        // The app's scan runs on in the new vehicle manager
        if (replaced != null && replaced.isScanning()) {
            replaced.stopDefaultScan();
            vehicleManager.startScan(true);
        }
        LogManager.d(LOG_TAG, "VehicleManager initialized");
    }

    /**
     * Needs networkReceiver and about to be set; it refreshes connectivity, push id, state and,
     * once the platform manager exists, its API version in the shared About and returns it.
     */
    private About updateAboutInfo() {
        boolean isBleConnected = networkReceiver.isBluetoothEnabled();
        boolean isInternetConnected = networkReceiver.isInternetConnected();
        int gmsVersionCode = 0;
        try {
            // Reads the version code of the Google Play services package.
            gmsVersionCode = getApplicationContext().getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The about information then keeps a version code of 0
            LogManager.e(LOG_TAG, "Cannot get version code", e);
        }
        about.updateSmartphoneInfo(isBleConnected, isInternetConnected, gmsVersionCode);
        // The state goes in as the enum's string form.
        about.updateApplicationInfo(PushManager.getInstance().getPushId(), sdkState.toString());
        if (platformManager != null) {
            about.updatePlatformInfo(platformManager.getApiVersion());
        }
        return about;
    }

    /**
     * Does nothing once About exists. Building it blocks on getTaVersion, which yields a fallback
     * string when the TA version cannot be read. A failure is reported through initErrorFunction
     * and makes startInstallation stop.
     */
    private boolean initAbout() {
        if (about != null) return true;
        try {
            about = new About(getTaVersion(), platformId, serviceProviderCode, getAppInstallationId(), getAndroidDeviceId());
        } catch (Exception e) {
            LogManager.e(LOG_TAG, "Cannot instantiate mAbout: " + e.getMessage(), e);
            try {
                initErrorFunction().apply(e);
            } catch (Exception e1) {
                LogManager.e(LOG_TAG, "Fail to broadcast error: " + e1.getMessage(), e1);
            }
            return false;
        }

        return true;
    }

    /**
     * Only possible once installation has built installationManager; the result is only logged on
     * error.
     */
    private void retryTaFifoOperation() {
        if (installationManager != null) {
            getPushInstallation().subscribe(retryObserver());
        } else {
            LogManager.d(LOG_TAG, "retryRequestTaFifoOperation: mInstallationManager is null");
        }
    }

    /**
     * Initializes push again before each TA operation request.
     */
    private Observable<InstallationManager> getPushInstallation() {
        return PushManager
                .getInstance()
                .initialize(getApplicationContext())
                .flatMap((Function<PushManager, Observable<InstallationManager>>) pushManager -> installationManager.requestTaOperation());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The store is opened here as well, for a bind through InBlueLibCommon.init and a restart.
        PersistentStore.init(getApplicationContext());
    }

    /**
     * Records the extras only; the SDK starts when a client calls addListener. The raw extras are
     * stored before the null provider code becomes "" in memory.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogManager.d(LOG_TAG, "Intent received => bind service");
        if (intent != null) {
            LogManager.d(LOG_TAG, "Store intent info in shared settings");
            this.serviceProviderCode = intent.getStringExtra(serviceProviderCodeExtra);
            this.platformId = intent.getStringExtra(jallazoPlatformIdExtra);
            storeSpCode(serviceProviderCode);
            storePlatformId(platformId);
            if (this.serviceProviderCode == null) {
                this.serviceProviderCode = "";
            }
            if (cachedToken == null) {
                cachedToken = "";
            }
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        LogManager.d(LOG_TAG, "onDestroy()");
        super.onDestroy();
        // Only the network monitor and TEE manager are torn down here; the other managers keep
        // their subscriptions.
        if (networkReceiver != null) networkReceiver.unregister();
        if (teeManager != null) teeManager.reset();
    }

    @Override
    public void onRebind(Intent intent) {
        LogManager.i(LOG_TAG, "onRebind()");
        super.onRebind(intent);
    }

    /**
     * A non-null intent comes from the app and only records its extras, while a null intent means
     * Android restarted the service, so the stored values are restored and the SDK starts.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        LogManager.d(LOG_TAG, "onStartCommand(): " + this.sdkInitialized);

        if (intent != null) {
            LogManager.d(LOG_TAG, "onStartCommand(): Started from App");
            this.serviceProviderCode = intent.getStringExtra(serviceProviderCodeExtra);
            this.platformId = intent.getStringExtra(jallazoPlatformIdExtra);
            storeSpCode(serviceProviderCode);
            storePlatformId(platformId);
            if (this.serviceProviderCode == null) {
                this.serviceProviderCode = "";
            }
            if (cachedToken == null) {
                cachedToken = "";
            }
        } else {
            LogManager.d(LOG_TAG, "onStartCommand(): Started from Android");
            this.serviceProviderCode = getStoredSpCode();
            this.platformId = getStoredPlatformId();
            startSdk();

        }
        // Asks Android to recreate the service after it is killed, with a null intent.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogManager.i(LOG_TAG, "onUnBind()");
        return super.onUnbind(intent);
    }

    /**
     * Handles three cases: a start already running only reports INITIALIZING; a finished start
     * rechecks the TA, refreshes the PIN state and replays success and state to listeners;
     * otherwise the SDK starts from scratch.
     */
    private void startSdk() {
        if (sdkInitialized || sdkInitializing) {
            if (sdkInitializing) {
                if (listener != null) listener.notifyState(TrustedAppState.INITIALIZING);
            } else {
                // teeManager exists here, because sdkInitialized is only set after
                // startInstallation created it.
                if (!teeManager.isInstalled()) {
                    updateState(TrustedAppState.TA_NOT_DEPLOYED);
                }
                if (sdkState.equals(TrustedAppState.PIN_CODE_NOT_SET) && pinCodeManager != null) {
                    pinCodeManager.refreshPinCodeStatus();
                }
                notifyThrowable(null);
                notifyState();
            }
        } else { // Initializing from scratch the SDK
            sdkInitializing = true;
            LogManager.i(LOG_TAG, "Initializing InBlue SDK...");
            LogManager.i(LOG_TAG, "Version: " + VERSION);
            String appInstalationId = getAppInstallationId();
            LogManager.i(LOG_TAG, "AppInstallationId: " + getAppInstallationId());
            // Built on every from-scratch start, including after resetService, over the same
            // listeners list.
            listener = new CallbackSerialExecutor(listeners);
            // Created before installation, because initInstallationManager wires the platform
            // client into it.
            remoteDiagnosticManager = new com.jallazo.inblue.sdk.remotediagnostic.RemoteDiagnosticManager(appInstalationId);
            // Set up before startInstallation so that initVehicleManager can read the current
            // connectivity.
            initNetworkReceiver();
            startInstallation();
        }
    }

    private void notifyVehicleList(List<VehicleView> vehicles) {
        if (listener != null) listener.notifyUpdate(vehicles);
    }

    private void notifyState() {
        if (listener != null) listener.notifyState(sdkState);
    }

    private void notifyKeyStatus(final InBlueLib.KeyStatus keyStatus) {
        if (listener != null) listener.notifyKeyLoading(keyStatus);
    }

    /**
     * The single path for state changes: memory, installation manager, listeners and store are
     * updated in this order.
     */
    private void updateState(TrustedAppState state) {
        sdkState = state;
        if (installationManager != null) installationManager.setState(state);
        if (listener != null) listener.notifyState(state);
        storeState(state);
    }

    private void notifyThrowable(Throwable throwable) {
        if (listener != null) listener.notifyInit(throwable);
    }

    private void notifyError(InBlueLibError error) {
        if (listener != null) listener.notifyError(error);
    }

    /**
     * Acts only when the state is TA_UNINSTALLING after the update check: an installed TA has its
     * installation wiped, and a missing TA leads to a full SDK reset. Any exception comes back
     * wrapped with TA_UNINSTALLATION_FAILED.
     */
    private void uninstallTa(InstallationManager installationManager) throws Exception {
        try {
            installationManager.checkTaUpdateNeeded();
            if (sdkState == TrustedAppState.TA_UNINSTALLING) {
                if (teeManager.isInstalled()) {
                    InstallationManager.wipeInstallation(getApplicationContext());
                } else {
                    resetSdk();
                }
            }
        } catch (Exception e) {
            LogManager.e(LOG_TAG, "TA uninstall has failed: " + e.getMessage(), e);
            throw InBlueLib.IBException.createRxException(InBlueLibError.TA_UNINSTALLATION_FAILED, e.getMessage(), e);
        }
    }

    private static void storeState(TrustedAppState state) {
        LogManager.d(LOG_TAG, "Store state in shared settings: " + state + "(" + state.getCode() + ")");
        // The enum's code, not its name, is what gets stored.
        PersistentStore.putInt(sdkStateKey, state.getCode());
    }

    private static void storeTaInfo(InstallationManager.TaInstallationInfo taInstallationInfo) {
        // Written as Gson JSON with full field names; getStoredTaInfo reads it back.
        PersistentStore.putString(taInstallationInfosKey, new Gson().toJson(taInstallationInfo));
    }

    private static void storePlatformId(final String platformId) {
        PersistentStore.putString(platformIdKey, platformId);
    }

    private static void storeSpCode(final String sp) {
        PersistentStore.putString(spCodeKey, sp);
    }

    private static String getStoredSpCode() {
        return PersistentStore.getString(spCodeKey, "");
    }

    private static String getStoredPlatformId() {
        return PersistentStore.getString(platformIdKey, "");
    }

    private static void setTeeFolderStatus(boolean status) {
        PersistentStore.putBoolean(teeFolderStatusKey, status);
    }

    /**
     * Reads ANDROID_ID only while no device id is stored and keeps it, so later calls return the
     * stored value even after Settings changes.
     */
    private String getAndroidDeviceId() {
        String deviceId = PersistentStore.getString(deviceIdKey, "");
        if (deviceId.equals("")) {
            LogManager.d(LOG_TAG, "No device ID set");
            deviceId = Settings.Secure.getString(
                    getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID
            );
            PersistentStore.putString(deviceIdKey, deviceId);
        }

        LogManager.i(LOG_TAG, "Device ID: " + deviceId);
        return deviceId;
    }

    /**
     * Generate a App Installation ID
     * And save it on the App Preference
     */
    private static String generateInstallationId() {
        LogManager.d(LOG_TAG, "Generate App Installation ID");
        // A random UUID, stored at once, so every later getAppInstallationId call returns the same
        // id until the store is cleared.
        String installationId = UUID.randomUUID().toString();
        PersistentStore.putString(appInstallationIdKey, installationId);
        LogManager.i(LOG_TAG, "App Installation ID: " + installationId);
        return installationId;
    }

    public static String getAppInstallationId() {
        String installationId = PersistentStore.getString(appInstallationIdKey, "");
        // An empty stored value counts as absent and triggers generation; the first caller
        // therefore fixes the id.
        return "".equals(installationId) ? generateInstallationId() : installationId;
    }

    /**
     * Falls back to TA_NOT_DEPLOYED's code when nothing is stored; the stored code is then used as
     * an index into TrustedAppState.values().
     */
    public static TrustedAppState getSdkState() {
        int code = PersistentStore.getInt(sdkStateKey, TrustedAppState.TA_NOT_DEPLOYED.getCode());
        LogManager.d(LOG_TAG, "Get state from shared settings: " + TrustedAppState.values()[code] + "(" + code + ")");
        return TrustedAppState.values()[code];
    }

    /**
     * These TEE getters need teeManager to exist, meaning a start has reached startInstallation.
     */
    private String getTeeVendor() {
        return teeManager.getTeeVendor();
    }

    private String getTaInstallStatus() {
        // Gives the string value of INSTALLED or NOT_INSTALLED, depending on whether the TA is
        // present.
        InstalledFlag flag = (teeManager.isInstalled()) ? InstalledFlag.INSTALLED : InstalledFlag.NOT_INSTALLED;
        return flag.getValue();
    }

    private String getTeeVersion() throws Exception {
        return teeManager.getTeeVersion();
    }

    private String getTeeIdentifier() {
        return teeManager.getTeeIdentifier();
    }

    /**
     * A label resource of 0 means the label is a plain string in nonLocalizedLabel, or, when the
     * app has no label, its package name.
     */
    private String getAppLabel() {
        ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
        final int stringId = applicationInfo.labelRes;
        return stringId == 0 ? getPackageManager().getApplicationLabel(applicationInfo).toString() : getApplicationContext().getString(stringId);
    }

    private String getAppVersionName() {
        // Stays empty when the package manager cannot find this app's own package.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogManager.e(LOG_TAG, "Cannot get application version name", e);
        }
        return versionName;
    }

    /**
     * Reacts to the end of a TA operation request: true means new operations arrived and the
     * vehicle list is rebuilt, false only tells the installation manager to report key storage.
     */
    private Observer<Boolean> taUpdatedObserver() {
        return new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Boolean requestTaUpdate) {
                if (requestTaUpdate) {
                    LogManager.i(LOG_TAG, "All ta operations received => update the vehicle list ");
                    vehicleManager.refreshVehicles();
                } else {
                    LogManager.i(LOG_TAG, "No new ta operations received => don't update the vehicle list ");
                    installationManager.notifyKeyStorageUpdate();
                }
            }

            @Override
            public void onError(Throwable t) {
                LogManager.e(LOG_TAG, "TaUpdated observable error: " + t.getMessage(), (Exception) t);
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "TaUpdated observable shouldn't complete");
            }
        };
    }

    /**
     * Any emission resets the SDK, whatever its value; a reset failure is sent to onError and
     * logged, so the subscription stays active.
     */
    private Observer<Boolean> taUninstalledObserver() {
        return new Observer<Boolean>() {
            public void onComplete() {
                LogManager.w(LOG_TAG, "TaUninstalled observable shouldn't complete");
            }

            public void onSubscribe(Disposable d) {
            }

            public void onNext(Boolean taUninstalled) {
                try {
                    resetSdk();
                } catch (Exception e) {
                    onError(e);
                }
            }

            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "TaUninstalled observable error: " + e.getMessage(), (Exception) e);
            }
        };
    }

    /**
     * Persists each emitted installation info, so the next getStoredTaInfo sees the latest one.
     */
    private Observer<InstallationManager.TaInstallationInfo> taInfoObserver() {
        return new Observer<InstallationManager.TaInstallationInfo>() {
            public void onComplete() {
                LogManager.w(LOG_TAG, "TaInstallationInfo Observable shouldn't complete");
            }

            public void onSubscribe(Disposable d) {
            }

            public void onNext(InstallationManager.TaInstallationInfo taInstallationInfo) {
                storeTaInfo(taInstallationInfo);
            }

            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "TaInstallationInfo observable error: " + e.getMessage(), (Exception) e);
            }
        };
    }

    /**
     * Shared by the installation, vehicle, PIN and diagnostics managers; each error goes straight
     * to the listener executor.
     */
    private Observer<InBlueLibError> inblueErrorObserver() {
        return new Observer<InBlueLibError>() {
            public void onComplete() {
                LogManager.w(LOG_TAG, "InBlueLibError observable shouldn't complete");
            }

            public void onSubscribe(Disposable d) {
            }

            public void onNext(InBlueLibError error) {
                listener.notifyError(error);
            }

            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "InBlueLibError observable error: " + e.getMessage(), (Exception) e);
            }
        };
    }

    /**
     * Sends every manager's state emission through updateState, so it is persisted and broadcast
     * the same way.
     */
    private Observer<TrustedAppState> stateObserver() {
        return new Observer<TrustedAppState>() {
            public void onComplete() {
                LogManager.w(LOG_TAG, "InBlueLibState observable shouldn't complete");
            }

            public void onSubscribe(Disposable d) {
            }

            public void onNext(TrustedAppState state) {
                updateState(state);
            }

            public void onError(Throwable t) {
                LogManager.e(LOG_TAG, "InBlueLibState observable error: " + t.getMessage(), (Exception) t);
            }
        };
    }

    /**
     * Passes a vehicle's PIN code request on to the listeners.
     */
    private Observer<VehicleView> pinCodeObserver() {
        return new Observer<VehicleView>() {

            public void onComplete() {
                LogManager.w(LOG_TAG, "PinCodeRequested observable shouldn't complete");
            }

            public void onSubscribe(Disposable d) {
            }

            public void onNext(VehicleView vehicleView) {
                listener.notifyPinCodeRequested(vehicleView);
            }

            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "PinCodeRequested observable error: " + e.getMessage(), (Exception) e);
            }
        };
    }

    /**
     * Subscribed to both the installation manager's and the vehicle manager's key status; each
     * emission notifies listeners and marks keys loaded on the current vehicle manager.
     */
    private Observer<InBlueLib.KeyStatus> keyStatusObserver() {
        return new Observer<InBlueLib.KeyStatus>() {
            public void onComplete() {
                LogManager.e(LOG_TAG, "KeyLoadingStatus observable shouldn't complete");
            }

            public void onSubscribe(Disposable d) {
            }

            public void onNext(InBlueLib.KeyStatus keyStatus) {
                notifyKeyStatus(keyStatus);
                vehicleManager.setKeysLoaded(true);
            }

            public void onError(Throwable t) {
                LogManager.e(LOG_TAG, "KeyLoadingStatus observable error: " + t.getMessage(), (Exception) t);
            }
        };
    }

    /**
     * Passes pairing events from the vehicle manager on to the listeners.
     */
    private Observer<com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingEvent> pairingObserver() {
        return new Observer<com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingEvent>() {
            public void onSubscribe(Disposable d) {
            }

            public void onNext(com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingEvent event) {
                listener.notifyPairing(event);
            }

            public void onError(Throwable t) {
                LogManager.e(LOG_TAG, "Pairing observable error: " + t.getMessage(), (Exception) t);
            }

            public void onComplete() {
                LogManager.w(LOG_TAG, "Pairing observable shouldn't complete");
            }
        };
    }

    /**
     * Blocks the calling thread until the first TA version arrives; an error yields "Not
     * installed" instead of an exception.
     */
    private String getTaVersion() {
        return teeManager.observeTaVersion()
                .onErrorReturn(new Function<Throwable, String>() {
                    @Override
                    public String apply(Throwable throwable) {
                        return "Not installed";
                    }

                }).blockingFirst();
    }

    /**
     * Blocks until the first value; an error yields 0.
     */
    private Integer getMaxNumberOfKeys() {
        return teeManager.getMaxNumberOfKeys()
                .onErrorReturn(new Function<Throwable, Integer>() {
                    @Override
                    public Integer apply(Throwable throwable) {
                        return 0;
                    }

                }).blockingFirst();
    }

    /**
     * Sends diagnostic data only when it has a payload, its cidpu matches a known vehicle, and
     * that vehicle's key allows remote diagnostics; anything else is dropped silently.
     */
    private Disposable subscribeDiagnosticData() {
        return vehicleManager.getDiagnosticData()
                .subscribe(new Consumer<ConnectionData<DiagnosticData>>() {
                    @Override
                    public void accept(ConnectionData<DiagnosticData> diagnosticData) {
                        LogManager.i(LOG_TAG, "onDiagnosticData");
                        if (diagnosticData.getData() == null) {
                            return;
                        }
                        // The payload carries the cidpu as a hex string, which is parsed to look
                        // up the vehicle by key.
                        Cidpu cidpu = Cidpu.fromHex(diagnosticData.getData().getCidpu());
                        InternalVehicle vehicle = vehicleManager.getVehicleByKey(cidpu);
                        if (vehicle == null) return;
                        if (!vehicle.getVirtualKey().isAuthorizedForRemoteDiagnostic()) return;

                        LogManager.i(LOG_TAG, "sendDiagnosticLog");
                        // The catch keeps failures from the About refresh or the send out of the
                        // subscription, which has no error handler.
                        try {

                            updateAboutInfo();
                            // Falls back to protocol version 0 with no transceiver; for example,
                            // version 3 is sent as "3" and the fallback as "0".
                            byte protocolVersion = vehicle.getTrx() != null ? vehicle.getTrx().getScanInfo().getVersion() : (byte) 0;
                            remoteDiagnosticManager.sendDiagnosticData(cidpu, Byte.toString(protocolVersion), diagnosticData.getData(), about);
                        } catch (Exception e) {
                            LogManager.e(LOG_TAG, "subscribeToVehicleDiagnosticDataObservable " + e.getMessage(), e);
                        }
                    }
                });
    }

    /**
     * A local binder: clients in the same process call these methods directly. Most vehicle calls
     * do nothing while the vehicle manager is null.
     */
    public class ServiceBinder extends Binder {

        public InBlueService getService() throws Exception {
            return InBlueService.this;
        }

        /**
         * Once initialized, this stops the default scan and finalizes the com lib even when other
         * listeners remain registered.
         */
        public void removeListener(ServiceListener listener) throws Exception {
            listeners.remove(listener);
            if (sdkInitialized) {
                if (vehicleManager != null) {
                    vehicleManager.stopDefaultScan();
                    vehicleManager.finalizeComLib(getApplicationContext());
                }
            }
        }

        /**
         * Every add calls startSdk: the first add starts the SDK, and later ones get the current
         * state replayed.
         */
        public void addListener(ServiceListener listener) throws Exception {
            listeners.add(listener);
            startSdk();
        }

        /**
         * Needs installationManager, so it works only after installation setup; it marks key
         * storage for update, then requests TA operations.
         */
        public void refreshInstallation() throws Exception {
            installationManager.requestKeyStorageUpdate();
            retryTaFifoOperation();
        }

        public void resetService() throws Exception {
            // Saved before resetSdk blanks them in memory and wipes them from the store.
            String spCode = serviceProviderCode;
            String platform = platformId;
            // Once initialized, the vehicle manager's com lib is finalized, as on a listener's
            // removal, so that none of its events reach the app; its scan goes on until the new
            // vehicle manager takes it over.
            if (sdkInitialized && vehicleManager != null) vehicleManager.finalizeComLib(getApplicationContext());
            resetSdk();
            // The SDK starts again at once, as on the next start by the same app: a TEE manager
            // for the new installation id.
            serviceProviderCode = spCode;
            platformId = platform;
            storeSpCode(spCode);
            storePlatformId(platform);
            teeManager = null;
            // resetSdk cleared both flags, so this takes the from-scratch path with a new
            // executor, diagnostics manager and network monitor.
            startSdk();
        }

        public String getPushId() throws Exception {
            return PushManager.getInstance().getPushId();
        }

        public String getInstallationId() throws Exception {
            return getAppInstallationId();
        }

        public String getTaVersion() throws Exception {
            return InBlueService.this.getTaVersion();
        }

        public String getDeviceId() throws Exception {
            return InBlueService.this.getAndroidDeviceId();
        }

        public boolean isTeeDeployed() throws Exception {
            return teeManager.isInstalled();
        }

        public String getSdkVersion() throws Exception {
            return VERSION;
        }

        public boolean isVehicleScanning() throws Exception {
            return (vehicleManager != null) && vehicleManager.isScanning();
        }

        public List<VehicleView> getVehicles() throws Exception {
            return vehicleManager.buildVehicleViews();
        }

        public void powerWindowDown(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) vehicleManager.powerWindowDown(vehicle);
        }

        public void powerWindowUp(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) vehicleManager.powerWindowUp(vehicle);
        }

        public void unlock(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) vehicleManager.unlock(vehicle);
        }

        public void sendRfTest(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) vehicleManager.sendRfTest(vehicle);
        }

        public void lockAndPowerWindowUp(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) vehicleManager.lockAndPowerWindowUp(vehicle);
        }

        public void refreshTrxInfo(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) vehicleManager.refreshTrxInfo(vehicle);
        }

        public void sendPanic(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) vehicleManager.sendPanic(vehicle);
        }

        public void unpair(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) vehicleManager.unpair(vehicle);
        }

        public void lockUnlockTrunk(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) vehicleManager.lockUnlockTrunk(vehicle);
        }

        public void openCloseTrunk(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) vehicleManager.openCloseTrunk(vehicle);
        }

        public void lock(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) vehicleManager.lock(vehicle);
        }

        public void updateVehicleData(String data) throws Exception {
            if (vehicleManager != null) vehicleManager.updateData(data);
        }

        /**
         * Maps the app's view to the internal vehicle by cidpu before handing it to the vehicle
         * manager.
         */
        public void launchTimeSynchronization(VehicleView vehicle, boolean isSyncMandatory) {
            String cidpu = vehicle.getCidpu();
            final InternalVehicle internalVehicle = vehicleManager.getVehicleByCidpu(cidpu);
            vehicleManager.launchTimeSynchronization(internalVehicle, isSyncMandatory);
        }

        public void startTimeSync(VehicleView vehicle, boolean isSyncMandatory) {
            String cidpu = vehicle.getCidpu();
            final InternalVehicle internalVehicle = vehicleManager.getVehicleByCidpu(cidpu);
            vehicleManager.startTimeSync(internalVehicle, isSyncMandatory);
        }

        /**
         * Passes the timeout in seconds straight to the vehicle manager.
         */
        public void setSyncTimeoutSeconds(int timeoutSeconds) {
            vehicleManager.setSyncTimeoutSeconds(timeoutSeconds);
        }

        /**
         * Ignored before initialization; a RuntimeException from the scan becomes a
         * SCANNING_FAILED error for listeners instead of reaching the caller.
         */
        public void startScan(boolean keepScanning) throws Exception {
            if (sdkInitialized && (vehicleManager != null)) {
                try {
                    vehicleManager.startScan(keepScanning);
                } catch (RuntimeException e) {
                    notifyError(InBlueLibError.SCANNING_FAILED);
                }
            }
        }

        public void stopScan(boolean forced) throws Exception {
            if (sdkInitialized && (vehicleManager != null)) {
                vehicleManager.stopScan(forced);
            }
        }

        public Integer getMaxNumberOfKeys() throws Exception {
            return InBlueService.this.getMaxNumberOfKeys();
        }

        /**
         * Remembers whether a scan was running and stops the default scan only when the device
         * cannot scan in the background.
         */
        public void onBackgrounded() throws Exception {
            if (InBlueService.this.sdkInitialized && (InBlueService.this.vehicleManager != null)) {
                wasScanningInBackground = InBlueService.this.vehicleManager.isScanning();
                if (!Utils.isAbleToScanInBackground() && wasScanningInBackground) {
                    InBlueService.this.vehicleManager.stopDefaultScan();
                }
            }
        }

        public void resumeScanning() throws Exception {
            // Restarts the default scan only under the same conditions in which onBackgrounded
            // stopped it.
            if (InBlueService.this.sdkInitialized && (InBlueService.this.vehicleManager != null) && (!Utils.isAbleToScanInBackground()) && wasScanningInBackground) {
                InBlueService.this.vehicleManager.startDefaultScan();
            }
        }

        public void unblockPinCode(String puk) throws Exception {
            if (pinCodeManager != null) pinCodeManager.unlockPin(puk);
        }

        public void setPinCode(String pin, String newPin) throws Exception {
            if (pinCodeManager != null) pinCodeManager.changePinCode(pin, newPin);
        }

        public void setVehiclePinCode(VehicleView vehicle, String pin) throws Exception {
            if (pinCodeManager != null) pinCodeManager.submitPinCode(vehicle, pin);
        }

        /**
         * Only the token field of the parsed JSON is used, and it goes to the installation
         * manager; null JSON or a null token is ignored.
         */
        public void setPlatformToken(String keyJson) throws Exception {
            if (keyJson != null) {
                Gson gson = new Gson();
                IdentificationDataPlatform security = gson.fromJson(keyJson, IdentificationDataPlatform.class);
                if (security.getToken() != null) {
                    installationManager.handleTaDeploymentToken(security.getToken());
                }
            }
        }

        public int getPinCodeAttempts() throws Exception {
            return (pinCodeManager.getPinCounter());
        }

        public int getPukCodeAttempts() throws Exception {
            return (pinCodeManager.getPukCounter());
        }

        public void stopVehicleManager() throws Exception {
            if (vehicleManager != null) vehicleManager.markClosed();
        }

        public void attachVehicleModel(Vehicle vehicle, Vehicle.InBlueLibVehicleModel model) throws Exception {
        }

        public void disableScanning() throws Exception {
            // Starts a scan with keepScanning false, through the same initialization checks as
            // startScan.
            this.startScan(false);
        }

        public void disableBackgroundScan() throws Exception {
            // Stops the scan without forcing it.
            this.stopScan(false);
        }

        public void refreshSpPairedList(VehicleView vehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.refreshSpPairedList(vehicle);
            }
        }

        public void resetPairing() throws Exception {
            if (vehicleManager != null) {
                vehicleManager.resetPairing();
            }
        }

        /**
         * Collects app, OS, device, push and TEE details into one JSON string; the TA version read
         * blocks, and an exception from getTeeVersion reaches the caller.
         */
        public String getSmartphoneInfoJson() throws Exception {
            Gson gson = new Gson();
            IdentificationDataSmartphone smartphone =
                    new IdentificationDataSmartphone(getAppLabel(), getAppVersionName(), VERSION,
                            getTaVersion(), Build.VERSION.RELEASE, getDeviceId(),
                            PushManager.getInstance().getPushId(), getInstallationId(),
                            Build.MODEL, getTeeVersion(), getTeeVendor(), getTaInstallStatus(),
                            getTeeIdentifier());
            return gson.toJson(smartphone);
        }

        public About getAbout() throws Exception {
            // Refreshes the shared About before returning it, so each call gives current
            // connectivity and state.
            return updateAboutInfo();
        }

    }

}
