/*
 * Simulates each transceiver's time synchronization. A static table holds one mock per transceiver
 * id, and static flags set by configure decide whether the mock is on, whether it awaits a
 * synchronization and which error it forces. Each mock steps through
 * Vehicle.TrxSynchronizationState values on a 200 ms timer and reports every state to
 * MIBVehicleTimeSynchroManager, until nextState gives no successor. A successful run clears the
 * waiting flag for all mocks; reset cancels every timer and switches everything off.
 */
package com.obvobex.sdk;

import com.jallazo.inblue.sdk.Vehicle;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Built-in mock of the vehicle time synchronization, set by
 * {@link MIBManager#enableMockTimeSynchronization}. Each transceiver gets a simulated
 * synchronization state in place of the inblue one, and the synchronization runs through these
 * states without the inblue layer and its time server.
 * While the mock awaits a synchronization (the simulated transceivers are desynchronized), no
 * command reaches the inblue layer: it fails with TRX_DESYNCHRONIZED. A transceiver reached in
 * proximity then asks for its synchronization, and a successful one ends the wait.
 */
public class MIBVehicleTimeSynchroInblueMock {

    /**
     * Error forced on the simulated synchronization.
     */
    public enum Error {
        /**
         * The time server answers with an error.
         */
        VEHICLE_TIME_SYNCHRO_ERROR,
        /**
         * The time server never answers: the synchronization times out.
         */
        VEHICLE_TIME_SYNCHRO_TIMEOUT
    }

    private static final String TAG = "MIBVehicleTimeSynchroInblueMock";
    /**
     * Time in ms spent in each simulated state.
     */
    private static final int STEP_DELAY = 200;
    /**
     * One mock per transceiver id, made lazily by get; the Hashtable and the synchronized static
     * methods guard it.
     */
    private static final Hashtable<String, MIBVehicleTimeSynchroInblueMock> mocks = new Hashtable<>();
    /**
     * Shared by every mock: the waiting flag and the forced error apply to all transceivers at
     * once.
     */
    private static boolean enabled;
    private static boolean awaitingSynchro;
    private static Error forcedError;

    private Vehicle.TrxSynchronizationState trxState = Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING;
    /**
     * The pending step. There is at most one per mock, because setTrxState cancels it before
     * scheduling another.
     */
    private DelayedAction nextStep;

    /**
     * @param timeServerRequestIsDeactivated true enables the mock: the synchronization is simulated, without any
     *                                       time server request; false disables it
     * @param doNotSynchronizeActivationStatus true: the simulated transceivers are not synchronized, they await a
     *                                         synchronization
     * @param errorReturned the error the simulated synchronization ends with, null for none
     */
    static synchronized void configure(boolean timeServerRequestIsDeactivated, boolean doNotSynchronizeActivationStatus, Error errorReturned) {
        MIBLog.info(TAG, "Mock enabled: " + timeServerRequestIsDeactivated + ", awaiting synchro: " + doNotSynchronizeActivationStatus + ", error: " + errorReturned);
        enabled = timeServerRequestIsDeactivated;
        awaitingSynchro = doNotSynchronizeActivationStatus;
        forcedError = errorReturned;
    }

    /**
     * Disables the mock and forgets the simulated states.
     */
    static synchronized void reset() {
        for (MIBVehicleTimeSynchroInblueMock mock : new ArrayList<>(mocks.values())) {
            mock.resetMock();
        }
        mocks.clear();
        enabled = false;
        awaitingSynchro = false;
        forcedError = null;
    }

    static boolean isEnabled() {
        return enabled;
    }

    static boolean isMockAwaitingSynchro() {
        // Waiting counts only while the mock is enabled.
        return enabled && awaitingSynchro;
    }

    static Error getForcedError() {
        return forcedError;
    }

    /**
     * The mock of this transceiver, created on the first call.
     */
    static synchronized MIBVehicleTimeSynchroInblueMock get(String trxId) {
        MIBVehicleTimeSynchroInblueMock mock = mocks.get(trxId);
        if (mock == null) {
            mock = new MIBVehicleTimeSynchroInblueMock();
            mocks.put(trxId, mock);
        }
        return mock;
    }

    /**
     * vehicle is not read: the simulated state is the same whichever vehicle asks.
     */
    Vehicle.TrxSynchronizationState getTrxState(MIBVehicle vehicle) {
        return trxState;
    }

    /**
     * Moves the simulated transceiver to this state, schedules the next one and reports the change
     * to the synchronization manager (which no longer follows the inblue state).
     */
    void setTrxState(final MIBVehicle vehicle, Vehicle.TrxSynchronizationState state) {
        // Cancels the previous step first, so a state set from outside (start, proximity) replaces
        // the running sequence instead of running beside it.
        resetMock();
        trxState = state;
        if (state == Vehicle.TrxSynchronizationState.SYNCHRONIZATION_DONE) {
            // Ends the wait for every transceiver, since the flag is static.
            awaitingSynchro = false;
        }
        final Vehicle.TrxSynchronizationState next = nextState(state);
        if (next != null) {
            // The step calls this method again with the successor, which chains the sequence until
            // nextState returns null.
            nextStep = new DelayedAction(() -> setTrxState(vehicle, next), STEP_DELAY);
        }
        // The manager is told last, so it reads the new state.
        MIBVehicleTimeSynchroManager.getOrCreate(vehicle.getTransceiverID()).onTrxStateUpdated(vehicle);
    }

    /**
     * Stops the simulated synchronization of this transceiver.
     */
    void resetMock() {
        if (nextStep != null) {
            nextStep.cancel();
        }
        trxState = Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING;
    }

    /**
     * A desynchronized transceiver in proximity asks for its synchronization.
     */
    void onMockProximityReached(MIBVehicle vehicle) {
        // A mock already in a sequence ignores proximity; TRX_ASK_FOR_SYNCHRONIZATION then stays
        // until start is called.
        if (trxState == Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING) {
            setTrxState(vehicle, Vehicle.TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION);
        }
    }

    MIBException getSimulatedException() {
        // Enum.valueOf throws unless MIBError.Name has a constant with the same name as the forced
        // error.
        return forcedError == null ? null : new MIBException(MIBError.Name.valueOf(forcedError.name()));
    }

    /**
     * Starts the simulated synchronization.
     */
    void start(MIBVehicle vehicle) {
        setTrxState(vehicle, Vehicle.TrxSynchronizationState.REQUESTING_TA_FIFO_FOR_UPDATE);
    }

    /**
     * The states of a successful synchronization follow each other; the forced error is raised
     * while waiting for the time server. Null: the state stays.
     */
    private static Vehicle.TrxSynchronizationState nextState(Vehicle.TrxSynchronizationState state) {
        switch (state) {
            case NOT_SYNCHRONIZING:
            case TRX_ASK_FOR_SYNCHRONIZATION:
            case SYNCHRONIZATION_INFO:
                return null;
            case SYNCHRONIZATION_DONE:
            case SYNCHRONIZATION_ERROR:
                return Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING;
            case TA_FIFO_UPDATE_DONE:
                return Vehicle.TrxSynchronizationState.REQUESTING_TRX_FOR_SYNC_DATA;
            // With no forced error this case falls through to default. A timeout returns null, so
            // the state stays WAIT_FOR_SERVER_ANSWER with no further step. Any other error leads
            // to SYNCHRONIZATION_ERROR and, 200 ms later, to NOT_SYNCHRONIZING.
            case WAIT_FOR_SERVER_ANSWER:
                if (forcedError == Error.VEHICLE_TIME_SYNCHRO_TIMEOUT) {
                    return null;
                } else if (forcedError != null) {
                    return Vehicle.TrxSynchronizationState.SYNCHRONIZATION_ERROR;
                }
            default:
                // Follows the enum's declaration order; the last constant has no successor, so it
                // must be one of the cases above.
                return Vehicle.TrxSynchronizationState.values()[state.ordinal() + 1];
        }
    }
}
