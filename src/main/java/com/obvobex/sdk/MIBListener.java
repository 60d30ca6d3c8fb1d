package com.obvobex.sdk;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the notifications of the MIB SDK.
 * Every callback does nothing by default; override the ones you need.
 */
public class MIBListener {
    static final String TAG = "MIBListener";

    // -----------------------------------------------------------------------------------------------------------------
    // Logging of the notifications sent to the listener
    // -----------------------------------------------------------------------------------------------------------------
    static void logOnBleScanStatus(MIBBleManager.MIBBleScanStatus status, MIBException error) {
        // Called just before the listener's onBleScanStatus; a null status throws here, while a
        // null error is printed as "null".
        MIBLog.info(TAG, "Notify listener with onBleScanStatus:\n" +
                "status = " + status.name() +
                "\nerror = " + (error == null ? "null" : error));
    }

    /**
     * The vehicle and error may be null here, but actionType and cmdStatus are dereferenced via
     * name() and must not be null.
     */
    static void logOnCommandProcessed(MIBVehicle mibVehicle, MIBCommand.ActionType actionType, MIBCommand.CommandStatus cmdStatus, MIBException error) {
        MIBLog.info(TAG, "Notify listener with onCommandProcessed:" +
                "\nmibVehicle = " + (mibVehicle != null ? mibVehicle.toString() : "null") +
                "\nactionType = " + actionType.name() +
                "\ncmdStatus = " + cmdStatus.name() +
                "\nerror = " + (error == null ? "null" : error));
    }

    /**
     * Unlike logOnCommandProcessed, this calls toString() on the vehicle directly, so a null
     * vehicle throws before the listener is notified.
     */
    static void logOnCommandSent(MIBVehicle mibVehicle, MIBCommand.ActionType actionType) {
        MIBLog.info(TAG, "Notify listener with onCommandSent:" +
                "\nmibVehicle = " + mibVehicle.toString() +
                "\nactionType = " + actionType.name());
    }

    /**
     * Error may be null, which is printed as "null", so it is safe to log a notification without
     * an exception.
     */
    static void logOnError(MIBException error) {
        MIBLog.info(TAG, "Notify listener with onError: " +
                "\nerror = " + (error == null ? "null" : error));
    }

    /**
     * keyUserId is concatenated as is, so a null id prints "null" rather than throwing.
     */
    static void logOnInitializeUserEnded(String keyUserId, MIBException error) {
        MIBLog.info(TAG, "Notify listener with onInitializeUserEnded:\n" +
                "keyUserId = " + keyUserId +
                "\nerror = " + (error == null ? "null" : error));
    }

    /**
     * The vehicle must not be null: toString() is called on it directly.
     */
    static void logOnKeyTimeRangeExpired(MIBVehicle mibVehicle) {
        MIBLog.info(TAG, "Notify listener with onKeyTimeRangeExpired:" +
                "\nmibVehicle = " + mibVehicle.toString());
    }

    /**
     * Same rule as logOnKeyTimeRangeExpired: a null vehicle throws a NullPointerException here.
     */
    static void logOnKeyTimeRangeAvailable(MIBVehicle mibVehicle) {
        MIBLog.info(TAG, "Notify listener with onKeyTimeRangeAvailable:" +
                "\nmibVehicle = " + mibVehicle.toString());
    }

    /**
     * The whole RemoteMessage is logged via toString(); a null message throws.
     */
    static void logOnPushReceived(RemoteMessage remoteMessage) {
        MIBLog.info(TAG, "Notify listener with onPushReceived:" +
                "\nremoteMessage = " + remoteMessage.toString());
    }

    /**
     * Takes no arguments, so this log line never fails.
     */
    static void logOnReadyToSendCommand() {
        MIBLog.info(TAG, "Notify listener with onReadyToSendCommand.");
    }

    /**
     * Each key list may be null and prints "null"; status is concatenated, so a null status also
     * prints "null" instead of throwing.
     */
    static void logOnRefreshKeys(MIBTa.KeyRetryStatus status, ArrayList<MIBKey> receivedKeys, ArrayList<MIBKey> awaitedKeys, ArrayList<MIBKey> plannedKeys, MIBException error) {
        MIBLog.info(TAG, "Notify listener with onRefreshKeys:\n" +
                "status = " + status +
                "\nreceivedKeys = " + (receivedKeys != null ? receivedKeys.toString() : "null") +
                "\nawaitedKeys = " + (awaitedKeys != null ? awaitedKeys.toString() : "null") +
                "\nplannedKeys = " + (plannedKeys != null ? plannedKeys.toString() : "null") +
                "\nerror = " + (error == null ? "null" : error));
    }

    /**
     * Progression is logged as given, with no range check.
     */
    static void logOnTAInstalling(int progression) {
        MIBLog.info(TAG, "Notify listener with onTAInstalling: " +
                "\nprogression = " + progression);
    }

    /**
     * Both arguments may be null: the status is concatenated and a null error prints "null".
     */
    static void logOnTAInstallationEnded(MIBTa.InstallationStatus progression, MIBException error) {
        MIBLog.info(TAG, "Notify listener with onTAInstallationEnded: " +
                "\nprogression = " + progression +
                "\nerror = " + (error == null ? "null" : error));
    }

    /**
     * Takes no arguments, so this log line never fails.
     */
    static void logOnTAReady() {
        MIBLog.info(TAG, "Notify listener with onTAReady");
    }

    /**
     * Both the vehicle and the table must be non-null, since toString() is called on each.
     */
    static void logOnVehicleAdded(MIBVehicle mibVehicle, MIBVehicleTable mibVehicles) {
        MIBLog.info(TAG, "Notify listener with onVehicleAdded:\n" +
                "mibVehicle = " + mibVehicle.toString() + "\n" +
                "mibVehicles = " + mibVehicles.toString());
    }

    /**
     * Same rule as logOnVehicleAdded: neither the vehicle nor the table may be null.
     */
    static void logOnVehicleRemoved(MIBVehicle mibVehicle, MIBVehicleTable mibVehicles) {
        MIBLog.info(TAG, "Notify listener with onVehicleRemoved:\n" +
                "mibVehicle = " + mibVehicle.toString() + "\n" +
                "mibVehicles = " + mibVehicles.toString());
    }

    /**
     * Only the transceiver ID is logged, not the full vehicle; the vehicle must not be null, while
     * status and error may be.
     */
    static void logOnVehicleTimeSynchronizationEnded(MIBVehicle mibVehicle, MIBVehicleTimeSynchroManager.State status, MIBException error, boolean isTimeSynchroMandatory) {
        MIBLog.info(TAG, "Notify listener with onVehicleTimeSynchronizationEnded:\n" +
                "vehicle = " + mibVehicle.getTransceiverID() +
                "\nstatus = " + status +
                "\nerror = " + (error == null ? "null" : error) +
                "\nisTimeSynchroMandatory = " + isTimeSynchroMandatory);
    }

    /**
     * The vehicle and state must not be null: getTransceiverID() and name() are called on them.
     */
    static void logOnVehicleTimeSynchronizing(MIBVehicle mibVehicle, int progression, MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState state, boolean isTimeSynchroMandatory) {
        MIBLog.info(TAG, "Notify listener with onVehicleTimeSynchronizing: " +
                "\nmibVehicle = " + mibVehicle.getTransceiverID()+
                "\nprogression = " + progression +
                "\nstate = " + state.name() +
                "\nisTimeSynchroMandatory = " + isTimeSynchroMandatory);
    }

    /**
     * The vehicle, fields and table are all dereferenced via toString(), so none may be null.
     */
    static void logOnVehicleUpdated(MIBVehicle mibVehicle, MIBVehiclePropertyTable fields, MIBVehicleTable mibVehicles) {
        MIBLog.info(TAG, "Notify listener with onVehicleUpdated:\n" +
                "mibVehicle = " + mibVehicle.toString() +"\n" +
                "fields = " + fields.toString() + "\n" +
                "mibVehicles = " + mibVehicles.toString());
    }

    /**
     * A null error means the library initialized without error and prints "null".
     */
    static void logOnInitLibEnded(MIBException error) {
        MIBLog.info(TAG, "Notify listener with onInitLibEnded:\n" +
                "error = " + (error == null ? "null" : error));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Callbacks: override the ones you need, the defaults do nothing
    // -----------------------------------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------------------------------
    // -- BLE scan status
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies the BLE scanning status.
     * @param status : current BLE scanning status
     * @param error : optional error if some was raised
     */
    public void onBleScanStatus(MIBBleManager.MIBBleScanStatus status, MIBException error) {
    }

    // -----------------------------------------------------------------------------------------------------------------
    // -- Command Processing monitoring
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies the processing status of a command sent to a vehicle.
     * @param mibVehicle           : targeted vehicle
     * @param actionType           : action to perform
     * @param cmdStatus            : current status of the action
     * @param error                : optional error if some was raised
     */
    public void onCommandProcessed(MIBVehicle mibVehicle, MIBCommand.ActionType actionType, MIBCommand.CommandStatus cmdStatus, MIBException error) {
    }

    /**
     * Notifies that an action was sent to a vehicle.
     * @param mibVehicle : vehicle targeted by the action
     * @param actionType : action sent
     */
    public void onCommandSent(MIBVehicle mibVehicle, MIBCommand.ActionType actionType) {
    }

    // -----------------------------------------------------------------------------------------------------------------
    // -- Error monitoring
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies an error raised by the SDK.
     * @param error : the raised error
     */
    public void onError(MIBException error) {
    }

    // -----------------------------------------------------------------------------------------------------------------
    // -- Init
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies the end of the SDK initialization.
     * @param error : null on success, else the raised error
     */
    public void onInitLibEnded(MIBException error) {
    }

    // -----------------------------------------------------------------------------------------------------------------
    // -- InitializeUser time
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies the end of the user initialization.
     * @param keyUserId : key user identifier
     * @param error     : optional error if some was raised
     */
    public void onInitializeUserEnded(String keyUserId, MIBException error) {
    }

    // -----------------------------------------------------------------------------------------------------------------
    // -- Key Time Range
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies that the validity time range of a vehicle key has begun.
     * @param mibVehicle vehicle with a valid {@link MIBKey}
     */
    public void onKeyTimeRangeAvailable(MIBVehicle mibVehicle) {
    }

    /**
     * Notifies that the validity time range of a vehicle key has expired.
     * @param mibVehicle vehicle with an {@link MIBKey} time range validation that has expired
     */
    public void onKeyTimeRangeExpired(MIBVehicle mibVehicle) {
    }

    // -----------------------------------------------------------------------------------------------------------------
    // -- Notify Push Received
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies a received push message.
     * @param message  The content of the received message.
     */
    public void onPushReceived(RemoteMessage message) {
    }

    // -----------------------------------------------------------------------------------------------------------------
    // -- Is sending command ready
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies that commands can be sent.
     */
    public void onReadyToSendCommand() {
    }

    // -----------------------------------------------------------------------------------------------------------------
    // -- Refresh Keys events
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies the result of a key refresh.
     * @param status       : key retry status
     * @param receivedKeys : received keys
     * @param awaitedKeys  : awaited keys
     * @param plannedKeys  : planned keys
     * @param error        : optional error if some was raised
     */
    public void onRefreshKeys(MIBTa.KeyRetryStatus status, ArrayList<MIBKey> receivedKeys, ArrayList<MIBKey> awaitedKeys, ArrayList<MIBKey> plannedKeys, MIBException error) {
    }

    /**
     * Receives the log lines relayed by MIBLog when relaying to the listener is enabled; the
     * default does nothing.
     */
    public void onLog(MIBLog.Level level, String tag, String message, Throwable exception) {
        // Client can override
    }


    // -----------------------------------------------------------------------------------------------------------------
    // -- TA Installer events
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies the end of a TA installation.
     * @param status : Installation status.
     * @param error  : optional error if some was raised
     */
    public void onTAInstallationEnded(MIBTa.InstallationStatus status, MIBException error) {
    }

    /**
     * Progression is passed on from the installer unchanged, with no range check here.
     */
    public void onTAInstalling(int progression) {
    }

    /**
     * The default does nothing; override it to react when the TA becomes ready.
     */
    public void onTAReady() {
    }

    // -----------------------------------------------------------------------------------------------------------------
    // -- Vehicle time synchronisation
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies the end of a vehicle time synchronization.
     * @param mibVehicle     : targeted vehicle
     * @param status     : Time synchronization status
     * @param error      : optional error if some was raised
     * @param isMandatory: whether the time synchronization is mandatory
     */
    public void onVehicleTimeSynchronizationEnded(MIBVehicle mibVehicle, MIBVehicleTimeSynchroManager.State status, MIBException error, boolean isMandatory) {
    }

    /**
     * Notifies the progression of a vehicle time synchronization.
     * @param mibVehicle     : targeted vehicle
     * @param progression: current progression value
     * @param status     : Time synchronization state
     * @param isMandatory: whether the time synchronization is mandatory
     */
    public void onVehicleTimeSynchronizing(MIBVehicle mibVehicle, int progression, MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState status, boolean isMandatory){
    }

    // -----------------------------------------------------------------------------------------------------------------
    // -- Vehicle events
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * @param mibVehicle the vehicle that was added
     * @param mibVehicles collection of vehicles available for the user
     */
    public void onVehicleAdded(MIBVehicle mibVehicle, MIBVehicleTable mibVehicles) {
    }

    /**
     * @param mibVehicle the vehicle that was removed
     * @param mibVehicles collection of vehicles available for the user
     */
    public void onVehicleRemoved(MIBVehicle mibVehicle, MIBVehicleTable mibVehicles) {
    }

    /**
     * Notifies a change of vehicle attributes.
     * @param mibVehicle     : targeted vehicle
     * @param fields     : the updated properties of the vehicle
     * @param mibVehicles: collection of vehicles available for the user
     */
    public void onVehicleUpdated(MIBVehicle mibVehicle, MIBVehiclePropertyTable fields, MIBVehicleTable mibVehicles) {
    }

    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Notifies the current list of vehicles.
     * @param mibVehicleList : list of {@link MIBVehicle} available.
     */
    public void onUpdate(List<MIBVehicle> mibVehicleList) {
        // Client can override
    }
}
