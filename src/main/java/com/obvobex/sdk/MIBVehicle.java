package com.obvobex.sdk;

import android.util.Log;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.VirtualKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The object representing a vehicle paired with the smartphone.
 *
 */
@SuppressWarnings("unused")
public class MIBVehicle {

    /**
     * Car proximity state.
     */
    public enum ProximityState {
        /**
         * Car in proximity conditions
         */
        YES, /**
         * Car not in proximity conditions
         */
        NO, /**
         * Unknown car proximity state
         */
        UNKNOWN
    }

    /**
     * Vehicle properties reported as changed to the {@link MIBListener}.
     */
    public enum Property {
        /**
         * Property names for container
         */
        proximity,
        locked,
        keyFixed,
        startDate,
        endDate,
        batteryLevel,
        energyLevel,
        mileage,
        latitude,
        longitude,
        ignition
    }

    /**
     * Class used in {@link MIBVehicle#getMibFixedKeyState()}
     */
    public enum FixedKeyState {
        /**
         * physical key in vehicle (fixed key)
         */
        DETECTED,
        /**
         * the physical key is removed
         */
        NOT_DETECTED,
        /**
         * unknown status : remote key state is not connected or in range
         */
        UNKNOWN
    }

    /**
     * Class used in {@link MIBVehicle#getMibIgnitionState()}
     */
    public enum IgnitionState {
        /**
         * Ignition is switched on.
         */
        ON,
        /**
         * Ignition is switched off.
         */
        OFF,
        /**
         * Unknown status : ignition state is not connected or in range
         */
        UNKNOWN
    }

    /**
     * Class used in {@link MIBVehicle#getMibLockState()}
     */
    public enum LockState {
        /**
         * Locking sensor is switched to open.
         */
        LOCKED,
        /**
         * Locking sensor is switched to closed.
         */
        UNLOCKED,
        /**
         * Vehicle lock state is unknown (NOT_IN_RANGE, UNAVAILABLE, or CONNECTING)
         */
        UNKNOWN
    }

    /**
     * Class used in {@link MIBVehicle#getMibCalibrationState()}
     */
    public enum CalibrationState {
        /**
         * the transceiver never been calibrate
         */
        NOT_DONE,
        /**
         * the transceiver has been calibrate
         */
        DONE,
        /**
         * the remote key is calibrating
         */
        IN_PROGRESS,
        /**
         * the calibration state is unknown
         */
        UNKNOWN
    }

    /**
     * Class used in {@link MIBVehicle#getMibCommunicationState()}
     */
    public enum CommunicationState {
        /**
         * the smartphone is not connected and not in range
         */
        NOT_IN_RANGE,
        /**
         * the smartphone is not connected but is in range
         */
        IN_RANGE,
        /**
         * the smartphone is in connection
         */
        CONNECTING,
        /**
         * the smartphone is connected
         */
        CONNECTED,
        /**
         * the smartphone is disconnecting
         */
        DISCONNECTING,
        /**
         * the ble not available on this device
         */
        UNAVAILABLE,
        /**
         * the communication state is unknown
         */
        UNKNOWN
    }

    static MIBVehicleTable previousVehicles = new MIBVehicleTable();
    static MIBVehicleTable vehicleTable = new MIBVehicleTable();
    static int vehicleIdCounter = 1000;
    /**
     * Delay in ms before an out of range vehicle is confirmed (Configuration); 0: at once.
     */
    static int outOfRangeDelay;
    private static DelayedAction _keysObserver;
    private final MIBKey _key;
    private MIBSyncData _syncData;
    private Vehicle _libVehicle;
    private DelayedAction _notProximityDelayedAction;
    private ProximityState _proximityState = ProximityState.UNKNOWN;
    /**
     * To be fired only once
     */
    private boolean _keyStartNotified;
    /**
     * To be fired only once
     */
    private boolean _keyEndNotified;

    private MIBVehicle(Vehicle libVehicle) {
        MIBLog.logEnter("MIBVehicle");
        setLibVehicle(libVehicle);
        VirtualKey virtualKey = libVehicle.getVirtualKey();
        _key = new MIBKey(virtualKey);
        InsyncData insyncData = libVehicle.getInsyncData();
        if (insyncData != null) {
            _syncData = new MIBSyncData(insyncData);
        }
    }

    /**
     * Method called every 5s to notify vehicle key start date availability and key end date expiration
     */
    private static synchronized void notifyKeyTimeRanges() {
        MIBLog.logEnter("MIBVehicle");
        List<MIBVehicle> vehicleList = vehicleTable.getValues();
        Date nowDate = new Date();
        final MIBListener listener = MIBManager.getInstance().getListener();
        if (listener == null) {
            return;
        }
        for (int i = 0; i < vehicleList.size(); i++) {
            MIBVehicle vehicle = vehicleList.get(i);
            // The comparison is strict, so the event fires only after the start date has passed.
            // The flag makes it fire once per vehicle.
            if ((nowDate.compareTo(vehicle.getMibKey().getStartDate()) > 0) && !vehicle._keyStartNotified) {
                vehicle._keyStartNotified = true;
                MIBListener.logOnKeyTimeRangeAvailable(vehicle);
                try {
                    listener.onKeyTimeRangeAvailable(vehicle);
                } catch (Exception ex) {
                    MIBLog.error("MIBVehicle", "Client code exception", ex);
                }
            }
            if ((nowDate.compareTo(vehicle.getMibKey().getEndDate()) > 0) && !vehicle._keyEndNotified) {
                vehicle._keyEndNotified = true;
                MIBListener.logOnKeyTimeRangeExpired(vehicle);
                try {
                    listener.onKeyTimeRangeExpired(vehicle);
                } catch (Exception ex) {
                    MIBLog.error("MIBVehicle", "Client code exception", ex);
                }
                // Five seconds after an expiry, updateTA runs on its own delayed action.
                new DelayedAction(new Runnable() {
                    public void run() {
                        MIBTa.getInstance().updateTA();
                    }
                }, 5000);

            }
        }
    }

    private void checkTimeSynchro() {
        MIBLog.logEnter("MIBVehicle");
        Vehicle.TrxSynchronizationState trxState = getTrxSynchronizationState();
        MIBVehicleTimeSynchroManager timeSynchroManager = getTimeSynchroManager();
        // A changed transceiver state is forwarded to the manager, except while the mock is
        // active. Otherwise only the timeout is checked.
        if (timeSynchroManager.getTrxState() != trxState && !MIBVehicleTimeSynchroInblueMock.isEnabled()) {
            timeSynchroManager.onTrxStateUpdated(this);
        } else {
            timeSynchroManager.checkTimeout(this);
        }
    }

    private MIBVehicleTimeSynchroManager getTimeSynchroManager() {
        return MIBVehicleTimeSynchroManager.getOrCreate(_key.getTransceiverID());
    }

    static void reset() {
        Log.d("/MIB/MIBVehicle/", "initialize static variables");
        previousVehicles = new MIBVehicleTable();
        vehicleTable = new MIBVehicleTable();
        vehicleIdCounter = 1000;
        _keysObserver = null;
    }

    /**
     * Called at the SDK init: starts the keys observer.
     */
    static void init() {
        startKeysObserver();
    }

    /**
     * Called when the service is destroyed: stops the keys observer and forgets the vehicles.
     */
    static void releaseAll() {
        stopKeysObserver();
        reset();
    }

    /**
     * @return true if at least one vehicle is in proximity
     */
    static boolean isAnyVehicleConnected() {
        synchronized (MIBVehicle.class) {
            // The list is copied so the scan does not walk the live table.
            ArrayList<MIBVehicle> originalList = new ArrayList<>(vehicleTable.getValues());
            Iterator<MIBVehicle> iterator = originalList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getProximityState() == ProximityState.YES) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An observer of keys is launched every 5s and will notify vehicle.
     * The key validity can easily be monitored by the user with the two vehicle properties:
     * {@link MIBVehicle#isKeyNotYetAvailable()} and {@link MIBVehicle#isKeyExpired()}
     */
    static synchronized void startKeysObserver() {
        MIBLog.logEnter("MIBVehicle");
        // After a cancel by stopKeysObserver the field stays set, so a later start returns here
        // without launching a new observer.
        if (_keysObserver != null) {
            MIBLog.verbose("MIBVehicle", "_keysObserver null");
            return;
        }
        MIBLog.debug("MIBVehicle", "Launch keys observer");
        _keysObserver = new DelayedAction(new Runnable() {
            @Override
            public void run() {
                MIBVehicle.notifyKeyTimeRanges();
                // The observer reschedules itself every 5 s until the field is cleared.
                if (_keysObserver != null) {
                    _keysObserver.reschedule();
                }
            }
        }, 5000);
    }

    /**
     * Notifies the listener that the vehicle has been added.
     */
    private void notifyVehicleAdded() {
        MIBLog.logEnter("MIBVehicle");
        MIBManager manager = MIBManager.getInstance();
        MIBListener listener = manager.getListener();
        MIBLog.info("MIBVehicle", "Vehicle added: " + getTransceiverID() + ", start: " + getMibKey().getStartDate() + ", end: " + getMibKey().getEndDate());

        manager.cancelKeyRetryTimer();

        // then notify
        if (listener != null) {
            MIBVehicleTable table = vehicleTable.copy();
            MIBListener.logOnVehicleAdded(this, table);
            try {
                listener.onVehicleAdded(this, table);
            } catch (Exception ex) {
                MIBLog.error("MIBVehicle", "Client code exception", ex);
            }
        }
    }

    /**
     * Notifies the listener that the vehicle has been removed.
     * A time synchronization in progress for this vehicle is failed.
     */
    private void notifyVehicleRemoved() {
        MIBLog.logEnter("MIBVehicle");
        MIBListener listener = MIBManager.getInstance().getListener();
        MIBLog.info("MIBVehicle", "Vehicle removed: " + getTransceiverID() + ", start: " + getMibKey().getStartDate() + ", end: " + getMibKey().getEndDate());

        MIBVehicleTimeSynchroInblueMock mock = MIBVehicleTimeSynchroInblueMock.get(getTransceiverID());
        MIBVehicleTimeSynchroManager timeSynchroManager = getTimeSynchroManager();
        // An in-progress synchronization for a removed vehicle fails with
        // VEHICLE_TIME_SYNCHRO_KEY_REMOVED. Its pool entry is then dropped whether or not a
        // listener exists.
        if (timeSynchroManager.isSynchroInProgress()) {
            getTimeSynchroManager().failWithError(this, MIBError.Name.VEHICLE_TIME_SYNCHRO_KEY_REMOVED);
            if (MIBVehicleTimeSynchroInblueMock.isMockAwaitingSynchro() && mock != null) {
                mock.resetMock();
            } else if (mock == null) {
                MIBLog.error("MIBVehicle", "getTrxSynchronizationState: mock is null, it shouldn't ");
            }
        }
        timeSynchroManager.removeFromPool(getTransceiverID());

        if (listener == null) {
            return;
        }
        // If the removed vehicle owns the current command, the queue moves on so it is not
        // blocked.
        if (MIBCommand.getInstance().getCurrentVehicle() != null && MIBCommand.getInstance().getCurrentVehicle().getIdKey().equals(this.getIdKey())) {
            MIBLog.debug("MIBVehicle", "onVehicleRemoved: run onReadyToSendCommand");
            MIBCommand.getInstance().runNextCommand();
        }
        MIBVehicleTable table = vehicleTable.copy();
        MIBListener.logOnVehicleRemoved(this, table);
        try {
            listener.onVehicleRemoved(this, table);
        } catch (Exception ex) {
            MIBLog.error("MIBVehicle", "Client code exception", ex);
        }
    }

    static synchronized void stopKeysObserver() {
        MIBLog.logEnter("MIBVehicle");
        if (_keysObserver != null) {
            _keysObserver.cancel();
        }
    }

    /**
     * Checks the properties again, as on an update, on the vehicle object of the table: the
     * command may hold an older one. Called when the command times out.
     */
    void checkProperties() {
        MIBVehicle vehicle = vehicleTable.get(getIdKey());
        if (vehicle != null) {
            vehicle.refresh();
        }
    }

    /**
     * The vehicle table rebuilds its objects on each update: this vehicle's latest object, whose
     * state is the vehicle's now, or this one when the table no longer holds it.
     */
    MIBVehicle latest() {
        MIBVehicle vehicle = vehicleTable.get(getIdKey());
        return vehicle != null ? vehicle : this;
    }

    void refresh() {
        MIBLog.logEnter("MIBVehicle");
        MIBVehicle previousVehicle;
        MIBVehiclePropertyTable changedPropertyNames = new MIBVehiclePropertyTable();
        // The entry taken from previousVehicles is the state from the last update. Without it
        // there is nothing to diff against, and the method does nothing.
        if ((previousVehicle = previousVehicles.get(this.getIdKey())) == null) {
            return;
        }
        // The order matters. Proximity is updated first because the lock, fixed key and ignition
        // getters return UNKNOWN when proximity is NO.
        try {
            checkProximityChange(previousVehicle);
            checkLockChanges(previousVehicle, changedPropertyNames);
            checkTimeSynchro();
            checkFixedKeyChanges(previousVehicle, changedPropertyNames);
            checkIgnitionChanges(previousVehicle, changedPropertyNames);
            checkKeyDates(previousVehicle);
            addSyncDataChanges(previousVehicle, changedPropertyNames);
        } finally {
            // to prevent from any exception we always notify if something has changed
            if (changedPropertyNames.size() > 0) {
                notifyVehicleUpdated(changedPropertyNames);
            }
        }
    }

    /**
     * Get vehicle ID.
     *
     * @return the vehicle ID.
     */
    String getIdKey() {
        return getTransceiverID();
    }

    String getShortTransceiverId() {
        // The transceiver ID must have at least 5 characters, or substring throws.
        return getMibKey().getTransceiverID().substring(0, 5) + "...";
    }

    /**
     * Get the transceiver calibration state of a vehicle.
     *
     * @return A value from {@link CalibrationState} enumeration representing the vehicle calibration state.
     */
    public CalibrationState getMibCalibrationState() {
        Vehicle.CalibrationStatus libCalibrationState = _libVehicle.getCalibrationStatus();
        CalibrationState returnState;
        switch (libCalibrationState) {
            case NOT_DONE:
                returnState = CalibrationState.NOT_DONE;
                break;
            case DONE:
                returnState = CalibrationState.DONE;
                break;
            case IN_PROGRESS:
                returnState = CalibrationState.IN_PROGRESS;
                break;
            case UNKNOWN:
                returnState = CalibrationState.UNKNOWN;
                break;
            default:
                MIBLog.error("MIBVehicle", "Unknown inblue Vehicle.CalibrationStatus: " + libCalibrationState.name());
                returnState = CalibrationState.UNKNOWN;
        }
        return returnState;
    }

    /**
     * Get the inblue layer communication state of a vehicle.
     *
     * @return A value from {@link CommunicationState} enumeration representing the vehicle communication state.
     */
    public CommunicationState getMibCommunicationState() {
        Vehicle.CommunicationStatus libCommunicationState = this._libVehicle.getCommunicationStatus();
        CommunicationState returnState;
        switch (libCommunicationState) {
            case UNAVAILABLE:
                returnState = CommunicationState.UNAVAILABLE;
                break;
            case NOT_IN_RANGE:
                returnState = CommunicationState.NOT_IN_RANGE;
                break;
            case IN_RANGE:
                returnState = CommunicationState.IN_RANGE;
                break;
            case CONNECTING:
                returnState = CommunicationState.CONNECTING;
                break;
            case CONNECTED:
                returnState = CommunicationState.CONNECTED;
                break;
            case DISCONNECTING:
                returnState = CommunicationState.DISCONNECTING;
                break;
            default:
                MIBLog.error("MIBVehicle", "Unknown inblue Vehicle.CommunicationStatus: " + libCommunicationState.name());
                returnState = CommunicationState.UNKNOWN;
        }
        return returnState;
    }

    /**
     * Checks if a physical key is detected in the car.
     *
     * @return returns a {@link FixedKeyState}
     */
    public FixedKeyState getMibFixedKeyState() {
        Vehicle.DoorsStatus vehicleDoorsStatus = this.getLibVehicle().getDoorsStatus();
        FixedKeyState returnState;
        // Out of proximity, the state is reported as UNKNOWN unless the configuration disables
        // unknown values.
        if (_proximityState == ProximityState.NO && !MIBManager.Configuration.isUnknownValueDisabled()) {
            returnState = FixedKeyState.UNKNOWN;
        } else {
            switch (vehicleDoorsStatus) {
                case OPEN:
                    returnState = FixedKeyState.DETECTED;
                    break;
                case CLOSED:
                    returnState = FixedKeyState.NOT_DETECTED;
                    break;
                case UNKNOWN:
                    returnState = FixedKeyState.UNKNOWN;
                    break;
                default:
                    MIBLog.error("MIBVehicle", "Unknown inblue Vehicle.DoorsStatus: " + vehicleDoorsStatus.name());
                    returnState = FixedKeyState.UNKNOWN;
            }
        }
        return returnState;
    }

    /**
     * Gets the ignition state of a vehicle.
     *
     * @return A value from {@link IgnitionState} enumeration indication if the ignition is on or off.
     */
    public IgnitionState getMibIgnitionState() {
        Vehicle.IgnitionState libIgnitionState = this.getLibVehicle().getIgnitionState();
        IgnitionState returnState;
        if (_proximityState == ProximityState.NO && !MIBManager.Configuration.isUnknownValueDisabled()) {
            returnState = IgnitionState.UNKNOWN;
        } else {
            switch (libIgnitionState) {
                case IGN_ON:
                    returnState = IgnitionState.ON;
                    break;
                case IGN_OFF:
                    returnState = IgnitionState.OFF;
                    break;
                case UNKNOWN:
                    returnState = IgnitionState.UNKNOWN;
                    break;
                default:
                    MIBLog.error("MIBVehicle", "Unknown inblue Vehicle.IgnitionState: " + libIgnitionState.name());
                    returnState = IgnitionState.UNKNOWN;
            }
        }
        return returnState;
    }

    /**
     * @return the virtual key from this vehicle
     */
    public MIBKey getMibKey() {
        return _key;
    }

    /**
     * Gets the vehicle locking sensor status.
     *
     * @return A value from {@link LockState} enumeration representing the vehicle lock state.
     */
    public LockState getMibLockState() {
        Vehicle.LockStatus libLockStatus = this.getLibVehicle().getLockStatus();
        LockState returnLockStatus;
        if (_proximityState == ProximityState.NO && !MIBManager.Configuration.isUnknownValueDisabled()) {
            returnLockStatus = LockState.UNKNOWN;
        } else {
            switch (libLockStatus) {
                case LOCKED:
                    returnLockStatus = LockState.LOCKED;
                    break;
                case UNLOCKED:
                    returnLockStatus = LockState.UNLOCKED;
                    break;
                case UNKNOWN:
                    returnLockStatus = LockState.UNKNOWN;
                    break;
                default:
                    MIBLog.error("MIBVehicle", "Unknown inblue Vehicle.LockStatus: " + libLockStatus.name());
                    returnLockStatus = LockState.UNKNOWN;

            }
        }
        return returnLockStatus;
    }

    /**
     * Gets the data provided by the vehicle (ex: mileage)
     *
     * @return the data provided by the vehicle
     */
    public MIBSyncData getMibSyncData() {
        return _syncData;
    }

    /**
     * @return a {@link ProximityState}
     */
    public ProximityState getProximityState() {
        return _proximityState;
    }

    /**
     * @return the transceiver ID
     */
    public String getTransceiverID() {
        return this.getMibKey().getTransceiverID();
    }

    /**
     * Check if this vehicle is requesting a time synchronization.
     *
     * @return true if a time synchronization is requested by the inblue layer.
     */
    public boolean hasSynchronizationAwaited() {
        return (getLibVehicle().getTrxSynchronizationState() == Vehicle.TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION);
    }

    Vehicle.TrxSynchronizationState getTrxSynchronizationState() {
        if (MIBVehicleTimeSynchroInblueMock.isEnabled()) {
            MIBVehicleTimeSynchroInblueMock mock = MIBVehicleTimeSynchroInblueMock.get(getTransceiverID());
            // An active mock without an entry for this transceiver falls back to
            // NOT_SYNCHRONIZING.
            if (mock != null) {
                return mock.getTrxState(this);
            } else {
                MIBLog.error("MIBVehicle", "getTrxSynchronizationState: mock is null, it shouldn't ");
                return Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING;
            }
        } else {
            return _libVehicle.getTrxSynchronizationState();
        }
    }

    /**
     * Detect if the key of this vehicle is expired.
     * True if current date is after get {@link MIBKey#getEndDate()}.
     *
     * @return true is the key is expired.
     */
    public boolean isKeyExpired() {
        return new Date().after(this.getMibKey().getEndDate());
    }

    /**
     * Detect if the key of this vehicle is not yet available.
     * True if current date is before get {@link MIBKey#getStartDate()}.
     *
     * @return true is the key is not available yet.
     */
    public boolean isKeyNotYetAvailable() {
        return new Date().before(this.getMibKey().getStartDate());
    }

    /**
     * Detect if the key of this vehicle is available.N.B. : Key may not yet been transferred to the smartphone.
     * True if current date is after get {@link MIBKey#getStartDate()} and before {@link MIBKey#getEndDate()}.
     *
     * @return false is the key is not or not yet available.
     */
    public boolean isKeyTimeAvailable() {
        return (!this.isKeyExpired() && (!this.isKeyNotYetAvailable()));
    }

    @SuppressWarnings({"UnusedDeclaration"})
    Vehicle getLibVehicle() {
        return this._libVehicle;
    }

    /**
     * Lock the vehicle.
     */
    public void lock() {
        MIBLog.logEnter("MIBVehicle");
        MIBLog.info("MIBVehicle", "Call method lock for " + getTransceiverID());
        MIBLog.info("MIBVehicle", "Send lock command to vehicle " + getTransceiverID());
        sendCommand(MIBCommand.ActionType.LOCK, false);
    }


    void retryLock() {
        MIBLog.logEnter("MIBVehicle");
        MIBLog.info("MIBVehicle", "Call method retryLock");
        MIBLog.info("MIBVehicle", "Send retry lock command to vehicle");
        sendCommand(MIBCommand.ActionType.LOCK, true);
    }


    void retryUnlock() {
        MIBLog.logEnter("MIBVehicle");
        MIBLog.info("MIBVehicle", "Send retry unlock command to vehicle " + getTransceiverID());
        sendCommand(MIBCommand.ActionType.UNLOCK, true);
    }

    /**
     * Unlock the vehicle.
     */
    public void unlock() {
        MIBLog.logEnter("MIBVehicle");
        MIBLog.info("MIBVehicle", "Call method unlock for " + getTransceiverID());
        MIBLog.info("MIBVehicle", "Send unlock command to vehicle " + getTransceiverID());
        sendCommand(MIBCommand.ActionType.UNLOCK, false);
    }

    /**
     * Request the synchronization data of this vehicle.
     * Synchronization data contains information such as the mileage or the battery level.
     * If the cached data has not expired, the data is retrieved from cache.
     * Otherwise a command keeping the current lock state is sent to receive fresh data.
     */
    public void requestSyncData() {
        requestSyncDataFor(false);
    }

    private void requestSyncDataFor(boolean synchroRequested) {
        MIBLog.logEnter("MIBVehicle");
        MIBLog.info("MIBVehicle", "Call method requestSyncData for " + getTransceiverID());
        MIBLog.info("MIBVehicle", "Requesting sync data for " + getTransceiverID());
        MIBCommand command = MIBCommand.getInstance();
        if (command.isDataRequestPending()) {
            //Data request is not finished => do not process
            MIBLog.info("MIBVehicle", "Already processing request => do not proceed");
            return;
        }
        if (command.isCommandProcessing()) {
            // Refused as a lock or unlock is while another command runs: only reported.
            command.notifyCommandResult(this, MIBCommand.ActionType.DATA_REQUEST, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.CMD_ALREADY_PROCESSING));
            return;
        }
        MIBSyncData cachedSyncData = MIBSyncData.loadFromCache(getTransceiverID());
        // A cached entry that has not expired answers the request at once with OK and frees the
        // command queue. A missing or expired entry falls through to a real request.
        if (cachedSyncData == null) {
            MIBLog.info("MIBVehicle", "No sync data found in cache.");
        } else if (!MIBSyncData.isCacheExpired(getTransceiverID())) {
            this._syncData = cachedSyncData;
            MIBCommand.ActionType dataRequest = MIBCommand.ActionType.DATA_REQUEST;
            command.setCurrentCommand(this, dataRequest);
            command.notifyCommandResult(this, dataRequest, MIBCommand.CommandStatus.OK, null);
            command.runNextCommand();
            return;
        }
        if (!canSendCommand(MIBCommand.ActionType.DATA_REQUEST, false)) {
            return;
        }
        // Sync data only arrives with a lock state change, so the current lock command is resent.
        // An UNKNOWN state clears the mark again and reports the most specific cause.
        command.markDataRequest(synchroRequested);
        // to get sync data, a state change is mandatory
        LockState lockState = getMibLockState();
        switch (lockState) {
            case LOCKED:
                sendCommand(MIBCommand.ActionType.LOCK, false);
                break;
            case UNLOCKED:
                sendCommand(MIBCommand.ActionType.UNLOCK, false);
                break;
            case UNKNOWN:
                MIBLog.error("MIBVehicle", "unknown vehicle state => do not request sync data");
                command.clearDataRequest();
                command.setCurrentCommand(this, MIBCommand.ActionType.DATA_REQUEST);
                if (!MIBBleManager.getInstance().isScanStarted()) {
                    command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.BLE_SCAN_NOT_RUNNING));
                } else if (_proximityState != ProximityState.YES) {
                    command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.VEHICLE_NOT_AT_PROXIMITY));
                } else {
                    command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.VEHICLE_UNKNOWN_STATUS));
                }
        }
    }

    Boolean stopProximityObserver() {
        MIBLog.logEnter("MIBVehicle");
        if (_notProximityDelayedAction == null) {
            MIBLog.verbose("MIBVehicle", "_notProximityDelayedAction is null");
            return Boolean.FALSE;
        }
        MIBLog.debug("MIBVehicle", "Stop proximity observer");
        _notProximityDelayedAction.cancel();
        _notProximityDelayedAction = null;
        return true;
    }

    static MIBVehicle findByTransceiverId(MIBVehicleTable previousVehicles, String cidpu) {
        return previousVehicles.lookForVehicleWithCidpu(cidpu);
    }

    /**
     * Test if fixed key state has changed since the previous vehicle state
     * @param previousMIBVehicle previous vehicle state
     * @param changedProperties properties that have changed
     */
    private void checkFixedKeyChanges(MIBVehicle previousMIBVehicle, MIBVehiclePropertyTable changedProperties) {
        MIBLog.logEnter("MIBVehicle");

        // Raise doors change state
        FixedKeyState fixedKeyState = getMibFixedKeyState();
        FixedKeyState previousFixedKeyState = previousMIBVehicle.getMibFixedKeyState();
        if (fixedKeyState == previousFixedKeyState) {
            // no changes
            return;
        }
        FixedKeyState finalState = fixedKeyState;
        if (fixedKeyState == FixedKeyState.UNKNOWN) {
            if (!MIBManager.Configuration.isUnknownValueDisabled()) {
                addPropertyChange(changedProperties, "keyFixed", MIBVehicle.Property.keyFixed, finalState);
            }
            return;
        }
        // add change
        addPropertyChange(changedProperties, "keyFixed", MIBVehicle.Property.keyFixed, getMibFixedKeyState());
    }

    /**
     * Test if ignition state has changed since the previous vehicle state
     * @param previousMIBVehicle previous vehicle state
     * @param changedProperties properties that have changed
     */
    private void checkIgnitionChanges(MIBVehicle previousMIBVehicle, MIBVehiclePropertyTable changedProperties) {
        MIBLog.logEnter("MIBVehicle");
        IgnitionState ignitionState = getMibIgnitionState();
        if (ignitionState == previousMIBVehicle.getMibIgnitionState()) {
            // no changes
            return;
        }
        IgnitionState finalState = IgnitionState.UNKNOWN;
        if (ignitionState == finalState) {
            if (!MIBManager.Configuration.isUnknownValueDisabled()) {
                addPropertyChange(changedProperties, "ignition", MIBVehicle.Property.ignition, finalState);
            }
            return;
        }
        // add change
        addPropertyChange(changedProperties, "ignition", MIBVehicle.Property.ignition, getMibIgnitionState());
    }

    /**
     * Notify a removal then an addition when the key dates have changed
     * @param previousMIBVehicle previous vehicle state
     */
    private void checkKeyDates(MIBVehicle previousMIBVehicle) {
        MIBLog.logEnter("MIBVehicle");
        MIBKey key = getMibKey();
        MIBKey previousKey = previousMIBVehicle.getMibKey();
        if (key == null) {
            return;
        }
        // A start or end date change is reported as removal of the old state followed by addition
        // of the new one, not as an update.
        if (previousKey == null || !key.getStartDate().equals(previousKey.getStartDate())
                || !key.getEndDate().equals(previousKey.getEndDate())) {
            previousMIBVehicle.notifyVehicleRemoved();
            notifyVehicleAdded();
        }
    }

    /**
     * Test if lock state has changed since the previous vehicle state
     * @param previousVehicle previous vehicle state
     * @param changedProperties properties that have changed
     */
    private void checkLockChanges(MIBVehicle previousVehicle, MIBVehiclePropertyTable changedProperties) {
        MIBLog.logEnter("MIBVehicle");
        MIBCommand command = MIBCommand.getInstance();
        MIBVehicle currentVehicle = command.getCurrentVehicle();
        LockState previousState = previousVehicle.getMibLockState();
        LockState currentState = this.getMibLockState();
        // A change to or from UNKNOWN is not treated as a real lock transition. Only UNKNOWN to a
        // known state is reported, and it never completes a pending command.
        if ((currentState == previousState) || (previousState == LockState.UNKNOWN) || currentState == LockState.UNKNOWN) {
            if (currentState != previousState && previousState == LockState.UNKNOWN) {
                addPropertyChange(changedProperties, "locked", Property.locked, getMibLockState());
            }
        } else {
            // Test if current command is lock command that is pending => finish it
            if (currentVehicle != null && currentVehicle.getIdKey().equals(this.getIdKey())) {
                command.completeCommand(this, true);
            }
            addPropertyChange(changedProperties, "locked", Property.locked, getMibLockState());
        }


        // manage command timeout
        if (currentVehicle != null && currentVehicle.getIdKey().equals(this.getIdKey()) && command.isCommandTimedOut() && !command.isLockRetryPending()) {
            if (currentState == command.getLockState() || command.isDataRequestPending()) {
                if (command.isDataRequestPending()) {
                    checkSyncDataChanged(true);
                } else {
                    command.completeCommand(this, false);
                }
            } else {
                if (getMibIgnitionState() == IgnitionState.ON) {
                    command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new
                            MIBException(MIBError.Name.IGNITION_ON));
                } else {
                    command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new
                            MIBException(MIBError.Name.VEHICLE_STATUS_CHANGE_TIMEOUT));
                }
            }
        }
    }

    /**
     * Test if sync data has changed
     * @param processed boolean
     * @return false if an error has been reported for the pending data request
     */
    private Boolean checkSyncDataChanged(boolean processed) {
        MIBLog.logEnter("MIBVehicle");
        MIBCommand command = MIBCommand.getInstance();

        // Nothing is checked unless a data request is both pending and being processed. true means
        // "no error reported".
        if (!command.isDataRequestPending() || !command.isCommandProcessing()) {
            return Boolean.TRUE;
        }

        LockState lockState = getMibLockState();
        // Sync data cannot be trusted without a known lock state, so this reports
        // SYNC_DATA_NOT_RECEIVED.
        if (lockState == LockState.UNKNOWN || _syncData == null) {
            if (getMibLockState() == LockState.UNKNOWN) {
                MIBLog.info("MIBVehicle", "Vehicle lock state is unknown.");
            }
            if (_syncData == null) {
                MIBLog.info("MIBVehicle", "syncData are null");
            }
            command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.SYNC_DATA_NOT_RECEIVED));
            return Boolean.FALSE;
        }
        // get sync data in cache
        MIBSyncData currentSyncData = getMibSyncData();
        MIBSyncData cachedSyncData = MIBSyncData.loadFromCache(getTransceiverID());
        if (cachedSyncData == null) {
            MIBLog.info("MIBVehicle", "No sync data found in cache");
        }

        // Data equal to an expired cache entry means the vehicle sent nothing new. Such data is
        // rejected while synchro is requested or tries remain. For example, with a max of 3 tries,
        // try counts 0 and 1 are rejected and try 2 completes.
        if (currentSyncData != null && cachedSyncData != null && currentSyncData.isUnchangedFrom(cachedSyncData) && MIBSyncData.isCacheExpired(getTransceiverID())) {
            if (command.isSynchroRequested() || command.getTryCount() < MIBCommand.getMaxDataRequestTries() - 1) {
                MIBLog.info("MIBVehicle", "Sync data haven't changed since last request.");
                // A configured maximum of -1 or less switches this check off, and unchanged data
                // is accepted.
                if (MIBCommand.getMaxDataRequestTries() <= -1) {
                    MIBLog.info("MIBVehicle", "Check if sync data have changed option is disabled => consider it's ok ");
                    command.completeCommand(this, false);
                    return Boolean.TRUE;
                } else {
                    command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.SYNC_DATA_NOT_CHANGED));
                    return Boolean.FALSE;
                }

            } else {
                command.completeCommand(this, false);
            }
        } else {
            command.completeCommand(this, false);
        }
        return Boolean.TRUE;
    }

    private void checkProximityChange(MIBVehicle previousMIBVehicle) {
        MIBLog.logEnter("MIBVehicle");
        MIBBleManager bleManager = MIBBleManager.getInstance();
        bleManager.updateScanStatus();
        ProximityState proximityState = previousMIBVehicle.getProximityState();
        MIBManager manager = MIBManager.getInstance();
        if (!manager.isBleScanStarted()) {
            if (proximityState != ProximityState.YES) {
                if (proximityState == ProximityState.UNKNOWN) {
                }
            }
        } else if (previousMIBVehicle.getProximityState() != getProximityState()) {
            // update proximity value. => Propagate error
            updateProximity(getProximityState());
        }
    }

    /**
     * Send a lock or unlock command
     * @param {MIBCommand.ActionType} commandType
     * @param {Boolean} isRetryCommand
     */
    void sendCommand(final MIBCommand.ActionType commandType, boolean isRetryCommand) {
        MIBLog.logEnter("MIBVehicle");
        // CHECK IF CAN SEND COMMAND
        if (!canSendCommand(commandType, isRetryCommand)) {
            return;
        }

        final Runnable continuation = new Runnable() {
            public void run() {
                // Once the scan runs, the vehicle's state is the one of its latest table object.
                latest().executeCommand(commandType, true);
            }
        };

        final Runnable finalStep = new Runnable() {
            public void run() {
                executeCommand(commandType, false);
            }
        };

        MIBManager manager = MIBManager.getInstance();
        MIBCommand command = MIBCommand.getInstance();
        MIBVehicleTimeSynchroManager timeSynchroManager = MIBVehicleTimeSynchroManager.getOrCreate(getTransceiverID());
        MIBBleManager bleManager = MIBBleManager.getInstance();
        // A running, non-timed-out synchronization takes priority. The command is stored and run
        // by the synchro manager when it ends.
        if (timeSynchroManager.isSynchroInProgress() && !timeSynchroManager.isTimedOut()) {
            MIBLog.info("MIBVehicle", "A command is requested for " + getShortTransceiverId() + " but a synchronization is in progress. The command will be run when the synchronization will be ended.");
            command.setCurrentCommand(this, commandType);
            timeSynchroManager.setNextCommand(finalStep);
        } else if (!bleManager.isInBlueScanRunning() && !bleManager.scanHasBeenStoppedByCallingApp()) {
            try {
                manager.startBleScan();
                MIBLog.info("MIBVehicle", "Wait for ble scan ready...");
                command.waitForBleScan(continuation);
            } catch (MIBException e) {
                command.onCommandFailed(MIBVehicle.this, MIBCommand.CommandStatus.ERROR, new MIBException(e.getName()));
            }
        } else if (bleManager.scanHasBeenStoppedByCallingApp()) {
            command.setCurrentCommand(this, commandType);
            command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.BLE_SCAN_HAS_BEEN_STOPPED_BY_APP));
        } else {
            // Normal path: the scan is already running, so the command is executed immediately
            // without the retry flag.
            command.setCurrentCommand(this, commandType);
            finalStep.run();
        }
    }

    /**
     * Check the key, the command and the communication state, then send the command to the inblue layer.
     * @param {MIBCommand.ActionType} commandType
     * @param {Boolean} isRetryCommand
     */
    void executeCommand(MIBCommand.ActionType commandType, boolean isRetryCommand) {
        MIBLog.logEnter("MIBVehicle");
        MIBCommand.getInstance().cancelDelayedBleStart();
        Date nowDate = new Date();
        MIBKey key = this.getMibKey();
        MIBError.Name errorName = MIBError.Name.UNKNOWN_ERROR;
        MIBCommand.CommandStatus errorStatus = MIBCommand.CommandStatus.OK;
        MIBCommand.getInstance().setActionType(commandType);

        if (!MIBManager.isInblueLibReady()) {
            return;
        }

        InBlueLib inBlueLib = MIBManager.getInBlueLib();
        MIBCommand command = MIBCommand.getInstance();

        // The checks below end with a return inside try. The finally block still runs for them, so
        // markCommandSent and the error logging happen on every path; a command refused while
        // another one runs is only reported, the running one keeps its state.
        try {
            // checking respects sequence below in this order
            if (nowDate.before(key.getStartDate())) {
                errorName = MIBError.Name.KEY_NOT_YET_AVAILABLE;
                errorStatus = MIBCommand.CommandStatus.ERROR;
                return;
            } else if (nowDate.after(key.getEndDate())) {
                errorName = MIBError.Name.KEY_IS_EXPIRED;
                errorStatus = MIBCommand.CommandStatus.ERROR;
                return;
            } else if (command.isCommandProcessing()) {
                errorName = MIBError.Name.CMD_ALREADY_PROCESSING;
                errorStatus = MIBCommand.CommandStatus.ERROR;
                return;
            } else if (command.isWaitingForVehicleReady()) {
                errorName = MIBError.Name.MUST_WAIT_VEHICLE_READY;
                errorStatus = MIBCommand.CommandStatus.ERROR;
                return;
            } else if (getTimeSynchroManager().isMandatory()) {
                errorName = MIBError.Name.TRX_DESYNCHRONIZED;
                errorStatus = MIBCommand.CommandStatus.ERROR;
                return;
            } else if (getMibIgnitionState() == IgnitionState.ON && !command.isDataRequestPending()) {
                errorName = MIBError.Name.IGNITION_ON;
                errorStatus = MIBCommand.CommandStatus.ERROR;
            }

            CommunicationState communicationState = this.getMibCommunicationState();
            MIBLog.debug("MIBVehicle", "Inblue communication state before command: " + communicationState.name());
            if (communicationState != CommunicationState.IN_RANGE) {
                MIBLog.warn("MIBVehicle", "Inblue communication is not in the IN_RANGE awaited state before the command.");
            }
            switch (communicationState) {
                // NOT_IN_RANGE records an error but falls through, so the command is still
                // attempted. UNAVAILABLE returns and no command is sent.
                case NOT_IN_RANGE:
                    errorName = MIBError.Name.TRX_CNX_NO_BLE;
                    errorStatus = MIBCommand.CommandStatus.ERROR;
                    break;
                case UNAVAILABLE:
                    errorName = MIBError.Name.TRX_CNX_UNAVAILABLE;
                    errorStatus = MIBCommand.CommandStatus.ERROR;
                    return;
                default:
                    break;
            }

            // While the time-synchro mock awaits synchronization, no command reaches the inblue
            // layer. The finally block instead reports TRX_DESYNCHRONIZED 2 s later.
            if (!MIBVehicleTimeSynchroInblueMock.isEnabled() || !MIBVehicleTimeSynchroInblueMock.isMockAwaitingSynchro()) {
                // send the lock or unlock command
                MIBCommand.getInstance().startCommandTimeout();
                switch (commandType) {
                    case LOCK:
                        MIBLog.debug("MIBVehicle", "send lock command to the inblue layer");
                        inBlueLib.lock(this.getLibVehicle());
                        break;
                    case UNLOCK:
                        MIBLog.debug("MIBVehicle", "send unlock command to the inblue layer");
                        inBlueLib.unlock(this.getLibVehicle());
                        break;
                    default:
                        errorStatus = MIBCommand.CommandStatus.ERROR;
                        MIBLog.error("MIBVehicle", "Unknown command: " + commandType.name());
                        errorName = MIBError.Name.UNKNOWN_COMMAND;
                }
            }
        } finally {
            final MIBCommand sentCommand = MIBCommand.getInstance();
            // A command refused while another one runs is not started.
            final boolean refused = sentCommand.isCommandProcessing();
            if (!refused) {
                sentCommand.markCommandSent(this, commandType);
            }
            // Retry commands reach here through the BLE-scan continuation, and the current command
            // is only set for them at this point.
            if (isRetryCommand) {
                sentCommand.setCurrentCommand(this, commandType);
            }

            if (refused) {
                sentCommand.notifyCommandResult(this, commandType, errorStatus, new MIBException(errorName));
            } else if (MIBVehicleTimeSynchroInblueMock.isEnabled() && MIBVehicleTimeSynchroInblueMock.isMockAwaitingSynchro()) {
                new DelayedAction(new Runnable() {
                    @Override
                    public void run() {
                        // log the error in command object
                        sentCommand.onCommandFailed(MIBVehicle.this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.TRX_DESYNCHRONIZED));
                    }
                }, 2000);
            }
            else {
                // send notification now if status error
                if (errorStatus != MIBCommand.CommandStatus.OK) {
                    if (!errorName.name().equals(MIBError.Name.IGNITION_ON.name())) {
                        // log the error in command object
                        sentCommand.onCommandFailed(this, errorStatus, new MIBException(errorName));
                    }
                }
            }

        }
    }

    /**
     * Add a property change to the list
     */
    private void addPropertyChange(Hashtable<Property, Object> properties, final String propertyString, final Property propertyName, Object value) {
        MIBLog.logEnter("MIBVehicle");
        properties.put(propertyName, value);
        MIBLog.info("MIBVehicle", "Vehicle updated : " + getIdKey() + " / propertyName =  " + propertyName.name() + " / propertyValue = " + value);
    }

    /**
     * Apply a proximity change of the vehicle and notify it
     */
    private void updateProximity(ProximityState proximity) {
        MIBLog.logEnter("MIBVehicle");

        MIBCommand command = MIBCommand.getInstance();
        MIBVehicle currentVehicle = command.getCurrentVehicle();

        if (proximity == ProximityState.NO) {
            // The current command is cancelled when there is no current vehicle or it is this
            // vehicle. Another vehicle's command is left running.
            if (currentVehicle == null || currentVehicle.getTransceiverID().equals(getTransceiverID())) {
                MIBLog.info("MIBVehicle", "Vehicle not detected anymore, cancel the current command if processing");
                command.cancelCurrentCommand();
            }
        }
        JSONArray changes = new JSONArray().put("inRange");

        MIBVehiclePropertyTable changedProperties = new MIBVehiclePropertyTable();
        // The state must be stored before notifying, so listeners reading getProximityState see
        // the new value.
        setProximity(proximity);

        // Add property changes
        changedProperties.put(Property.proximity, proximity);

        notifyVehicleUpdated(changedProperties);
    }

    /**
     * Return true if can try to send a command. If false, only the error is sent to the client code
     *
     * @param actionType
     * @param isRetryCommand
     */
    private boolean canSendCommand(MIBCommand.ActionType actionType, boolean isRetryCommand) {
        MIBLog.logEnter("MIBVehicle");
        MIBCommand command = MIBCommand.getInstance();
        // Check ble are enabled on the device
        if (!MIBBleManager.getInstance().isBluetoothEnabled()) {
            MIBException exception = new MIBException(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE);
            MIBLog.error("MIBVehicle", "Cannot process command, " + "BLE seems to not be enabled on device");

            // The current command is set before reporting, so the error is attached to this
            // vehicle and action.
            command.setCurrentCommand(this, actionType);
            if (isRetryCommand) {
                // log the error in command object instead of notifying if it is a retry command
                command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, exception);
            } else {
                command.notifyCommandResult(this, actionType, MIBCommand.CommandStatus.ERROR, exception);
            }
            return false;
        } else if (this.getProximityState() != ProximityState.YES && MIBBleManager.getInstance().isInBlueScanRunning()) {
            MIBLog.warn("MIBVehicle", "Proximity state is NO and inblue scan is started => run the command anyway");
        }
        return true;
    }

    private void addSyncDataChanges(MIBVehicle previousMIBVehicle, MIBVehiclePropertyTable changedProperties) {
        MIBLog.logEnter("MIBVehicle");
        MIBSyncData currentSyncData = this.getMibSyncData();
        MIBSyncData previousSyncData = previousMIBVehicle.getMibSyncData();

        if (currentSyncData == null) {
            return;
        }
        // A missing previous snapshot reports every value as changed.
        if (previousSyncData == null || currentSyncData.getBatteryLevel() != previousSyncData.getBatteryLevel()) {
            addPropertyChange(changedProperties, "batteryLevel", MIBVehicle.Property.batteryLevel, currentSyncData.getBatteryLevel());
        }
        if (previousSyncData == null || currentSyncData.getEnergyLevel() != previousSyncData.getEnergyLevel()) {
            addPropertyChange(changedProperties, "energyLevel", MIBVehicle.Property.energyLevel, currentSyncData.getEnergyLevel());
        }
        if (previousSyncData == null || currentSyncData.getMileage() != previousSyncData.getMileage()) {
            addPropertyChange(changedProperties, "mileage", MIBVehicle.Property.mileage, currentSyncData.getMileage());
        }
        if (previousSyncData == null || currentSyncData.getLatitude() != previousSyncData.getLatitude()) {
            addPropertyChange(changedProperties, "latitude", MIBVehicle.Property.latitude, currentSyncData.getLatitude());
        }
        if (previousSyncData == null || currentSyncData.getLongitude() != previousSyncData.getLongitude()) {
            addPropertyChange(changedProperties, "longitude", MIBVehicle.Property.longitude, currentSyncData.getLongitude());
        }
    }

    /**
     * @param v old vehicle
     */
    MIBVehicle(MIBVehicle v) {
        super();
        MIBLog.logEnter("MIBVehicle");
        // The key and sync data are copied. The lib vehicle and the delayed proximity action are
        // shared with the source object.
        this._key = new MIBKey(v._key);
        this._libVehicle = v._libVehicle;
        if (v._syncData != null) {
            this._syncData = new MIBSyncData(v._syncData);
        }
        this._notProximityDelayedAction = v._notProximityDelayedAction;
        this._proximityState = v._proximityState;
        this._keyStartNotified = v._keyStartNotified;
        this._keyEndNotified = v._keyEndNotified;
    }

    /**
     * Test if a key related to a vehicle has been added or removed
     *
     * @param mibVehicles table containing the vehicles to test
     * @param libVehicleList list of libVehicles to compare
     * @return true if the vehicle and keys lists are the same
     */
    private static boolean hasSameVehicles(MIBVehicleTable mibVehicles, List<? extends Vehicle> libVehicleList) {
        if (libVehicleList == null && mibVehicles == null) {
            return true;
        }
        if (libVehicleList == null) {
            return false;
        }
        if (libVehicleList.size() != mibVehicles.size()) {
            return false;
        }
        MIBVehicleTable mibVehiclesCopy = (MIBVehicleTable) mibVehicles.clone();

        @SuppressWarnings("unchecked") List<Vehicle> sharedVehicles = new ArrayList<>(libVehicleList);
        Iterator<Vehicle> iterator = sharedVehicles.iterator();

        while (iterator.hasNext()) {
            Vehicle vehicle = iterator.next();

            // la cidpu doit être cette des clefs de la hashtable
            String cidpu = vehicle.getCidpu();
            if (!mibVehiclesCopy.containsKey(cidpu)) {
                return false;
            } else {
                // lookup corresponding key
                MIBKey key = new MIBKey(vehicle.getVirtualKey());
                MIBVehicle mibVehicle = mibVehicles.get(cidpu);
                MIBKey mibKey = mibVehicle.getMibKey();
                // The same id with a different key counts as a changed list.
                if (mibKey == null || !key.isSameKeyAs(mibKey)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Store the state of the object
     */
    private void setProximity(ProximityState proximity) {
        MIBLog.logEnter("MIBVehicle");
        _proximityState = proximity;
        // Reaching proximity while the mock awaits synchronization lets the mock continue its
        // simulated synchro.
        if(proximity == ProximityState.YES && MIBVehicleTimeSynchroInblueMock.isMockAwaitingSynchro()) {
            MIBVehicleTimeSynchroInblueMock mock = MIBVehicleTimeSynchroInblueMock.get(getTransceiverID());
            if(mock != null) {
                mock.onMockProximityReached(this);
            } else {
                MIBLog.error("MIBVehicle", "setVehicleProximity: mock is null, it shouldn't ");
            }
        }
    }

    private static synchronized void addVehicle(Vehicle libVehicle) {
        MIBLog.logEnter("MIBVehicle");
        MIBVehicle vehicle = new MIBVehicle(libVehicle);
        String idKey = vehicle.getIdKey();
        if (previousVehicles.containsKey(idKey)) {
            MIBVehicle oldVehicle = previousVehicles.get(idKey);
            if (oldVehicle != null) {
                // set proximity state from the communication status
                switch (libVehicle.getCommunicationStatus()) {
                    case NOT_IN_RANGE:
                    case UNAVAILABLE:
                        vehicle.setProximity(ProximityState.NO);
                        break;
                    case IN_RANGE:
                    case CONNECTED:
                    case CONNECTING:
                    case DISCONNECTING:
                        vehicle.setProximity(ProximityState.YES);
                        break;
                }

                // The once-only flags are carried over so start and expiry notifications are not
                // fired again for a rebuilt object.
                vehicle._keyStartNotified = oldVehicle._keyStartNotified;
                vehicle._keyEndNotified = oldVehicle._keyEndNotified;
            }
        }
        vehicleTable.put(vehicle);
    }

    /**
     * Updates the vehicles table with the vehicles from the library.
     * This method will cross-reference vehicle in vehicle table and previous vehicle table to test what has changed
     */
    static synchronized void updateVehicles(List<? extends Vehicle> libVehicles) {
        MIBLog.logEnter("MIBVehicle");
        MIBManager manager = MIBManager.getInstance();
        // When the library update loop is flagged as ignored, an unchanged vehicle list is skipped
        // entirely, so no listener call and no refresh happens. An empty vehicle table counts
        // as "same" here only when the library list is empty too.
        if (MIBBleManager.getInstance().isUpdateLoopIgnored()) {
            if (hasSameVehicles(vehicleTable, libVehicles))
                return;
        }
        // now we are on a different vehicle list (or first time)
        if (libVehicles != null) {
            // The table is rebuilt from scratch. addVehicle reads previousVehicles to carry over
            // the proximity and notification flags, so previousVehicles must not be cleared before
            // this loop.
            vehicleTable.clear();
            for (Vehicle vehicle : libVehicles) {
                addVehicle(vehicle);
            }
        }

        // The key list is captured once so the deletion and rebuild loops walk the same set of
        // ids.
        List<String> cidpuList = vehicleTable.getKeys();

        try {
            if (manager.getListener() != null) {
                manager.getListener().onUpdate(vehicleTable.getValues());
            }
            // CROSS REFERENCING FOR DELETION
            for (String cidpu : cidpuList) {
                // retrieve vehicle
                MIBVehicle vehicle = vehicleTable.get(cidpu);
                if (vehicle != null) {
                    if (!previousVehicles.containsKey(cidpu)) {
                        vehicle.notifyVehicleAdded();
                        // A vehicle seen for the first time while not NOT_IN_RANGE gets a
                        // proximity YES update right after the added notification. A client
                        // therefore sees it as in range without waiting for a state change.
                        if (vehicle.getLibVehicle().getCommunicationStatus() != Vehicle.CommunicationStatus.NOT_IN_RANGE) {
                            // A new vehicle which is already in range
                            MIBLog.debug("MIBVehicle", "Simulate proximity event");
                            ProximityState proximity = ProximityState.YES;
                            vehicle.setProximity(proximity);
                            // Create property list
                            MIBVehiclePropertyTable changedProperties = new MIBVehiclePropertyTable();
                            changedProperties.put(Property.proximity, proximity);
                            vehicle.notifyVehicleUpdated(changedProperties);
                        }
                    } else {
                        // For a known vehicle, refresh compares it against the snapshot still held
                        // in previousVehicles. That is why the removal on the next line must come
                        // after this call.
                        vehicle.refresh();
                    }
                }
                // remove new one to prevent duplicates
                previousVehicles.remove(cidpu);
            }

            // those left in the previous vehicles are deleted vehicles
            List<String> previousCidpuList = previousVehicles.getKeys();
            for (String cidpu : previousCidpuList) {
                MIBVehicle vehicle = previousVehicles.get(cidpu);
                if (vehicle != null) {
                    vehicle.stopProximityObserver();
                    vehicle.notifyVehicleRemoved();
                }
            }

        } finally {
            // This runs even if a listener or refresh throws. The next call then diffs against
            // exactly the vehicles accepted in this pass, and not against a partial state.
            previousVehicles.clear();
            // now fill with the current vehicles
            for (String cidpu : cidpuList) {
                // retrieve vehicle
                MIBVehicle vehicle = vehicleTable.get(cidpu);
                if (vehicle != null) {
                    previousVehicles.put(vehicle);
                }
            }
        }
    }

    private void notifyVehicleUpdated(MIBVehiclePropertyTable changedProperties) {
        MIBLog.logEnter("MIBVehicle");
        MIBListener listener = MIBManager.getInstance().getListener();
        // Notify that vehicle has been updated
        if (listener != null) {
            MIBVehicleTable table = vehicleTable.copy();
            MIBListener.logOnVehicleUpdated(this, changedProperties, table);
            try {
                listener.onVehicleUpdated(this, changedProperties, table);
            } catch (Exception ex) {
                MIBLog.error("MIBVehicle", "Client code exception", ex);
            }
        }

        // keep new sync data
        if (checkSyncDataChanged(false) && _syncData != null) {

            LockState vehicleLockStatus = this.getMibLockState();
            if (vehicleLockStatus != LockState.UNKNOWN) {
                _syncData.storeToCache(getTransceiverID());
            }
        }
    }

    private void setLibVehicle(Vehicle libVehicle) {
        MIBLog.logEnter("MIBVehicle");
        this._libVehicle = libVehicle;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", this.getMibKey().toJSON());
            MIBSyncData mibSyncData = this.getMibSyncData();
            if (mibSyncData != null) {
                json.put("syncData", mibSyncData.toJSON());
            } else {
                json.put("syncData", null);
            }
            json.put("fixedKeyState", this.getMibFixedKeyState().name());
            json.put("ignitionState", this.getMibIgnitionState().name());
            json.put("lockState", this.getMibLockState().name());
            json.put("proximityState", this.getProximityState().name());
        } catch (Exception ignore) {
        }
        return json;
    }

    @Override
    public String toString() {
        return this.toJSON().toString();
    }


}
