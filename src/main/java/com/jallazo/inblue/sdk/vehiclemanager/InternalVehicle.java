/*
 * Holds the SDK's live view of one vehicle, identified by its key metadata, and turns transceiver
 * updates and connection events into lock, door, ignition, engine, range, pairing and
 * communication states. updateFromTrx is the main input. It compares each scan field with the
 * stored value, records whether anything changed, and then emits one state event for the batch.
 * Connection events enter through onConnectionStatusChanged, and range changes through setInRange,
 * which also clears PIN and start-position flags when the vehicle goes out of range. Four
 * PublishSubjects notify subscribers until completeSubjects ends them, and the object can be
 * written to and rebuilt from a Parcel.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.VirtualKey;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;
import com.jallazo.inblue.sdk.virtualkeymanager.SyncData;
import com.jallazo.inblue.sdk.virtualkeymanager.TrxSyncSecret;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Each status field starts at UNKNOWN, UNAVAILABLE or false, so the first scan that sets it is
 * counted as a change and produces a state event.
 */
public final class InternalVehicle implements Vehicle {
    private static final String LOG_TAG = "IBL/VehicleManager.InternalVehicle";

    /**
     * Builds vehicles through the Parcel constructor. The copy gets its own fresh subjects from
     * the field initializers, so subscribers of the original get no events from it.
     */
    public static final Parcelable.Creator<InternalVehicle> CREATOR = new Parcelable.Creator<InternalVehicle>() {
        @Override
        public InternalVehicle createFromParcel(Parcel in) {
            return new InternalVehicle(in);
        }

        @Override
        public InternalVehicle[] newArray(int size) {
            return new InternalVehicle[size];
        }
    };

    private LockStatus lockStatus = LockStatus.UNKNOWN;
    /**
     * setCommunicationStatus moves the old value here before storing the new one, and
     * isStatusUnchanged compares the pair.
     */
    private CommunicationStatus communicationStatus = CommunicationStatus.UNAVAILABLE;
    private CommunicationStatus previousCommunicationStatus = CommunicationStatus.UNAVAILABLE;
    private boolean pinCodeRequested = false;

    private CalibrationStatus calibrationStatus = CalibrationStatus.UNKNOWN;
    private boolean onStartPosition = false;
    private boolean around = false;


    private DoorsStatus doorsStatus = DoorsStatus.UNKNOWN;
    private IgnitionState ignitionState = IgnitionState.UNKNOWN;
    private DoorsStatus trunkAjarStatus = DoorsStatus.UNKNOWN;
    private LockStatus trunkLockStatus = LockStatus.UNKNOWN;
    private boolean keyFixed = false;
    private DoorsStatus frontLeftDoorStatus = DoorsStatus.UNKNOWN;
    private DoorsStatus frontRightDoorStatus = DoorsStatus.UNKNOWN;
    private DoorsStatus rearLeftDoorStatus = DoorsStatus.UNKNOWN;
    private DoorsStatus rearRightDoorStatus = DoorsStatus.UNKNOWN;
    private LockStatus frontLeftDoorLock = LockStatus.UNKNOWN;
    private LockStatus frontRightDoorLock = LockStatus.UNKNOWN;
    private LockStatus rearLeftDoorLock = LockStatus.UNKNOWN;
    private LockStatus rearRightDoorLock = LockStatus.UNKNOWN;
    private boolean customStatus1Enabled = false;
    private boolean customStatus2Enabled = false;
    private boolean customStatus3Enabled = false;

    private boolean welcomeSent = false;
    private boolean welcomeDone = false;

    /**
     * Stays null until setSpPairedList or unparceling sets it. The getter returns this list
     * itself.
     */
    private ArrayList<byte[]> spPairedList = null;

    private boolean awaitingPin = false;
    private EngineStatus engineStatus = EngineStatus.UNKNOWN;
    private DoorsStatus hoodOpened = DoorsStatus.UNKNOWN;
    private InBlueLib.IBException trxLastSyncError = null;
    /**
     * Uses Boolean rather than boolean so that null means no range report yet. This makes the
     * first setInRange call always log, even when the vehicle is out of range.
     */
    private Boolean inRange = null;

    private KeyMetaData keyMetaData;
    /**
     * The emitted value is always true; only the event matters. Besides updateFromTrx, this
     * subject is fed by setInRange, onConnectionStatusChanged, setPinCodeRequested, setAround and
     * setOnStartPosition, so one scan can produce more than one event.
     */
    private PublishSubject<Boolean> stateSubject = PublishSubject.create();
    /**
     * Fires on every updateFromTrx call made with fromScan set, changed or not.
     */
    private PublishSubject<Boolean> scanUpdateSubject = PublishSubject.create();
    /**
     * Fires only when setPinCodeRequested receives true.
     */
    private PublishSubject<Boolean> pinRequestedSubject = PublishSubject.create();
    /**
     * Fires on every setLastCommandInfo call.
     */
    private PublishSubject<Boolean> commandInfoSubject = PublishSubject.create();
    /**
     * Holds a default mode built from a zero byte until a scan supplies a non-null mode.
     * getScanMode and getMode hide it while no transceiver has been seen.
     */
    private ScanMode scanMode = new ScanMode.BuilderProtocolV2().build((byte) 0);
    /**
     * Holds the last transceiver passed to updateFromTrx. Null means none has been seen yet, and
     * the lock, communication, mode and RSSI getters then return fallback values.
     */
    private InBlueTrx trx;

    private InsyncData insyncData;

    /**
     * Stores the System.nanoTime stamp of the last forced publish in updateFromTrx. It drives only
     * that once-a-second timer.
     */
    private long lastRssiUpdate;
    private TrxSynchronizationState trxSynchronizationState;
    /**
     * setTrxSynchronizationState shifts the current state into this field before storing the new
     * one.
     */
    private TrxSynchronizationState previousTrxSynchronizationState;
    private PairState pairState;
    private CommandInfo lastCommandInfo;
    private float rssiAntennaOne;
    private float rssiAntennaTwo;
    private String communicationProtocolVersion;
    private TrxInfo trxInfo;
    private DiagnosticData diagnosticData;
    private InBlueLibError preAuthenticatedErrorStatus;

    /**
     * Acts as an in-memory copy. When it is null, getSyncData loads the stored copy by cidpu
     * instead.
     */
    private SyncData syncData;
    /**
     * Acts as an in-memory copy. When it is null, getTrxSyncSecret loads the stored copy by cidpu
     * instead.
     */
    private TrxSyncSecret trxSyncSecret;

    /**
     * Field initializers have already set the statuses. This constructor fills the sync and pair
     * states, which writeToParcel dereferences through ordinal(), so they must be set before any
     * parceling. The RSSI stamp starts now, so the first forced publish comes a second after
     * creation.
     */
    InternalVehicle(KeyMetaData keyMetaData) {
        this.keyMetaData = keyMetaData;
        lastRssiUpdate = System.nanoTime();
        previousTrxSynchronizationState = trxSynchronizationState = TrxSynchronizationState.NOT_SYNCHRONIZING;
        pairState = PairState.UNKNOWN;
        trxInfo = new TrxInfo();
        welcomeDone = false;
        preAuthenticatedErrorStatus = InBlueLibError.NO_ERROR;

    }

    /**
     * CONNECTING, CONNECTED and AUTHENTICATING all map to CONNECTING, and only AUTHENTICATED
     * yields CONNECTED. DISCONNECTED falls back to IN_RANGE, and any other value gives
     * UNAVAILABLE.
     */
    private CommunicationStatus mapConnectionStatus(InBlueComLib.ConnectionStatus status) {
        LogManager.d(LOG_TAG, "internalVehicle communication event: " + status.name());
        switch (status) {
            case CONNECTING:
                return CommunicationStatus.CONNECTING;
            case CONNECTED:
                return CommunicationStatus.CONNECTING;
            case DISCONNECTED:
                return CommunicationStatus.IN_RANGE;
            case AUTHENTICATING:
                return CommunicationStatus.CONNECTING;
            case AUTHENTICATED:
                return CommunicationStatus.CONNECTED;
            default:
                return CommunicationStatus.UNAVAILABLE;
        }
    }

    private CommunicationStatus rangeToCommunicationStatus(boolean isInRange) {
        if (isInRange)
            return CommunicationStatus.IN_RANGE;
        else
            return CommunicationStatus.NOT_IN_RANGE;
    }

    /**
     * Maps through the byte form, so both enums must share byte codes. A scan without an engine
     * status yields UNKNOWN.
     */
    private EngineStatus mapEngineStatus(ScanInfo.EngineStatus status) {
        if (status == null) {
            return EngineStatus.UNKNOWN;
        } else {
            return EngineStatus.fromByte(status.toByte());
        }
    }

    private void setRssiAntennaOne(float rssi) {
        this.rssiAntennaOne = rssi;
    }


    private void setCommunicationStatus(CommunicationStatus communicationStatus) {
        this.previousCommunicationStatus = this.communicationStatus;
        this.communicationStatus = communicationStatus;
    }

    /**
     * Every transceiver status other than these two counts as in range, IN_CONNECTION included.
     */
    private boolean isInRangeStatus(InBlueTrx.Status status) {
        return status != InBlueTrx.Status.NOT_IN_RANGE && status != InBlueTrx.Status.UNAVAILABLE;
    }

    private LockStatus toLockStatus(boolean isLocked) {
        if (isLocked) {
            return LockStatus.LOCKED;
        } else {
            return LockStatus.UNLOCKED;
        }
    }

    private void setRssiAntennaTwo(float rssi) {
        this.rssiAntennaTwo = rssi;
    }

    /**
     * IN_CONNECTION is skipped, so an ongoing connection keeps the status set by
     * onConnectionStatusChanged. Any other status goes through setInRange, which replaces
     * CONNECTING or CONNECTED with IN_RANGE or NOT_IN_RANGE.
     */
    private void updateTrxStatus(InBlueTrx.Status status) {
        if (!status.equals(InBlueTrx.Status.IN_CONNECTION)) {
            setInRange(isInRangeStatus(status));
        }
    }

    private DoorsStatus toDoorsStatus(boolean isOpen) {
        if (isOpen) {
            return DoorsStatus.OPEN;
        } else {
            return DoorsStatus.CLOSED;
        }
    }

    /**
     * Logs only on a real range change, but the clearing and status steps below run on every call.
     */
    private void setInRange(boolean isInRange) {
        if (inRange == null || inRange != isInRange) {
            inRange = isInRange;
            LogManager.d(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "] setInRange: " + isInRange);
        }

        // Leaving range drops a pending PIN wait and the start position. setOnStartPosition emits
        // a state event even if the flag was already false.
        if (!isInRange) {
            setAwaitingPin(false);
            setOnStartPosition(false);
        }

        // Maps only to IN_RANGE or NOT_IN_RANGE. Example: a CONNECTED vehicle reported in range
        // becomes IN_RANGE and emits once, while a second in-range report emits nothing.
        final CommunicationStatus newStatus = rangeToCommunicationStatus(isInRange);
        if (!communicationStatus.equals(newStatus)) {
            setCommunicationStatus(newStatus);
            stateSubject.onNext(true);
        }
    }

    /**
     * fromScan marks calls that come from a scan. Each block below compares one field with the
     * stored value and sets stateChanged on a difference, so subscribers get at most one event
     * here for the whole batch. setOnStartPosition and setInRange may emit their own events along
     * the way.
     */
    public void updateFromTrx(InBlueTrx trx, boolean fromScan) {
        this.trx = trx;
        // Only the antenna named by this scan gets a fresh RSSI, and the other keeps its last
        // reading. An RSSI change alone never sets stateChanged; it reaches subscribers through
        // the timed publish below or through another change.
        if (this.trx.getScanInfo().getAntennaId().equals(ScanInfo.AntennaId.ANTENNA_1)) {
            setRssiAntennaOne(this.trx.getRssi());
        } else {
            setRssiAntennaTwo(this.trx.getRssi());
        }

        boolean stateChanged = false;

        // Compares the version as a string, so the first scan always differs from the initial null
        // and counts as a change.
        if (!String.valueOf(this.trx.getScanInfo().getVersion()).equals(communicationProtocolVersion)) {
            setCommunicationProtocolVersion(String.valueOf(this.trx.getScanInfo().getVersion()));
            Log.i(LOG_TAG, "CommunicationProtocolVersion: " + communicationProtocolVersion);
            stateChanged = true;
        }

        // The stored value flips only when the scan disagrees with it. From UNKNOWN, a locked scan
        // sets LOCKED and an unlocked one sets UNLOCKED, both counted as changes. Repeating the
        // same value changes nothing.
        if (this.lockStatus != LockStatus.LOCKED && this.trx.getScanInfo().isLocked()) {
            this.lockStatus = LockStatus.LOCKED;
            LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "] is now LOCK");
            stateChanged = true;
        } else if (this.lockStatus != LockStatus.UNLOCKED && !this.trx.getScanInfo().isLocked()) {
            this.lockStatus = LockStatus.UNLOCKED;
            LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "] is now UNLOCK");
            stateChanged = true;
        }

        final DoorsStatus newDoorStatus = toDoorsStatus(this.trx.getScanInfo().isAnyDoorOpened());
        if (!newDoorStatus.equals(doorsStatus)) {
            doorsStatus = newDoorStatus;
            LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "] is now " + doorsStatus.name());
            stateChanged = true;
        }

        // Works the same two-sided way as the lock check: from UNKNOWN, the first scan always sets
        // IGN_ON or IGN_OFF.
        if (!this.ignitionState.equals(IgnitionState.IGN_ON) && this.trx.getScanInfo().isIgnitionON()) {
            this.ignitionState = IgnitionState.IGN_ON;
            LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "] is started");
            stateChanged = true;
        } else if (!this.ignitionState.equals(IgnitionState.IGN_OFF) && !this.trx.getScanInfo().isIgnitionON()) {
            this.ignitionState = IgnitionState.IGN_OFF;
            LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "] is OFF");
            stateChanged = true;
        }

        if (this.trunkLockStatus != LockStatus.LOCKED && this.trx.getScanInfo().isTrunkLocked()) {
            this.trunkLockStatus = LockStatus.LOCKED;
            LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Trunk is now LOCK");
            stateChanged = true;
        } else if (this.trunkLockStatus != LockStatus.UNLOCKED && !this.trx.getScanInfo().isTrunkLocked()) {
            this.trunkLockStatus = LockStatus.UNLOCKED;
            LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Trunk is now UNLOCK");
            stateChanged = true;
        }

        final DoorsStatus newTrunkStatus = toDoorsStatus(this.trx.getScanInfo().isTrunkOpened());
        if (!newTrunkStatus.equals(trunkAjarStatus)) {
            trunkAjarStatus = newTrunkStatus;
            LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Trunk is now " + trunkAjarStatus.name());
            stateChanged = true;
        }

        final DoorsStatus newHoodStatus = toDoorsStatus(this.trx.getScanInfo().isHoodAjar());
        if (!newHoodStatus.equals(hoodOpened)) {
            hoodOpened = newHoodStatus;
            LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Hood is now " + hoodOpened.name());
            stateChanged = true;
        }

        // keyFixed updates only when the scan carries this info block. Without it, the last value,
        // false at first, stays in place.
        if (this.trx.getScanInfo().getCustomerInfo().getMIBInfo() != null && keyFixed != this.trx.getScanInfo().getCustomerInfo().getMIBInfo().isKeyFixed()) {
            keyFixed = this.trx.getScanInfo().getCustomerInfo().getMIBInfo().isKeyFixed();
            stateChanged = true;
        }

        // The eight per-door open and lock states come only from this info block. Scans without it
        // leave all eight at their last values, which are UNKNOWN until a scan carries the block.
        if (this.trx.getScanInfo().getCustomerInfo().getGeelyInfo() != null) {
            final DoorsStatus newFrontLeftDoorStatus = toDoorsStatus(this.trx.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontLeftDoorOpened());
            if (!newFrontLeftDoorStatus.equals(frontLeftDoorStatus)) {
                frontLeftDoorStatus = newFrontLeftDoorStatus;
                LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Front Left door is now " + frontLeftDoorStatus.name());
                stateChanged = true;
            }
            final DoorsStatus newFrontRightDoorStatus = toDoorsStatus(this.trx.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontRightDoorOpened());
            if (!newFrontRightDoorStatus.equals(frontRightDoorStatus)) {
                frontRightDoorStatus = newFrontRightDoorStatus;
                LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Front Right door is now " + frontRightDoorStatus.name());
                stateChanged = true;
            }
            final DoorsStatus newRearLeftDoorStatus = toDoorsStatus(this.trx.getScanInfo().getCustomerInfo().getGeelyInfo().isRearLeftDoorOpened());
            if (!newRearLeftDoorStatus.equals(rearLeftDoorStatus)) {
                rearLeftDoorStatus = newRearLeftDoorStatus;
                LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Rear Left door is now " + rearLeftDoorStatus.name());
                stateChanged = true;
            }
            final DoorsStatus newRearRightDoorStatus = toDoorsStatus(this.trx.getScanInfo().getCustomerInfo().getGeelyInfo().isRearRightDoorOpened());
            if (!newRearRightDoorStatus.equals(rearRightDoorStatus)) {
                rearRightDoorStatus = newRearRightDoorStatus;
                LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Rear Right door is now " + rearRightDoorStatus.name());
                stateChanged = true;
            }

            final LockStatus newFrontLeftDoorLock = toLockStatus(this.trx.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontLeftDoorLocked());
            if (!newFrontLeftDoorLock.equals(frontLeftDoorLock)) {
                frontLeftDoorLock = newFrontLeftDoorLock;
                LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Front Left door is now " + frontLeftDoorLock.name());
                stateChanged = true;
            }
            final LockStatus newFrontRightDoorLock = toLockStatus(this.trx.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontRightDoorLocked());
            if (!newFrontRightDoorLock.equals(frontRightDoorLock)) {
                frontRightDoorLock = newFrontRightDoorLock;
                LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Front Right door is now " + frontRightDoorLock.name());
                stateChanged = true;
            }
            final LockStatus newRearLeftDoorLock = toLockStatus(this.trx.getScanInfo().getCustomerInfo().getGeelyInfo().isRearLeftDoorLocked());
            if (!newRearLeftDoorLock.equals(rearLeftDoorLock)) {
                rearLeftDoorLock = newRearLeftDoorLock;
                LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Rear Left door is now " + rearLeftDoorLock.name());
                stateChanged = true;
            }
            final LockStatus newRearRightDoorLock = toLockStatus(this.trx.getScanInfo().getCustomerInfo().getGeelyInfo().isRearRightDoorLocked());
            if (!newRearRightDoorLock.equals(rearRightDoorLock)) {
                rearRightDoorLock = newRearRightDoorLock;
                LogManager.i(LOG_TAG, "Vehicle [" + getVirtualKey().getCidpu() + "]'s Rear Right door is now " + rearRightDoorLock.name());
                stateChanged = true;
            }
        }

        // Each custom flag is copied on any difference, with no UNKNOWN state, so a scan matching
        // the initial false counts as no change.
        if (customStatus1Enabled != this.trx.getScanInfo().isCustomStatus1Enabled()) {
            customStatus1Enabled = this.trx.getScanInfo().isCustomStatus1Enabled();
            stateChanged = true;
        }
        if (customStatus2Enabled != this.trx.getScanInfo().isCustomStatus2Enabled()) {
            customStatus2Enabled = this.trx.getScanInfo().isCustomStatus2Enabled();
            stateChanged = true;
        }
        if (customStatus3Enabled != this.trx.getScanInfo().isCustomStatus3Enabled()) {
            customStatus3Enabled = this.trx.getScanInfo().isCustomStatus3Enabled();
            stateChanged = true;
        }

        // This local shadows the field; the field is written only when the mapped value differs.
        final EngineStatus engineStatus = mapEngineStatus(this.trx.getScanInfo().getEngineStatus());
        if (!engineStatus.equals(this.engineStatus)) {
            this.engineStatus = engineStatus;
            stateChanged = true;
        }

        // A null scan mode from the scan info is ignored and the stored one kept.
        if (this.trx.getScanInfo().getMode() != null && !scanMode.equals(this.trx.getScanInfo().getMode())) {
            scanMode = this.trx.getScanInfo().getMode();
            stateChanged = true;
        }

        // The transceiver advertises passive start while the phone is at its start position.
        if (onStartPosition != scanMode.isPassiveStart()) {
            setOnStartPosition(scanMode.isPassiveStart());
        }

        // Pair state follows the transceiver's bond flag. From UNKNOWN, the first call always sets
        // PAIRED or NOT_PAIRED and counts as a change.
        if (this.trx.isBonded() && !this.pairState.equals(PairState.PAIRED)) {
            this.pairState = PairState.PAIRED;
            stateChanged = true;
        } else if (!this.trx.isBonded() && !this.pairState.equals(PairState.NOT_PAIRED)) {
            this.pairState = PairState.NOT_PAIRED;
            stateChanged = true;
        }

        // Range comes from the transceiver's own status, not the scan info. setInRange publishes
        // by itself when communication status changes, separately from stateChanged.
        updateTrxStatus(trx.getStatus());


        // Publish at least once per second, even without a state change
        if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastRssiUpdate) > 1000) {
            // Example: calls 0.4 s and 0.9 s after the stamp force nothing. A call at 1.2 s forces
            // a publish and resets the stamp, so the next forced publish needs another full
            // second. Ordinary changes do not reset the stamp.
            lastRssiUpdate = System.nanoTime();
            stateChanged = true;
        }

        if (stateChanged) {
            stateSubject.onNext(true);
        }
        // A scan update event is sent on every call from a scan, whether or not any state
        // changed.
        if (fromScan) {
            scanUpdateSubject.onNext(true);
        }
    }

    public void setDiagnosticData(DiagnosticData diagnosticData) {
        this.diagnosticData = diagnosticData;
    }

    public void setInsyncData(InsyncData insyncData) {
        this.insyncData = insyncData;
    }

    public void setTrxInfo(TrxInfo trxInfo) {
        this.trxInfo = trxInfo;
    }

    /**
     * Emits on every call, even when the same info is set again or it is null.
     */
    public void setLastCommandInfo(CommandInfo commandInfo) {
        this.lastCommandInfo = commandInfo;
        commandInfoSubject.onNext(true);

    }

    /**
     * An error that follows a state whose predecessor was NOT_SYNCHRONIZING is recorded as coming
     * from NOT_SYNCHRONIZING. Example: NOT_SYNCHRONIZING, then state X, then SYNCHRONIZATION_ERROR
     * leaves previous as NOT_SYNCHRONIZING rather than X, and current as SYNCHRONIZATION_ERROR.
     */
    public void setTrxSynchronizationState(TrxSynchronizationState trxState) {
        if (trxState == TrxSynchronizationState.SYNCHRONIZATION_ERROR) {
            if (previousTrxSynchronizationState == TrxSynchronizationState.NOT_SYNCHRONIZING) {
                trxSynchronizationState = TrxSynchronizationState.NOT_SYNCHRONIZING;
            }
        }
        previousTrxSynchronizationState = trxSynchronizationState;
        trxSynchronizationState = trxState;
    }

    public void setPreAuthenticatedErrorStatus(InBlueLibError preAuthenticatedErrorStatus) {
        this.preAuthenticatedErrorStatus = preAuthenticatedErrorStatus;
    }

    /**
     * Each call replaces the held error, which stays until clearTrxLastSynchronizationError.
     */
    public void setTrxLastSynchronizationError(InBlueLibError code, String message, Throwable cause) {
        trxLastSyncError = new InBlueLib.IBException(code, message, cause);
    }

    public void setTrxSyncSecret(ConnectionData<byte[]> syncSecret) {
        // null removes the persisted secret for this cidpu. A non-null secret is stored with the
        // current time.
        if (syncSecret == null) {
            TrxSyncSecret.delete(getCidpu());
            this.trxSyncSecret = null;
        } else {
            this.trxSyncSecret = new TrxSyncSecret(syncSecret, new Date(), true);
        }
    }

    public void setKeyMetaData(KeyMetaData keyMetaData) {
        this.keyMetaData = keyMetaData;
    }

    /**
     * A null value also deletes the stored sync data for this cidpu, so getSyncData then returns
     * whatever SyncData.load gives.
     */
    public void setSyncData(SyncData syncData) {
        if (syncData == null) {
            this.syncData = null;
            SyncData.delete(getCidpu());
        }
        this.syncData = syncData;
    }

    public void setCommunicationProtocolVersion(String protocolVersion) {
        this.communicationProtocolVersion = protocolVersion;
    }

    public void setSpPairedList(ArrayList<byte[]> spPairedList) {
        this.spPairedList = spPairedList;
    }

    /**
     * Compares the two values last recorded by setCommunicationStatus.
     */
    public boolean isStatusUnchanged() {
        return previousCommunicationStatus == communicationStatus;
    }

    public InBlueTrx getTrx() {
        return trx;
    }

    /**
     * Publishes only when the mapped status differs. CONNECTING followed by CONNECTED maps to
     * CONNECTING both times, so it emits once.
     */
    public void onConnectionStatusChanged(InBlueComLib.ConnectionStatus connectionStatus) {
        final CommunicationStatus newStatus = mapConnectionStatus(connectionStatus);
        if (!communicationStatus.equals(newStatus)) {
            setCommunicationStatus(newStatus);
            stateSubject.onNext(true);
        }
    }

    /**
     * Returns null while no transceiver has been seen, even though a default mode is stored.
     */
    public ScanMode getScanMode() {
        if (trx == null) {
            return null;
        } else {
            return scanMode;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Enums are written as ordinals and read back by each enum's get(int), so reordering enum
     * constants changes what a parcel means. Every enum field must be non-null here because
     * ordinal() is called on each. Booleans are written as single bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(keyMetaData, flags);
        dest.writeParcelable(insyncData, flags);
        dest.writeInt(lockStatus.ordinal());
        dest.writeInt(communicationStatus.ordinal());
        dest.writeByte(pinCodeRequested ? (byte) 1 : 0);
        dest.writeInt(calibrationStatus.ordinal());
        dest.writeByte(onStartPosition ? (byte) 1 : 0);
        dest.writeByte(around ? (byte) 1 : 0);
        dest.writeLong(lastRssiUpdate);
        dest.writeInt(doorsStatus.ordinal());
        dest.writeInt(ignitionState.ordinal());
        dest.writeInt(trunkAjarStatus.ordinal());
        dest.writeInt(trunkLockStatus.ordinal());
        dest.writeByte(keyFixed ? (byte) 1 : 0);
        dest.writeInt(frontLeftDoorStatus.ordinal());
        dest.writeInt(frontRightDoorStatus.ordinal());
        dest.writeInt(rearLeftDoorStatus.ordinal());
        dest.writeInt(rearRightDoorStatus.ordinal());
        dest.writeInt(frontLeftDoorLock.ordinal());
        dest.writeInt(frontRightDoorLock.ordinal());
        dest.writeInt(rearLeftDoorLock.ordinal());
        dest.writeInt(rearRightDoorLock.ordinal());
        dest.writeInt(engineStatus.ordinal());
        dest.writeByte(customStatus1Enabled ? (byte) 1 : 0);
        dest.writeByte(customStatus2Enabled ? (byte) 1 : 0);
        dest.writeByte(customStatus3Enabled ? (byte) 1 : 0);
        dest.writeInt(trxSynchronizationState.ordinal());
        dest.writeInt(previousTrxSynchronizationState.ordinal());
        dest.writeInt(pairState.ordinal());
        dest.writeParcelable(lastCommandInfo, flags);
        dest.writeByte(welcomeSent ? (byte) 1 : 0);
        dest.writeByte(welcomeDone ? (byte) 1 : 0);
        dest.writeList(spPairedList);
        dest.writeFloat(rssiAntennaOne);
        dest.writeFloat(rssiAntennaTwo);
        dest.writeString(communicationProtocolVersion);
        dest.writeParcelable(trxInfo, flags);
        dest.writeParcelable(diagnosticData, flags);
        dest.writeParcelable(preAuthenticatedErrorStatus, flags);
        dest.writeInt(hoodOpened.ordinal());
    }

    /**
     * Reads must follow writeToParcel's order exactly. trx, awaitingPin, inRange, syncData and
     * trxSyncSecret are not carried, so the trx-dependent getters return their no-transceiver
     * values.
     */
    public InternalVehicle(Parcel in) {
        keyMetaData = in.readParcelable(KeyMetaData.class.getClassLoader());
        insyncData = in.readParcelable(InsyncData.class.getClassLoader());
        lockStatus = LockStatus.get(in.readInt());
        // Field initializers run before this body, so the previous status becomes UNAVAILABLE.
        // isStatusUnchanged is then true only when the parceled status is also UNAVAILABLE.
        setCommunicationStatus(CommunicationStatus.get(in.readInt()));
        pinCodeRequested = in.readByte() != 0;
        calibrationStatus = CalibrationStatus.get(in.readInt());
        onStartPosition = in.readByte() != 0;
        around = in.readByte() != 0;
        lastRssiUpdate = in.readLong();
        doorsStatus = DoorsStatus.get(in.readInt());
        ignitionState = IgnitionState.get(in.readInt());
        trunkAjarStatus = DoorsStatus.get(in.readInt());
        trunkLockStatus = LockStatus.get(in.readInt());
        keyFixed = in.readByte() != 0;
        frontLeftDoorStatus = DoorsStatus.get(in.readInt());
        frontRightDoorStatus = DoorsStatus.get(in.readInt());
        rearLeftDoorStatus = DoorsStatus.get(in.readInt());
        rearRightDoorStatus = DoorsStatus.get(in.readInt());
        frontLeftDoorLock = LockStatus.get(in.readInt());
        frontRightDoorLock = LockStatus.get(in.readInt());
        rearLeftDoorLock = LockStatus.get(in.readInt());
        rearRightDoorLock = LockStatus.get(in.readInt());
        engineStatus = EngineStatus.get(in.readInt());
        customStatus1Enabled = in.readByte() != 0;
        customStatus2Enabled = in.readByte() != 0;
        customStatus3Enabled = in.readByte() != 0;
        trxSynchronizationState = TrxSynchronizationState.get(in.readInt());
        previousTrxSynchronizationState = TrxSynchronizationState.get(in.readInt());
        pairState = PairState.get(in.readInt());
        lastCommandInfo = in.readParcelable(CommandInfo.class.getClassLoader());
        welcomeSent = in.readByte() != 0;
        welcomeDone = in.readByte() != 0;
        spPairedList = in.readArrayList(byte[].class.getClassLoader());
        rssiAntennaOne = in.readFloat();
        rssiAntennaTwo = in.readFloat();
        communicationProtocolVersion = in.readString();
        trxInfo = in.readParcelable(TrxInfo.class.getClassLoader());
        diagnosticData = in.readParcelable(DiagnosticData.class.getClassLoader());
        preAuthenticatedErrorStatus = in.readParcelable(InBlueLibError.class.getClassLoader());
        hoodOpened = DoorsStatus.get(in.readInt());
    }

    /**
     * Prefers the in-memory copy and otherwise loads by cidpu, so the result can change after
     * setSyncData(null) deletes the stored copy.
     */
    public SyncData getSyncData() {
        if (syncData != null) {
            return syncData;
        } else {
            return SyncData.load(getCidpu());
        }
    }

    /**
     * Emits a state event on every call. The PIN subject fires only for true.
     */
    public void setPinCodeRequested(boolean pinCodeRequested) {
        this.pinCodeRequested = pinCodeRequested;
        stateSubject.onNext(true);
        if (pinCodeRequested) {
            pinRequestedSubject.onNext(true);
        }
    }

    /**
     * Prefers the in-memory secret and otherwise loads by cidpu. After setTrxSyncSecret(null)
     * deletes the stored copy, this returns whatever TrxSyncSecret.load gives.
     */
    public TrxSyncSecret getTrxSyncSecret() {
        if (trxSyncSecret != null) {
            return trxSyncSecret;
        } else {
            return TrxSyncSecret.load(getCidpu());
        }
    }

    /**
     * Emits a state event on every call, even when the flag does not change.
     */
    public void setAround(boolean isAround) {
        this.around = isAround;
        stateSubject.onNext(true);
    }

    /**
     * Matches vehicles by the cidpu in the key metadata, the same value hashCode decodes.
     */
    @Override
    public boolean equals(Object another) {
        if (another == null) {
            return false;
        }
        InternalVehicle tmp = (InternalVehicle) another;
        return keyMetaData.getCidpu().equals(tmp.getVirtualKey().getCidpu());
    }

    public TrxSynchronizationState getPreviousTrxSynchronizationState() {
        return previousTrxSynchronizationState;
    }

    /**
     * Only logs and stores. setWelcomeSent(false) also calls this with false.
     */
    public void setWelcomeDone(boolean welcomeDone) {
        LogManager.i(LOG_TAG, "isWelcomeDone = " + Boolean.toString(welcomeDone));
        this.welcomeDone = welcomeDone;
    }

    public boolean isAwaitingPin() {
        return awaitingPin;
    }

    @Override
    public CalibrationStatus getCalibrationStatus() {
        return calibrationStatus;
    }

    @Override
    public String getCidpu() {
        // When the key's cidpu is empty, it falls back to a label with the transceiver's MAC
        // address, or a plain label if no transceiver is known.
        if (!keyMetaData.getCidpu().equals("")) {
            return keyMetaData.getCidpu();
        } else if (trx != null) {
            return "Unknown: " + trx.getMacAddress();
        } else {
            return "Unknown";
        }
    }

    @Override
    public String getCommunicationProtocolVersion() {
        return communicationProtocolVersion;
    }

    /**
     * Without a transceiver, this reports NOT_IN_RANGE regardless of the stored status.
     */
    @Override
    public CommunicationStatus getCommunicationStatus() {
        if (trx == null) {
            previousCommunicationStatus = CommunicationStatus.NOT_IN_RANGE;
            return CommunicationStatus.NOT_IN_RANGE;
        }
        return communicationStatus;
    }

    @Override
    public DiagnosticData getDiagnosticData() {
        return diagnosticData;
    }

    @Override
    public DoorsStatus getDoorsStatus() {
        return doorsStatus;
    }

    @Override
    public EngineStatus getEngineStatus() {
        return engineStatus;
    }

    @Override
    public LockStatus getFrontLeftDoorLock() {
        return frontLeftDoorLock;
    }

    @Override
    public DoorsStatus getFrontLeftDoorStatus() {
        return frontLeftDoorStatus;
    }

    @Override
    public LockStatus getFrontRightDoorLock() {
        return frontRightDoorLock;
    }

    @Override
    public DoorsStatus getFrontRightDoorStatus() {
        return frontRightDoorStatus;
    }

    @Override
    public IgnitionState getIgnitionState() {
        return ignitionState;
    }

    @Override
    public InsyncData getInsyncData() {
        return insyncData;
    }

    @Override
    public CommandInfo getLastCommandInfo() {
        return lastCommandInfo;
    }

    /**
     * Returns UNKNOWN while no transceiver has been seen, even if a status was unparceled.
     */
    @Override
    public LockStatus getLockStatus() {
        if (trx == null) {
            return LockStatus.UNKNOWN;
        } else {
            return lockStatus;
        }
    }

    /**
     * Returns a fixed label until a transceiver is known, and otherwise the mode's string form.
     */
    @Override
    public String getMode() {
        if (trx == null) {
            return "Unknown";
        } else {
            return scanMode.toString();
        }
    }

    @Override
    public PairState getPairState() {
        return pairState;
    }

    @Override
    public InBlueLibError getPreAuthenticatedErrorStatus() {
        return preAuthenticatedErrorStatus;
    }

    @Override
    public LockStatus getRearLeftDoorLock() {
        return rearLeftDoorLock;
    }

    @Override
    public DoorsStatus getRearLeftDoorStatus() {
        return rearLeftDoorStatus;
    }

    @Override
    public LockStatus getRearRightDoorLock() {
        return rearRightDoorLock;
    }

    @Override
    public DoorsStatus getRearRightDoorStatus() {
        return rearRightDoorStatus;
    }

    /**
     * Returns -1 as the no-transceiver marker. Otherwise it gives the last antenna-one reading,
     * which may be older than antenna two's.
     */
    @Override
    public float getRssiAntennaOne() {
        if (trx == null) {
            return -1;
        } else {
            return rssiAntennaOne;
        }
    }

    @Override
    public float getRssiAntennaTwo() {
        if (trx == null) {
            return -1;
        } else {
            return rssiAntennaTwo;
        }
    }

    @Override
    public ArrayList<byte[]> getSpPairedList() {
        return spPairedList;
    }

    @Override
    public DoorsStatus getTrunkAjarStatus() {
        return trunkAjarStatus;
    }

    @Override
    public LockStatus getTrunkLockStatus() {
        return trunkLockStatus;
    }

    @Override
    public TrxInfo getTrxInfo() {
        return trxInfo;
    }

    @Override
    public InBlueLib.IBException getTrxLastSynchronizationError() {
        return trxLastSyncError;
    }

    @Override
    public TrxSynchronizationState getTrxSynchronizationState() {
        return trxSynchronizationState;
    }

    @Override
    public VirtualKey getVirtualKey() {
        return keyMetaData;
    }

    /**
     * Clearing the sent flag also clears welcomeDone, so a done welcome cannot outlive its sent
     * flag. Setting it true leaves welcomeDone as it is.
     */
    public void setWelcomeSent(boolean welcomeSent) {
        LogManager.i(LOG_TAG, "isWelcomeSent = " + Boolean.toString(welcomeSent));
        this.welcomeSent = welcomeSent;
        if (!welcomeSent) {
            setWelcomeDone(false);
        }
    }

    public boolean isWelcomeSent() {
        return welcomeSent;
    }


    @Override
    public int hashCode() {
        // Decodes the metadata cidpu as hex and hashes the bytes, so two vehicles that equals
        // matches also share a hash.
        return Arrays.hashCode(Utils.hexStringToByteArray(getVirtualKey().getCidpu()));
    }


    /**
     * Exposes the subject as a plain Observable. Being a PublishSubject, it delivers only events
     * raised after subscription.
     */
    public Observable<Boolean> getCommandInfoObservable() {
        return commandInfoSubject;
    }

    /**
     * Emits a state event on every call. Reaching the start position while a PIN is awaited marks
     * the welcome as sent directly, without the log and reset in setWelcomeSent.
     */
    public void setOnStartPosition(boolean onStartPosition) {
        this.onStartPosition = onStartPosition;
        stateSubject.onNext(true);
        if (awaitingPin && onStartPosition) {
            welcomeSent = true;
        }
    }

    @Override
    public boolean isAround() {
        return around;
    }

    @Override
    public boolean isCustomStatus1Enabled() {
        return customStatus1Enabled;
    }

    @Override
    public boolean isCustomStatus2Enabled() {
        return customStatus2Enabled;
    }

    @Override
    public boolean isCustomStatus3Enabled() {
        return customStatus3Enabled;
    }

    @Override
    public DoorsStatus isHoodOpened() {
        return hoodOpened;
    }

    @Override
    public boolean isKeyFixed() {
        return keyFixed;
    }

    @Override
    public boolean isOnStartPosition() {
        return onStartPosition;
    }

    @Override
    public boolean isPinCodeRequested() {
        return pinCodeRequested;
    }

    @Override
    public boolean isWelcomeDone() {
        return welcomeDone;
    }

    /**
     * Late subscribers miss earlier PIN requests, since the subject does not replay.
     */
    public Observable<Boolean> getPinRequestedObservable() {
        return pinRequestedSubject;
    }

    /**
     * Only stores the flag. setInRange(false) clears it, and setOnStartPosition reads it.
     */
    public void setAwaitingPin(boolean awaitingPin) {
        this.awaitingPin = awaitingPin;
    }

    /**
     * Delivers scan events raised after subscription only.
     */
    public Observable<Boolean> getScanUpdateObservable() {
        return scanUpdateSubject;
    }

    /**
     * Delivers state events raised after subscription only. Subscribers read the new values
     * through the getters.
     */
    public Observable<Boolean> getStateObservable() {
        return stateSubject;
    }

    /**
     * Afterwards getTrxLastSynchronizationError returns null until the next
     * setTrxLastSynchronizationError.
     */
    public void clearTrxLastSynchronizationError() {
        this.trxLastSyncError = null;
    }

    /**
     * Sends onComplete to every subscriber of the four subjects. Later onNext calls from the
     * setters and updateFromTrx reach no one.
     */
    public void completeSubjects() {
        stateSubject.onComplete();
        scanUpdateSubject.onComplete();
        pinRequestedSubject.onComplete();
        commandInfoSubject.onComplete();
    }

}
