/*
 * Runs one exchange of application messages with a vehicle as a state machine over
 * CommunicationAccess, using a single state field that the connection callbacks and the message
 * handlers read and write. Once the link is authenticated, onConnectionChanged arms a 750 ms
 * timeout and waits for the result message. Each later payload goes through processReceivedData to
 * processAppMessage, which cancels the timeout, parses the payload as the message type the current
 * state expects and hands it to a handler. Each handler publishes data or an error, then either
 * waits again with a fresh timeout or returns to IDLE. Pairing starts from processPairing instead.
 * Timeouts, disconnects and stops turn the current state into an error and reset to IDLE.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v4;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessCommand;
import com.jallazo.inblue.sdk.vehiclemanager.access.CommunicationAccess;
import com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.InSyncMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.PinRequestMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.RemoteDiagnosticMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.ResultMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.SynchroRequestMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.SynchroResponseMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.TrxInfoMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v4.messages.VirtualKeyInfoMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v4.messages.VirtualKeyInformationMessage;
import com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingKeys;
import com.jallazo.inblue.sdk.virtualkeymanager.Sidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.SyncData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.nio.charset.StandardCharsets;

public class CommunicationAccessV4 extends CommunicationAccess {
    private static final String TAG                    = "IBL/InBlue.CommunicationAccess";
    /**
     * Delay armed each time the machine waits for a vehicle message; when it expires before
     * cancelTimeout runs, onTimeout reports an error chosen by the state.
     */
    private static final int    APPLICATION_TIMEOUT_MS = 750;
    /**
     * In IDLE no message is expected, and processAppMessage ignores any payload that arrives.
     */
    private CommunicationState state = CommunicationState.IDLE;

    @Override
    public void onConnectionChanged(final InBlueConnection connection) {
        final InBlueComLib.ConnectionStatus connectionStatus = connection.getConnectionStatus();
        // Any status other than AUTHENTICATED ends up in IDLE, so a disconnect or any other status
        // drops whatever wait was in progress.
        CommunicationState newState = CommunicationState.IDLE;
        if (connectionStatus == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            startTimeout(APPLICATION_TIMEOUT_MS);
            newState = CommunicationState.WAIT_APP_MESSAGE_ZERO;
        } else {
            if (connectionStatus == InBlueComLib.ConnectionStatus.DISCONNECTED) {
                // A disconnect while waiting for vehicle status is reported as missing status
                // data; a disconnect in any other state is silent here.
                if (state == CommunicationState.WAIT_APP_MESSAGE_FOUR) {
                    publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
                }
            }
        }
        state = newState;
    }

    @Override
    public byte[] processReceivedData(final InBlueConnection connection,
                                      final InBlueComLib.ApplicationId applicationId,
                                      final AccessCommand accessCommand,
                                      final byte[] payload) {
        // The connection is stored on every received packet, before parsing, so the publish calls
        // the handlers make use the connection that delivered this payload.
        setConnection(connection);
        // Starts empty and processAppMessage always returns an empty array, so no reply bytes go
        // back to the connection from this path, even when parsing fails.
        byte[] result = new byte[0];
        try {
            result = processAppMessage(applicationId, accessCommand, payload);
        } catch (final Exception exception) {
            LogManager.e(TAG, "Error in message parsing, going to idle", exception);
            state = CommunicationState.IDLE;
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }
        LogManager.d(TAG, "processReceivedData ending state: " + state);
        return result;
    }


    @Override
    public byte[] processPairing(final InBlueConnection connection, final String pairingIdentifier, final InBlueComLib.PairingEvent pairingEvent, final Sidpu sidpu) {
        byte[] result = new byte[0];
        // Only a successful pairing event sends a request; every other event resets to IDLE,
        // returns empty bytes and publishes no error.
        switch (pairingEvent) {
            case SUCCESS:
                result = startPairing(connection, pairingIdentifier, sidpu);
                break;

            default:
                state = CommunicationState.IDLE;
                break;
        }
        return result;
    }

    @Override
    public byte[][] decodeActions(final SyncData syncData) {
        byte[][] result;
        // The sync data bytes are wrapped in one synchro response message, so the returned array
        // always holds exactly one payload.
        final SynchroResponseMessage synchroResponseMessage = new SynchroResponseMessage.SynchroResponseBuilder().setData(syncData.toBytes()).build();
        result = new byte[1][];
        result[0] = synchroResponseMessage.getPayload();
        return result;
    }

    @Override
    protected void onTimeout() {
        LogManager.i(TAG, "Timeout: ");
        final InBlueLibError error;
        // For example, a timeout while in WAIT_APP_MESSAGE_SEVEN publishes
        // DIAGNOSTIC_DATA_NOT_RECEIVED, while one in WAIT_APP_MESSAGE_ZERO or IDLE publishes
        // TIMEOUT_OCCURRED.
        if (state == CommunicationState.WAIT_APP_MESSAGE_FOUR) {
            error = InBlueLibError.INSYNC_NOT_RECEIVED;
        } else if (state == CommunicationState.WAIT_APP_MESSAGE_SEVEN) {
            error = InBlueLibError.DIAGNOSTIC_DATA_NOT_RECEIVED;
        } else {
            error = InBlueLibError.TIMEOUT_OCCURRED;
        }
        publishError(error);
        state = CommunicationState.IDLE;
    }

    @Override
    protected void onCommunicationStopped() {
        LogManager.i(TAG, "Communication stopped => move to IDLE state");
        // A stop in IDLE publishes nothing; a stop during any other wait reports an interrupted
        // link, or missing status data if status was expected.
        if (state == CommunicationState.WAIT_APP_MESSAGE_FOUR) {
            publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
        } else if (state != CommunicationState.IDLE) {
            publishError(InBlueLibError.CONNECTION_INTERRUPTED_BLE);
        }
        state = CommunicationState.IDLE;
    }

    private byte[] processAppMessage(
            final InBlueComLib.ApplicationId applicationId,
            final AccessCommand accessCommand,
            final byte[] payload) throws Exception {
        byte[] result = new byte[0];

        // Cancelled before dispatch so the old wait cannot fire while a handler runs; handlers
        // that expect another message arm a new timeout themselves.
        cancelTimeout();
        // The state alone picks the parser, so a payload that does not fit the expected message
        // type throws and is caught in processReceivedData.
        switch (state) {
            case WAIT_APP_MESSAGE_ZERO:
                handleAppMessageZero(new ResultMessage(payload), accessCommand);
                break;
            case WAIT_APP_MESSAGE_TWO:
                handleAppMessageTwo(new PinRequestMessage(payload));
                break;
            case WAIT_APP_MESSAGE_THREE:
                handleTimeSyncRequest(new SynchroRequestMessage(payload));
                break;
            case WAIT_APP_MESSAGE_FOUR:
                handleVehicleStatus(new InSyncMessage(payload));
                break;
            case WAIT_APP_MESSAGE_SIX:
                handleTrxInfo(new TrxInfoMessage(payload));
                break;
            case WAIT_APP_MESSAGE_SEVEN:
                handleDiagnosticData(new RemoteDiagnosticMessage(payload));
                break;
            case WAIT_MESSAGE_FOURTEEN:
                publishPairingEvent(new VirtualKeyInformationMessage(payload));
                break;
            default:
                break;
        }
        return result;
    }

    private byte[] startPairing(final InBlueConnection connection, final String pairingIdentifier, final Sidpu sidpuData) {
        final byte[] payload;
        // The null check runs first, so getScanInfo is never called without a device; when the
        // scan info reports the protocol version named by the constant, no pairing request is sent
        // and the exchange ends at once with NO_ERROR.
        if (connection.getDevice() == null || connection.getDevice().getScanInfo().getVersion() == ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
            state = CommunicationState.IDLE;
            payload = new byte[0];
            publishError(InBlueLibError.NO_ERROR);
        } else {
            // The response to this request is parsed as a VirtualKeyInformationMessage by
            // processAppMessage.
            state = CommunicationState.WAIT_MESSAGE_FOURTEEN;
            payload = buildPairingRequest(pairingIdentifier, sidpuData);
        }
        return payload;
    }

    private void handleVehicleStatus(final InSyncMessage payload) {
        // Copies the parsed status fields into InsyncData one for one, except engine running,
        // which is always set to false whatever the payload holds.
        final InsyncData data = new InsyncData.Builder().setLockStatus(payload.isLocked())
                                                        .setFuelLevel(payload.getFuelLevel())
                                                        .setIgnitionStatus(payload.isIgnitionOn())
                                                        .setEngineRunning(false)
                                                        .setBatteryLevel(payload.getBatteryLevel())
                                                        .setServiceStatus(payload.isServiceRequired())
                                                        .setFrontLeftDoorState(payload.isFrontLeftDoorOpen())
                                                        .setFrontRightDoorState(payload.isFrontRightDoorOpen())
                                                        .setRearLeftDoorState(payload.isRearLeftDoorOpen())
                                                        .setRearRightDoorState(payload.isRearRightDoorOpen())
                                                        .setTrunkState(payload.isTrunkOpen())
                                                        .setHoodState(payload.isHoodOpen())
                                                        .setRearWindowState(payload.isRearWindowOpen())
                                                        .setTireFrontLeftPressure(payload.getTireFrontLeftPressure())
                                                        .setTireFrontRightPressure(payload.getTireFrontRightPressure())
                                                        .setTireRearRightPressure(payload.getTireRearRightPressure())
                                                        .setTireRearLeftPressure(payload.getTireRearLeftPressure())
                                                        .setDistanceToNextMaintenanceService(payload.getDistanceToNextMaintenanceService())
                                                        .setTotalDistanceDriven(payload.getTotalDistanceDriven())
                                                        .setLatitude(payload.getLatitude())
                                                        .setLongitude(payload.getLongitude()).build();
        publishInsyncData(data);
        // Not the end yet: the vehicle manager keeps the link for a key with the remote
        // diagnostic right, whose diagnostic message follows, with its own timeout.
        publishError(InBlueLibError.CHECK_FOR_REMOTE_DIAGNOSTIC);
        // The state must be set before the timeout is armed, so that an expiry reports missing
        // diagnostic data rather than a generic timeout.
        state = CommunicationState.WAIT_APP_MESSAGE_SEVEN;
        startTimeout(APPLICATION_TIMEOUT_MS);
    }

    private void handleDiagnosticData(
            final RemoteDiagnosticMessage payload) {
        // Ends the exchange: the diagnostics are published, then NO_ERROR, then the state returns
        // to IDLE.
        publishDiagnostics(payload.toDiagnosticData());
        publishError(InBlueLibError.NO_ERROR);
        state = CommunicationState.IDLE;
    }

    private void handleTrxInfo(final TrxInfoMessage payload) {
        // The two word byte arrays from the message become the two fields of TrxInfo, in that
        // order.
        publishTrxInfo(new TrxInfo(payload.getFirstWordBytes(), payload.getSecondWordBytes()));
        publishError(InBlueLibError.NO_ERROR);
        state = CommunicationState.IDLE;
    }

    private void handleTimeSyncRequest(final SynchroRequestMessage payload) {
        // The sync secret bytes from the request are published before NO_ERROR closes the
        // exchange.
        publishTrxSyncSecret(payload.getData());
        publishError(InBlueLibError.NO_ERROR);
        state = CommunicationState.IDLE;
    }

    private void handleAppMessageTwo(final PinRequestMessage payload) {
        // The order here differs from the other handlers: the state is reset and NO_ERROR is
        // published before the PIN data goes out.
        state = CommunicationState.IDLE;
        publishError(InBlueLibError.NO_ERROR);
        publishData(payload.getPin());
    }

    /**
     * Only OK, TSR_EXPIRED and TIME_SYNC_INFO_REQUEST keep the exchange open, each moving to a new
     * wait state with a fresh timeout; each listed error code resets to IDLE and publishes its
     * error, and a code matched by no case leaves the state unchanged.
     */
    private void handleAppMessageZero(final ResultMessage parsedPayload, final AccessCommand accessCommand) {
        final ResultMessage.ResultCode result = parsedPayload.getResultCode();
        LogManager.d(TAG, "handleAppMessageZero result: " + result.toString());
        switch (result) {
            case OK:
                // For example, OK for a GET_TRX_INFO command waits for the TrxInfo message, while
                // OK for any other command waits for vehicle status.
                if (accessCommand == AccessCommand.GET_TRX_INFO) {
                    state = CommunicationState.WAIT_APP_MESSAGE_SIX;
                } else {
                    state = CommunicationState.WAIT_APP_MESSAGE_FOUR;
                }
                startTimeout(APPLICATION_TIMEOUT_MS);
                break;
            case TSR_EXPIRED:
                state = CommunicationState.WAIT_APP_MESSAGE_TWO;
                startTimeout(APPLICATION_TIMEOUT_MS);
                break;
            case TIME_SYNC_INFO_REQUEST:
                state = CommunicationState.WAIT_APP_MESSAGE_THREE;
                startTimeout(APPLICATION_TIMEOUT_MS);
                break;
            case KEY_OUTDATED:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.KEY_IS_EXPIRED);
                break;
            case KEY_NOT_YET_ACTIVE:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.KEY_NOT_YET_ACTIVE);
                break;
            case COMMAND_RIGHTS_REFUSED:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.RIGHTS_REFUSED);
                break;
            case PIN_CODE_EXCEEDED:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.PIN_CODE_EXCEEDED);
                break;
            case SYNC_ALREADY_ONGOING:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.SYNC_ALREADY_ONGOING);
                break;
            case WRONG_CHALLENGE:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.WRONG_CHALLENGE);
                break;
            case REPEATED_CHALLENGE:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.REPEATED_CHALLENGE);
                break;
            case UNKNOWN_ERROR:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.UNKNOW_BLE_ERROR);
                LogManager.e(TAG, "Unknown error in AppMessageZero: result = " + result.toString());
                break;
            default:
                break;
        }
    }

    private void publishPairingEvent(final VirtualKeyInformationMessage virtualKeyInfo) {
        // PairingKeys takes the third key, the fourth key and the body, in that order; the first
        // two keys of the message are not used here.
        final PairingKeys keys = new PairingKeys(virtualKeyInfo.getThirdKey(), virtualKeyInfo.getFourthKey(), virtualKeyInfo.getBody());
        publishPairingEvent(keys);
        // Pairing ends here: IDLE is set before NO_ERROR closes the exchange.
        state = CommunicationState.IDLE;
        publishError(InBlueLibError.NO_ERROR);
    }

    private byte[] buildPairingRequest(final String pairingIdentifier, final Sidpu sidpudata) {
        // The Sidpu bytes go in as the first key and the UTF-8 bytes of the identifier as the
        // second; a null identifier throws NullPointerException.
        return new VirtualKeyInfoMessage.VirtualKeyInfoMessageBuilder().withKey(sidpudata.toBytes()).withSecondKey(pairingIdentifier.getBytes(StandardCharsets.UTF_8)).build().getPayload();
    }

    /**
     * Each non-IDLE value tells processAppMessage which message class to parse the next payload
     * as.
     */
    private enum CommunicationState {
        IDLE,
        WAIT_APP_MESSAGE_ZERO,
        WAIT_APP_MESSAGE_TWO,
        WAIT_APP_MESSAGE_THREE,
        WAIT_APP_MESSAGE_FOUR,
        WAIT_APP_MESSAGE_SIX,
        WAIT_APP_MESSAGE_SEVEN,
        WAIT_MESSAGE_FOURTEEN
    }
}
