/*
 * Runs a state machine for the v3 access exchange. Once the link reports AUTHENTICATED, it waits
 * for a result message. Depending on the pending command, it then waits for either a status
 * message or a paired-list message, parses it with its message class, publishes it to listeners
 * and returns to IDLE. A separate path, started by processPairing, sends an outgoing virtual key
 * frame and waits for the vehicle's key information reply. Every callback shares the single state
 * field: incoming bytes are read only according to it, and timeouts, disconnects and a stopped
 * link pick their error from it before resetting to IDLE.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v3;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessCommand;
import com.jallazo.inblue.sdk.vehiclemanager.access.CommunicationAccess;
import com.jallazo.inblue.sdk.vehiclemanager.access.v3.messages.InsyncMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v3.messages.OutgoingVirtualKeyMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v3.messages.PairedListMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v3.messages.ResultMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.v3.messages.VirtualKeyInformationMessage;
import com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingKeys;
import com.jallazo.inblue.sdk.virtualkeymanager.Sidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.SyncData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.nio.charset.StandardCharsets;

public class CommunicationAccessV3 extends CommunicationAccess {
    /**
     * Which reply is expected next. parseMessage picks the message class from this value, so a
     * packet arriving in IDLE is ignored, and a packet of the wrong kind fails its constructor's
     * length or type check.
     */
    private ConnectionState state = ConnectionState.IDLE;

    /**
     * Publishes the five 20-byte entries as a list, then reports success, and ends the exchange.
     */
    private void handlePairedList(PairedListMessage msg) {
        publishDataParts(Utils.tableByteToByteArray(msg.getEntries()));
        publishError(InBlueLibError.NO_ERROR);
        state = ConnectionState.IDLE;
    }

    private void handleInsync(InsyncMessage msg) {
        InsyncData insyncData;
        InsyncData.Builder builder = new InsyncData.Builder();
        // Ignition status is set to false whatever the message holds; every other field is copied
        // from the matching getter.
        builder.setLockStatus(msg.isLocked())
                .setFuelLevel(msg.getFuelLevel())
                .setIgnitionStatus(false)
                .setEngineRunning(msg.isEngineRunning())
                .setBatteryLevel(msg.getBatteryLevel())
                .setServiceStatus(msg.isServiceRequired())
                .setFrontLeftDoorState(msg.isFrontLeftDoorOpen())
                .setFrontRightDoorState(msg.isFrontRightDoorOpen())
                .setRearLeftDoorState(msg.isRearLeftDoorOpen())
                .setRearRightDoorState(msg.isRearRightDoorOpen())
                .setTrunkState(msg.isTrunkOpen())
                .setHoodState(msg.isHoodOpen())
                .setRearWindowState(msg.isRearWindowOpen())
                .setTireFrontLeftPressure(msg.getTireFrontLeftPressure())
                .setTireFrontRightPressure(msg.getTireFrontRightPressure())
                .setTireRearRightPressure(msg.getTireRearRightPressure())
                .setTireRearLeftPressure(msg.getTireRearLeftPressure())
                .setDistanceToNextMaintenanceService(msg.getDistanceToMaintenance())
                .setTotalDistanceDriven(msg.getTotalDistance())
                .setLatitude(msg.getLatitude())
                .setLongitude(msg.getLongitude());
        insyncData = builder.build();
        // Data is published before NO_ERROR, and the state returns to IDLE so that a later packet
        // is not parsed as another status message.
        publishInsyncData(insyncData);
        publishError(InBlueLibError.NO_ERROR);
        state = ConnectionState.IDLE;
    }

    private void handleResult(ResultMessage msg, AccessCommand command) {
        ResultMessage.ResultCode code = msg.getResultCode();
        LogManager.d("IBL/InBlue.CommunicationAccess", "handleMessageFour result: " + code.toString());
        // ResultCode.fromCode maps any unlisted byte to UNKNOWN_ERROR, so every received code
        // lands in one of these cases.
        switch (code) {
            case OK:
                // OK only means the command was accepted. GET_PAIRED_LIST next awaits the paired
                // list (type 15); any other command awaits the status message (type 5).
                if (command == AccessCommand.GET_PAIRED_LIST)
                    state = ConnectionState.WAIT_MESSAGE_FIFTEEN;
                else
                    state = ConnectionState.WAIT_MESSAGE_FIVE;
                // The timer started at authentication is restarted, so the follow-up message gets
                // a full TIMEOUT_MILLIS window.
                restartTimeout(TIMEOUT_MILLIS);
                break;
            case COMMAND_RIGHTS_REFUSED: {
                state = ConnectionState.IDLE;
                publishError(InBlueLibError.RIGHTS_REFUSED);
            }
            break;
            // Codes 1 to 6 and 0xFF all end the exchange with the generic BLE error.
            case UNKNOWN_ERROR:
            case UNUSED_1:
            case UNUSED_2:
            case UNUSED_3:
            case UNUSED_4:
            case UNUSED_5:
            case UNUSED_6:
                state = ConnectionState.IDLE;
                publishError(InBlueLibError.UNKNOW_BLE_ERROR);
                LogManager.e("IBL/InBlue.CommunicationAccess", "Unknown error in Message 4: result = " + code.toString());
                break;
        }
    }

    private void handleVirtualKeyInformation(VirtualKeyInformationMessage msg) {
        // Only the third and fourth 16-byte blocks and the 61-byte payload after the type byte are
        // passed on; blocks one and two are not read here.
        PairingKeys keys = new PairingKeys(msg.getThirdBlock(), msg.getFourthBlock(), msg.getPayload());
        publishPairingEvent(keys);
        state = ConnectionState.IDLE;
        publishError(InBlueLibError.NO_ERROR);
    }


    /**
     * Dispatches on the current state, not on the type byte. The matching constructor checks
     * length and type and throws on a mismatch. The timeout is cancelled before parsing, so a
     * malformed packet also stops the timer. The returned array is empty in every state, so no
     * reply bytes are produced.
     */
    private byte[] parseMessage(InBlueComLib.ApplicationId applicationId, AccessCommand accessCommand, byte[] message)
            throws Exception {
        byte[] data = new byte[0];
        switch (state) {
            case WAIT_MESSAGE_FOUR: {
                cancelTimeout();
                ResultMessage msg = new ResultMessage(message);
                handleResult(msg, accessCommand);
            }
            break;
            case WAIT_MESSAGE_FIVE: {
                cancelTimeout();
                InsyncMessage msg = new InsyncMessage(message);
                handleInsync(msg);
            }
            break;
            case WAIT_MESSAGE_FIFTEEN: {
                cancelTimeout();
                PairedListMessage msg = new PairedListMessage(message);
                handlePairedList(msg);
            }
            break;
            case WAIT_MESSAGE_FOURTEEN: {
                cancelTimeout();
                VirtualKeyInformationMessage msg = new VirtualKeyInformationMessage(message);
                handleVirtualKeyInformation(msg);
            }
            break;
            default:
                break;
        }

        return data;
    }

    /**
     * Each name follows the payload type code of the awaited message: FOUR is the result, FIVE the
     * status, FOURTEEN the virtual key information and FIFTEEN the paired list.
     */
    private enum ConnectionState {
        IDLE,
        WAIT_MESSAGE_FOUR,
        WAIT_MESSAGE_FIVE,
        WAIT_MESSAGE_FOURTEEN,
        WAIT_MESSAGE_FIFTEEN
    }

    /**
     * If there is no device, or the device's scan info reports the protocol version compared here,
     * pairing ends at once with NO_ERROR and nothing to send. Otherwise the state is set to await
     * the key information reply, and the request bytes are returned.
     */
    private byte[] buildPairingRequest(InBlueConnection connection, String vin, Sidpu sidpu) {
        byte[] data = new byte[0];

        if (connection.getDevice() == null
                || connection.getDevice().getScanInfo().getVersion()
                == ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE)
        {
            state = ConnectionState.IDLE;
            publishError(InBlueLibError.NO_ERROR);
        } else {
            state = ConnectionState.WAIT_MESSAGE_FOURTEEN;
            data = buildVirtualKeyMessage(vin, sidpu);
        }

        return data;
    }

    /**
     * Produces a 37-byte frame: type code 13, the first 16 bytes of the Sidpu bytes, then the
     * UTF-8 id cut to 20 bytes and zero-filled when shorter. For example, a 17-character ASCII id
     * fills bytes 17 to 33 and leaves bytes 34 to 36 at zero.
     */
    private byte[] buildVirtualKeyMessage(String customerUid, Sidpu sidpu) {
        OutgoingVirtualKeyMessage.OutgoingVirtualKeyMessageBuilder builder = new OutgoingVirtualKeyMessage.OutgoingVirtualKeyMessageBuilder();
        OutgoingVirtualKeyMessage message = builder.withKey(sidpu.toBytes()).withData(customerUid.getBytes(StandardCharsets.UTF_8)).build();
        return message.getData();
    }

    @Override
    public void onConnectionChanged(InBlueConnection connection) {
        InBlueComLib.ConnectionStatus status = connection.getConnectionStatus();
        ConnectionState connectionState;
        // Authentication starts the exchange: the timer starts, and the first packet awaited is
        // the result message.
        if (status == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            startTimeout(TIMEOUT_MILLIS);
            connectionState = ConnectionState.WAIT_MESSAGE_FOUR;
        } else {
            // A disconnect while the status message is still pending is reported as
            // INSYNC_NOT_RECEIVED; any other non-authenticated status resets to IDLE without an
            // error.
            if (status == InBlueComLib.ConnectionStatus.DISCONNECTED && state == ConnectionState.WAIT_MESSAGE_FIVE)
                publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
            connectionState = ConnectionState.IDLE;
        }
        state = connectionState;
    }

    @Override
    public byte[] processReceivedData(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, AccessCommand accessCommand, byte[] message) {
        // The connection is recorded on every packet, before any handler runs.
        setConnection(connection);
        byte[] data = new byte[0];
        // Any exception from parsing, including a constructor's length or type mismatch, abandons
        // the exchange with a format error, and the empty array is still returned.
        try {
            data = parseMessage(applicationId, accessCommand, message);
        } catch (Exception e) {
            LogManager.e("IBL/InBlue.CommunicationAccess", "Error in message parsing, going to idle", e);
            state = ConnectionState.IDLE;
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }
        LogManager.d("IBL/InBlue.CommunicationAccess", "processReceivedData ending state: " + state);
        return data;
    }

    @Override
    public byte[] processPairing(InBlueConnection connection, String customerUid, InBlueComLib.PairingEvent event, Sidpu sidpu) {
        byte[] data = new byte[0];
        // Only SUCCESS builds a request. Any other pairing event drops to IDLE without publishing
        // an error and returns an empty array.
        switch (event) {
            case SUCCESS:
                data = buildPairingRequest(connection, customerUid, sidpu);
                break;
            default:
                state = ConnectionState.IDLE;
                break;
        }
        return data;
    }

    @Override
    public byte[][] decodeActions(SyncData actions) {
        // No actions are encoded in this version: the result is a zero-length array whatever is
        // passed in.
        byte[][] commandData = new byte[0][];
        return commandData;
    }

    @Override
    protected void onTimeout() {
        LogManager.i("IBL/InBlue.CommunicationAccess", "Timeout: ");
        InBlueLibError error;
        // While waiting for the status message, a timeout maps to INSYNC_NOT_RECEIVED; any other
        // state, IDLE included, reports TIMEOUT_OCCURRED.
        if (state == ConnectionState.WAIT_MESSAGE_FIVE) {
            error = InBlueLibError.INSYNC_NOT_RECEIVED;
        } else {
            error = InBlueLibError.TIMEOUT_OCCURRED;
        }
        publishError(error);
        state = ConnectionState.IDLE;
    }

    @Override
    protected void onCommunicationStopped() {
        LogManager.i("IBL/InBlue.CommunicationAccess", "Communication stopped => move to IDLE state");
        InBlueLibError error;
        // Unlike onTimeout, stopping while IDLE publishes nothing. A pending status message gives
        // INSYNC_NOT_RECEIVED, and any other waiting state gives CONNECTION_INTERRUPTED_BLE.
        if (state == ConnectionState.WAIT_MESSAGE_FIVE) {
            error = InBlueLibError.INSYNC_NOT_RECEIVED;
            publishError(error);
        } else if (state != ConnectionState.IDLE) {
            error = InBlueLibError.CONNECTION_INTERRUPTED_BLE;
            publishError(error);
        }
        state = ConnectionState.IDLE;
    }
}
