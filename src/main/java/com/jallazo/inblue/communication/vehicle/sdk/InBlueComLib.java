package com.jallazo.inblue.communication.vehicle.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.BleError;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.InBlueMessage;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.VehicleCommunicationManager;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingInfo;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.DeviceInRange;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.DeviceScanning;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * Main class of InBlue library
 * <p>
 * This class estabilishes connection between mobile application and API of library from one side, and with vehicles on the other.
 * What means that it is responsible for scanning for now devices ( beacons and TRXs ), maintaining a collection of known devices,
 * for providing data related to devices in range,
 * for connecting to the devices, for routing any commands app would like to issue to vehicle or receive back from vehicle,
 * and it is an API which can be invoked by application for most of actions related to
 * managing and data transferring to vehicle.
 */
public final class InBlueComLib {

    /**
     * The version string is returned unchanged by getVersion.
     */
    private static final String LOG_TAG = "IBL/Lib";
    private static final String VERSION = "1.3.112";
    /**
     * Listeners are kept in insertion order and called in that order. The list has no
     * synchronization.
     */
    private final ArrayList<InBlueComLibListener> listeners = new ArrayList<>();
    private ArrayList<DeviceInRange> devicesInRange;
    /**
     * Device scanning.
     */
    private DeviceScanning deviceScanning;
    /**
     * Communication manager
     */
    private VehicleCommunicationManager vehicleCommunicationManager;
    /**
     * ble error
     */
    private BleError bleError;

    /**
     * Constructor for InBlueComLib
     *  @param context         app context
     * @param credential the crypto engin
     */
    public InBlueComLib(final Context context, final Credential credential) {
        devicesInRange = new ArrayList<>();
        bleError = new BleError();
        // Scanning must be initialized first, because the communication manager is built with the
        // DeviceScanning instance this call creates.
        initScanning(context);
        initCommunicationManager(context, credential);
    }

    /**
     * Constructor for InBlueComLib
     *  @param context         app context
     * @param inBlueComLibListener  listener to InBlueComLib events
     * @param credential the crypto engin
     */
    public InBlueComLib(final Context context, final InBlueComLibListener inBlueComLibListener, final Credential credential) {
        this(context, credential);
        // Add listener
        listeners.add(inBlueComLibListener);
    }

    /**
     * Returns the first device in range whose cidpu matches, or null if there is none. The
     * comparison calls equals on each stored device's cidpu, so a stored device with a null cidpu
     * throws.
     */
    private InBlueTrx findDeviceByCidpu(String cidpu) {
        if (devicesInRange != null && devicesInRange.size() > 0) {
            for (int i = 0; i < devicesInRange.size(); i++) {
                if (devicesInRange.get(i).getInBlueDevice().getCidpu().equals(cidpu)) {
                    return devicesInRange.get(i).getInBlueDevice();
                }
            }
        }
        return null;
    }

    /**
     * Creates a new DeviceInRange and subscribes to it's events
     *
     * @param inBlueTrx New device that has been found
     * @return newly created device
     */
    private DeviceInRange createDeviceInRange(InBlueTrx inBlueTrx) {
        LogManager.i(LOG_TAG, "Creating new DeviceInRange from device: " + inBlueTrx);
        DeviceInRange deviceInRange = new DeviceInRange(inBlueTrx, deviceScanning);
        devicesInRange.add(deviceInRange);

        // Subscribe to status updates
        deviceInRange.onStatusUpdatePublishSubject().subscribe(new Observer<InBlueTrx>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(InBlueTrx inBlueTrx) {
                LogManager.d(LOG_TAG, "DeviceInRange onStatusUpdate: " + inBlueTrx.getStatus() + " / " + inBlueTrx.getCidpu());
                fireOnDeviceStatusEvent(inBlueTrx);
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "onInRangeStatusUpdate onError()" + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });

        // Subscribe to restart scanning requests
        deviceInRange.onRestartScanningPublishSubject().subscribe(new Observer<Boolean>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean __) {
                LogManager.d(LOG_TAG, "onRestartScanning onNext()");
                // A restart request is ignored unless scanning is currently enabled, so a device
                // in range cannot start a scan that was stopped.
                if (isScanning()) {
                    if (deviceScanning != null) {
                        deviceScanning.restartScanning();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "onRestartScanning onError()" + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
        return deviceInRange;
    }

    /**
     * Subscribe to connection events
     */
    private void subscribeConnectionEvents() {
        if (vehicleCommunicationManager != null) {
            vehicleCommunicationManager.connectionEventsPublishSubject()
                    .subscribe(connectionObserver);
        }
    }

    private void initScanning(final Context context) {
        // Initialize device scanning
        deviceScanning = new DeviceScanning();
        deviceScanning.initialize(context);

        // subscribe to updates
        subscribeScanEvents();
    }

    private void initCommunicationManager(final Context context, final Credential credential) {
        // The error subscription is made first, so errors the manager emits are seen before
        // connection, app-data and pairing events.
        vehicleCommunicationManager = new VehicleCommunicationManager(deviceScanning, context, credential);
        subscribeErrors();
        // subscribe to connection updates
        subscribeConnectionEvents();
        // subscribe to appData updates
        subscribeAppData();
        // subscribe to pairing updates
        subscribePairingInfo();
    }

    /**
     * Fire on error event
     *
     * @param error error
     */
    private void fireOnError(final Error error) {
        // Every error goes through here, both from scanning and from the communication manager,
        // after bleError has had a chance to replace it.
        LogManager.d(LOG_TAG, "fireOnError() error: " + error);
        // Go through listeners and notify them
        for (final InBlueComLibListener next : listeners) {
            next.onError(error);
        }
    }

    private void fireOnConnectionEvent(final InBlueConnection connection) {
        LogManager.v(LOG_TAG, "fireOnConnectionEvent() connection status: " + connection.getConnectionStatus()
                + " for device: " + connection.getDevice().getMacAddress());
        // Go through listeners and notify them
        for (final InBlueComLibListener next : listeners) {
            next.onConnectionEvent(connection);
        }
    }

    /**
     * Fire on receive data
     *
     * @param inBlueConnection inBlueConnection
     * @param applicationId    applicationId
     * @param data             data returned
     */
    private void fireOnDataReceived(final InBlueConnection inBlueConnection, final ApplicationId applicationId, byte[] data) {
        // Go through listeners and notify them
        for (final InBlueComLibListener next : listeners) {
            next.onDataReceived(inBlueConnection, applicationId, data);
        }
    }

    private void fireOnPairingEvent(final InBlueConnection inBlueConnection, final String cidpu, final PairingEvent event) {
        LogManager.v(LOG_TAG, "fireOnPairingEvent() device: " + inBlueConnection.getDevice() + " cidpu: " + cidpu + " event: " + event);
        // Go through listeners and notify them
        for (final InBlueComLibListener next : listeners) {
            next.onPairingEvent(inBlueConnection, cidpu, event);
        }
    }

    private void subscribeErrors() {
        if (vehicleCommunicationManager != null) {
            vehicleCommunicationManager.getErrorPublishSubject()
                    .subscribe(errorObserver);
        }
    }

    private void fireOnDeviceStatusEvent(final InBlueTrx inBlueDeviceTRX) {
        LogManager.v(LOG_TAG, "fireOnDeviceStatusEvent() device: " + inBlueDeviceTRX);
        // Go through listeners and notify them
        for (final InBlueComLibListener next : listeners) {
            next.onDeviceStatusEvent(inBlueDeviceTRX);
        }
    }

    private void subscribeScanEvents() {
        // listen on scanning events
        if (deviceScanning != null) {
            deviceScanning.getTrxPublishSubject()
                    .subscribe(trxObserver);

            deviceScanning.onScanErrorPublishSubject()
                    .subscribe(errorObserver);
        }
    }

    /**
     * The loop runs over a copy, so a listener can call addListener from onScanEvent without a
     * ConcurrentModificationException. The other fire methods iterate the live list and have no
     * such protection.
     */
    private void fireOnScanEvent(final InBlueTrx inBlueDeviceTRX) {
        LogManager.v(LOG_TAG, "fireOnScanEvent() device: " + inBlueDeviceTRX);
        // copy the listener list
        final ArrayList<InBlueComLibListener> listenersCopy = new ArrayList<>(listeners);
        // Go through listeners and notify them
        for (final InBlueComLibListener next : listenersCopy) {
            next.onScanEvent(inBlueDeviceTRX);
        }
    }

    /**
     * Handles each TRX seen by the scanner. A device already in range has its stored TRX replaced
     * and refreshed. An unknown TRX with a non-empty cidpu gets a new DeviceInRange. An unknown
     * TRX with no cidpu is only reported. A scan event fires in all three cases.
     */
    private Observer<InBlueTrx> trxObserver = new Observer<InBlueTrx>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(InBlueTrx inBlueTrx) {
            DeviceInRange device = findDeviceInRange(inBlueTrx);
            if (device == null && !TextUtils.isEmpty(inBlueTrx.getCidpu())) {
                device = createDeviceInRange(inBlueTrx);
                device.update();
                // Listeners receive the instance held by the DeviceInRange after update(), not the
                // raw scan result.
                inBlueTrx = device.getInBlueDevice();
            } else if (device != null) {
                device.setInBlueDevice(inBlueTrx);
                device.update();
                fireOnScanEvent(device.getInBlueDevice());
                return;
            }
            fireOnScanEvent(inBlueTrx);
        }

        @Override
        public void onError(Throwable e) {
            // Resubscribing to the scan subjects also subscribes errorObserver to the scan-error
            // subject again.
            LogManager.e(LOG_TAG, "Error in InBlueDevice Observer, resubscribing");
            subscribeScanEvents();
        }

        @Override
        public void onComplete() {
            LogManager.e(LOG_TAG, "InBlueDevice Observer completed, resubscribing");
            subscribeScanEvents();
        }
    };

    /**
     * Matching uses InBlueTrx.equals, and entries whose device is null are skipped. Returns null
     * if nothing matches.
     */
    private DeviceInRange findDeviceInRange(InBlueTrx device) {
        for (int i = 0; i < devicesInRange.size(); i++) {
            if (devicesInRange.get(i).getInBlueDevice() != null && devicesInRange.get(i).getInBlueDevice().equals(device)) {
                return devicesInRange.get(i);
            }
        }
        return null;
    }

    /**
     * One observer is shared by the scanner and the communication manager. It passes each error
     * through bleError.update, which may return a different Error, before notifying listeners.
     */
    private Observer<Error> errorObserver = new Observer<Error>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(Error error) {
            // Update BLE error
            error = bleError.update(error);
            // Fire event
            fireOnError(error);
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(LOG_TAG, "Error in Error Observer, resubscribing");
            // Only the communication manager's error subject is resubscribed here, even when the
            // failure came from the scan-error subject.
            subscribeErrors();
        }

        @Override
        public void onComplete() {
            LogManager.e(LOG_TAG, "Error Observer completed, resubscribing");
            subscribeErrors();
        }
    };
    private Observer<InBlueConnection> connectionObserver = new Observer<InBlueConnection>() {

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(InBlueConnection inBlueConnection) {
            // Update error connection status
            bleError.updateConnectionStatus(inBlueConnection.getConnectionStatus());
            // Fire event
            fireOnConnectionEvent(inBlueConnection);
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(LOG_TAG, "Error in Connection events Observer, resubscribing");
            subscribeConnectionEvents();
        }

        @Override
        public void onComplete() {
            LogManager.e(LOG_TAG, "Connection events Observer completed, resubscribing");
            subscribeConnectionEvents();
        }
    };
    /**
     * Observer of the communication manager app data
     */
    private final Observer<InBlueMessage> appDataObserver = new Observer<InBlueMessage>() {

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(InBlueMessage inBlueMessage) {
            fireOnDataReceived(inBlueMessage.getConnection(), inBlueMessage.getApplicationId(), inBlueMessage.getData());
        }

        @Override
        public void onError(Throwable e) {
            // The cast throws ClassCastException if the Throwable is not an Exception, for example
            // an Error, and then no resubscription happens.
            LogManager.e(LOG_TAG, "DevicesPublishSubject raises an error => resubscribing", (Exception) e);
            subscribeAppData();
        }

        @Override
        public void onComplete() {
            LogManager.e(LOG_TAG, "DevicesPublishSubject is complete, need to resubscribe");
            subscribeAppData();
        }
    };

    private void subscribeAppData() {
        if (vehicleCommunicationManager != null) {
            vehicleCommunicationManager.appDataPublishSubject()
                    .subscribe(appDataObserver);
        }
    }

    private void subscribePairingInfo() {
        if (vehicleCommunicationManager != null) {
            vehicleCommunicationManager.pairingInfoPublishSubject()
                    .subscribe(pairingObserver);
        }
    }

    private Observer<PairingInfo> pairingObserver = new Observer<PairingInfo>() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(PairingInfo pairingInfo) {
            fireOnPairingEvent(pairingInfo.getConnection(), pairingInfo.getCidpu(), pairingInfo.getEvent());
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(LOG_TAG, "Error in pairing info Observer, resubscribing");
            subscribePairingInfo();
        }

        @Override
        public void onComplete() {
            LogManager.e(LOG_TAG, "Pairing info Observer completed, resubscribing");
            subscribePairingInfo();
        }
    };

    /**
     * Add a new listener for associate response
     *
     * @param listener listener
     */
    public void addListener(final InBlueComLibListener listener) {
        // only add new listener
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Connect to BLE vehicle
     *
     * @param applicationId     applicationId
     * @param inBlueTrx         vehicle
     * @param communicationType communication type
     * @return inBlueConnection the connection, or null if it could not be created
     */
    public InBlueConnection connect(final ApplicationId applicationId, final InBlueTrx inBlueTrx, final CommunicationType communicationType) {
        // Without caller data, a single zero byte is sent as the association data.
        return connect(applicationId, inBlueTrx, communicationType, new byte[]{0});
    }

    /**
     * Connect to BLE vehicle
     *
     * @param applicationId     applicationId
     * @param inBlueTrx         vehicle
     * @param communicationType communication type
     * @param data              data to associate
     * @return inBlueConnection the connection, or null if it could not be created
     */
    public InBlueConnection connect(final ApplicationId applicationId, final InBlueTrx inBlueTrx, final CommunicationType communicationType, final byte[] data) {
        // Returns null without contacting the vehicle when scanning is blocked, and fires
        // CONNECTION_MAX_REACHED first. deviceScanning is dereferenced here without a null check.
        LogManager.i(LOG_TAG, "Connect to the device: " + inBlueTrx + " with com type: " + communicationType + " and data: " + Utils.byteArrayToHexString(data) + " and appId: " + applicationId);
        // Cannot connect if scanning is blocked due to limited space be taken in connected devices
        if (deviceScanning.isScanningBlocked()) {
            fireOnError(Error.CONNECTION_MAX_REACHED);
            return null;
        }
        // Connect
        InBlueConnection connection = null;
        if (vehicleCommunicationManager != null) {
            connection = vehicleCommunicationManager.connect(applicationId, inBlueTrx, communicationType, data);
            DeviceInRange deviceInRange = findDeviceInRange(inBlueTrx);
            if (deviceInRange != null) {
                // The DeviceInRange is given the connection only when the TRX is currently in
                // range. The connection is returned either way.
                deviceInRange.setConnection(connection);
            }
        }
        return connection;
    }

    /**
     * Disconnect from device
     *
     * @param inBlueConnection inBlueConnection
     */
    public void disconnect(final InBlueConnection inBlueConnection) {
        // The first overload passes no delay. The other forwards the delay unchanged.
        LogManager.i(LOG_TAG, "Disconnect from device: " + inBlueConnection.getDevice());
        // Disconnect
        if (vehicleCommunicationManager != null) {
            vehicleCommunicationManager.disconnect(inBlueConnection.getDevice(), inBlueConnection.getCommunicationType());
        }
    }

    /**
     * @param inBlueConnection inBlueConnection
     * @param delay            delay
     */
    public void disconnect(final InBlueConnection inBlueConnection, int delay) {
        LogManager.i(LOG_TAG, "Disconnect from device: " + inBlueConnection.getDevice());
        // Disconnect
        if (vehicleCommunicationManager != null) {
            vehicleCommunicationManager.disconnect(inBlueConnection.getDevice(), inBlueConnection.getCommunicationType(), delay);
        }
    }

    /**
     * Destroy the library
     *
     * @param context context
     */
    public void finalize(final Context context) {

        //Finalize device scanning.
        if (deviceScanning != null) {
            // Only scanning is shut down and listeners are removed. Observer subscriptions and
            // devicesInRange are left untouched. This public method takes a Context, so it does
            // not override Object.finalize.
            deviceScanning.finalize(context);
        }

        //Clear listeners
        listeners.clear();
    }

    /**
     * Return cached devices within range
     *
     * @param cidpu cidpu
     * @return device
     */
    public InBlueTrx getDevice(final String cidpu) {
        LogManager.i(LOG_TAG, "getDevice with cidpu: " + cidpu);
        // Looks only at devices currently in range. Returns null for an unknown cidpu.
        return findDeviceByCidpu(cidpu);
    }

    /**
     * Return the device scanning
     *
     * @return device scanning
     */
    public DeviceScanning getDeviceScanning() {
        return deviceScanning;
    }

    /**
     * Determines if scanning is enabled
     *
     * @return {@code true} if scanning is enabled; otherwise, the value is {@code false}
     */
    public boolean isScanning() {
        return deviceScanning != null && deviceScanning.isScanningEnabled();
    }

    /**
     * Pair device
     *  @param inBlueTrx inBlueTrx
     * @param communicationType communication type
     */
    public void pair(final InBlueTrx inBlueTrx, final CommunicationType communicationType) {
        LogManager.i(LOG_TAG, "pair to device: " + inBlueTrx + " with com type: " + communicationType);
        // A null PIN selects pairing without a pin code.
        pair(inBlueTrx, communicationType, null);
    }

    /**
     * Pair with the pin-code
     *
     * @param inBlueTrx inBlueTrx
     * @param communicationType communication type
     * @param pinCode pinCode
     */
    public void pair(final InBlueTrx inBlueTrx, final CommunicationType communicationType, final String pinCode) {
        // The pin code itself is not logged
        LogManager.i(LOG_TAG, "pair to device: " + inBlueTrx + " with com type: " + communicationType + " and pinCode: " + (pinCode != null ? "****" : null));
        if (vehicleCommunicationManager != null) {
            vehicleCommunicationManager.pair(inBlueTrx, communicationType, pinCode);
        }
    }

    /**
     * Send data to connected device
     *
     * @param applicationId    applicationId
     * @param inBlueConnection connection
     * @param data data byte-array data to be sent
     */
    public void send(final ApplicationId applicationId, final InBlueConnection inBlueConnection, final byte[] data) {
        // The full payload is logged in hex before it is sent, even when no communication manager
        // is present.
        LogManager.i(LOG_TAG, "Send data: " + Utils.getHexString(data));
        if (vehicleCommunicationManager != null) {
            vehicleCommunicationManager.send(applicationId, inBlueConnection.getDevice(), inBlueConnection.getCommunicationType(), data);
        }
    }

    /**
     * Only logs the data; nothing is sent
     *
     * @param inBlueConnection connection
     * @param data data to be logged
     */
    public void send(final InBlueConnection inBlueConnection, final byte[] data) {
        LogManager.i(LOG_TAG, "Send data: " + Utils.getHexString(data));
    }


    /**
     * @param filter the filter of scan beacon, it is array of type names of beacon
     */
    public void setScanBeaconFilter( ArrayList<String> filter) {
        LogManager.i(LOG_TAG, "Set a filter for scanning.");
        if (deviceScanning != null) {
            deviceScanning.setScanBeaconFilter(filter);
        }
    }

    /**
     * @param filterType the filter type of scan device
     * @param filter the filter of scan device, it is the array of device type
     */
    public void setScanFilter( String filterType, ArrayList<String> filter) {
        if (deviceScanning != null) {
            deviceScanning.setScanFilter(filterType, filter);
        }
    }

    /**
     * Start scanning for InBue devices.
     *@param isStartFromBackground whether scanning is started from background
     */
    public void startScan(final boolean isStartFromBackground) {

        if (deviceScanning != null) {
            deviceScanning.startScanning(isStartFromBackground);
        }
    }

    /**
     * Stop scanning for inBlue devices.
     *@param isStartFromBackground whether scanning is stopped from background
     */
    public void stopScan(final boolean isStartFromBackground) {

        if (deviceScanning != null) {
            deviceScanning.stopScanning(isStartFromBackground);
        }
    }

    /**
     * Unpair the device
     *  @param inBlueTrx the trx to unpair
     * @param communicationType communication type
     */
    public void unpair(final InBlueTrx inBlueTrx, final CommunicationType communicationType) {
        LogManager.i(LOG_TAG, "unpair from device: " + inBlueTrx + " with com type: " + communicationType);
        if (vehicleCommunicationManager != null) {
            vehicleCommunicationManager.unpair(inBlueTrx, communicationType);
        }
    }

    /**
     * Return library version
     *
     * @return library version
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Parcels store the ordinal, so reordering or inserting constants changes how existing parcels
     * are read. An unknown ordinal becomes null.
     */
    public enum ConnectionStatus implements Parcelable {
        CONNECTING,
        CONNECTED,
        AUTHENTICATING,
        AUTHENTICATED,
        DISCONNECTED;

        public static final Parcelable.Creator<ConnectionStatus> CREATOR
                = new Parcelable.Creator<ConnectionStatus>() {
            public ConnectionStatus createFromParcel(final Parcel in) {
                return ConnectionStatus.fromOrdinal(in.readInt());
            }

            public ConnectionStatus[] newArray(final int size) {
                return new ConnectionStatus[size];
            }
        };

        /**
         * Ordinals outside 0..values().length-1 return null instead of throwing.
         */
        static ConnectionStatus fromOrdinal(final int ordinal) {
            if ((ordinal >= 0) && (ordinal < values().length)) {
                return values()[ordinal];
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeInt(ordinal());
        }
    }

    public enum PairingEvent implements Parcelable {
        /**
         * Pairing succeeded
         */
        SUCCESS,
        /**
         * Pairing failed
         */
        FAILED,
        /**
         * Device unpaired
         */
        UNPAIRED;

        public static final Parcelable.Creator<PairingEvent> CREATOR
                = new Parcelable.Creator<PairingEvent>() {
            public PairingEvent createFromParcel(final Parcel in) {
                return PairingEvent.fromOrdinal(in.readInt());
            }

            public PairingEvent[] newArray(final int size) {
                return new PairingEvent[size];
            }
        };

        static PairingEvent fromOrdinal(final int ordinal) {
            if ((ordinal >= 0) && (ordinal < values().length)) {
                return values()[ordinal];
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeInt(ordinal());
        }
    }

    public enum CommunicationType implements Parcelable {
        BLE,
        HTTP;

        public static final Parcelable.Creator<CommunicationType> CREATOR
                = new Parcelable.Creator<CommunicationType>() {
            public CommunicationType createFromParcel(final Parcel in) {
                return CommunicationType.fromOrdinal(in.readInt());
            }

            public CommunicationType[] newArray(final int size) {
                return new CommunicationType[size];
            }
        };

        static CommunicationType fromOrdinal(final int ordinal) {
            if ((ordinal >= 0) && (ordinal < values().length)) {
                return values()[ordinal];
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeInt(ordinal());
        }
    }

    /**
     * Written to parcels by ordinal, so any new constant must go at the end to keep existing
     * parcels valid.
     */
    public enum Error implements Parcelable {
        /**
         * Invalid credentials: ex. empty
         */
        INVALID_CREDENTIALS,
        /**
         * BLE connection error
         */
        GATT_ERROR,
        /**
         * Technical error: ex. packet with wrong format is received
         */
        RECEIVED_PACKET_WITH_WRONG_FORMAT,
        /**
         * Connection was interrupted or failed
         */
        CONNECTION_INTERRUPTED,
        /**
         * timeout when has not received the authorized response or confirmation
         */
        TIMEOUT_OCCURRED,
        /**
         * There is already an ongoing connection
         */
        CONNECTION_BUSY,
        /**
         * Have reached the limited connections
         */
        CONNECTION_MAX_REACHED,
        /**
         * GATT connection lost
         */
        GATT_CNX_LOST,
        /**
         * BLE scanning fail
         */
        BLE_SCAN_FAIL_ERROR,
        /**
         * No error
         */
        NO_ERROR,
        /**
         * cannot get derivation parameters by using seed returned by device
         */
        FAIL_GET_DERIVATION_PARAM;

        public static final Parcelable.Creator<Error> CREATOR
                = new Parcelable.Creator<Error>() {
            public Error createFromParcel(final Parcel in) {
                return Error.fromOrdinal(in.readInt());
            }

            public Error[] newArray(final int size) {
                return new Error[size];
            }
        };

        static Error fromOrdinal(final int ordinal) {
            if ((ordinal >= 0) && (ordinal < values().length)) {
                return values()[ordinal];
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeInt(ordinal());
        }
    }

    /**
     * Lookup happens two ways. get uses the enum ordinal, while getFromValue matches the wire
     * byte. Here the two agree: RESERVED is 0 and LOCALIZATION is 3.
     */
    public enum ApplicationId {
        RESERVED((byte) 0),
        ACCESS((byte) 1),
        REMOTE_PARK((byte) 2),
        LOCALIZATION((byte) 3);

        private byte value;

        private ApplicationId(final byte value) {
            this.value = value;
        }

        public static ApplicationId get(final int ordinal) {
            if ((ordinal >= 0) && (ordinal < values().length)) {
                return values()[ordinal];
            }
            return null;
        }

        /**
         * Returns null for any byte that is not defined, for example 4.
         */
        public static ApplicationId getFromValue(final byte value) {
            for (ApplicationId app : values()) {
                if (app.value == value) {
                    return app;
                }
            }
            return null;
        }

        public byte toByte() {
            return this.value;
        }
    }
}
