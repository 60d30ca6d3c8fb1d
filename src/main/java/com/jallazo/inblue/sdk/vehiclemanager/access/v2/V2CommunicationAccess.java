package com.jallazo.inblue.sdk.vehiclemanager.access.v2;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessCommand;
import com.jallazo.inblue.sdk.vehiclemanager.access.CommunicationAccess;
import com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets.ActionPacket;
import com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets.Packet;
import com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets.PacketEight;
import com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets.PacketFive;
import com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets.PacketSeven;
import com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets.PacketSix;
import com.jallazo.inblue.sdk.virtualkeymanager.SyncData;
import com.jallazo.inblue.sdk.virtualkeymanager.Sidpu;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Implementation of {@link CommunicationAccess} for the v2 packet protocol.
 * <p>
 * A state machine waits in turn for packets five to eight and publishes their content.
 * </p>
 */
public class V2CommunicationAccess extends CommunicationAccess {

    /// Ordered list containing the received packets during a communication session
    private List<Packet> packets = new ArrayList<>();
    /// Data of packet five, completed by packet six
    private byte[] pendingData;
    /// Current state of the communication
    private ProtocolState state = ProtocolState.IDLE;

    /// Length of the whole sync data
    private static final int FULL_LENGTH = 32;

    /// Length of half the sync data
    private static final int HALF_LENGTH = 16;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnectionChanged(InBlueConnection currentConnection) {

        // Only an authenticated connection starts the exchange; the first expected reply is packet
        // five, within TIMEOUT_MILLIS (750 ms).
        if (currentConnection.getConnectionStatus() == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            startTimeout(TIMEOUT_MILLIS);
            state = ProtocolState.WAIT_PACKET_FIVE;
        } else {
            // Any other status drops the session back to IDLE without publishing an error or
            // cancelling a pending timeout.
            state = ProtocolState.IDLE;
        }
    }


    /**
     * Handles the next packet according to the current state
     *
     * @param connection The connection used
     * @param id         The ID of the protocol used
     * @param command    The current vehicle access command
     * @param data       The received data
     */
    private byte[] dispatchPacket(InBlueConnection connection, InBlueComLib.ApplicationId id, AccessCommand command, byte[] data)
            throws Exception {
        byte[] bytes = new byte[]{};
        // In IDLE nothing is parsed and an empty array is returned; every branch returns that same
        // empty array.
        switch (state) {
            case WAIT_PACKET_FIVE:
                cancelTimeout();
                PacketFive packetFive = PacketFive.parse(data);
                handlePacketFive(connection.getDevice(), packetFive);
                break;
            case WAIT_PACKET_SIX:
                cancelTimeout();
                handlePacketSix(PacketSix.parse(data));
                break;
            case WAIT_PACKET_SEVEN:
                cancelTimeout();
                handlePacketSeven(PacketSeven.parse(data));
                // Packet seven leaves the state on WAIT_PACKET_EIGHT and rearms the timer for
                // packet eight.
                restartTimeout(TIMEOUT_MILLIS);
                break;
            case WAIT_PACKET_EIGHT:
                cancelTimeout();
                handlePacketEight(PacketEight.parse(data));
                break;
            default:
                break;
        }
        return bytes;
    }

    /**
     * Handles the packet 5, which contains the status of a command
     *
     * @param trx    The TRX used in this negotiation
     * @param packet The packet received
     * @see PacketFive
     */
    private void handlePacketFive(InBlueTrx trx, PacketFive packet) {
        PacketFive.Result result = packet.getResult();
        LogManager.d(logTag, "handlePacketFive result: " + result.toString());
        InBlueLibError error;
        boolean syncSecretPublished = false;

        switch (result) {

            case OK:
                // With an OK result and a TRX scan version of -125 the exchange ends here as a
                // success without waiting for packets seven and eight.
                if (trx != null && trx.getScanInfo().getVersion() == ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
                    state = ProtocolState.IDLE;
                    publishError(InBlueLibError.NO_ERROR);
                    cancelTimeout();
                } else {
                    state = ProtocolState.WAIT_PACKET_SEVEN;
                    restartTimeout(TIMEOUT_MILLIS);
                }
                break;
            case TSR_EXPIRED:
                // Packet five data is kept so that packet six can complete it; the two are
                // concatenated before publishing.
                pendingData = packet.getData();
                state = ProtocolState.WAIT_PACKET_SIX;
                restartTimeout(TIMEOUT_MILLIS);
                break;
            case KEY_NOT_YET_ACTIVE:
                state = ProtocolState.IDLE;
                error = InBlueLibError.KEY_NOT_YET_ACTIVE;
                publishError(error);
                break;
            case KEY_OUTDATED:
                state = ProtocolState.IDLE;
                error = InBlueLibError.KEY_IS_EXPIRED;
                publishError(error);
                break;
            case SYNC_ALREADY_ONGOING:
                state = ProtocolState.IDLE;
                error = InBlueLibError.SYNC_ALREADY_ONGOING;
                publishError(error);
                break;
            case PIN_CODE_EXCEEDED:
                state = ProtocolState.IDLE;
                error = InBlueLibError.PIN_CODE_EXCEEDED;
                publishError(error);
                break;
            case TIMER_RESYNCHRO:
                publishTrxSyncSecret(packet.getData());
                // Marks that the resynchronisation data was already published, so the null
                // sync-secret event below is skipped.
                syncSecretPublished = true;
                state = ProtocolState.WAIT_PACKET_SEVEN;
                restartTimeout(TIMEOUT_MILLIS);
                break;
            case UNKNOWN:
                state = ProtocolState.IDLE;
                publishError(InBlueLibError.UNKNOW_BLE_ERROR);
                LogManager.e(logTag, "Unknown error in Packet 5");
                break;

        }

        if (!syncSecretPublished) {
            // A null secret is published to the sync-secret observers in every case except
            // TIMER_RESYNCHRO.
            publishTrxSyncSecret(null);
        }
        // Clearing here means packets holds only the seven and eight of the current session when
        // buildAndPublishData reads them.
        packets.clear();
    }

    /**
     * Handles the packet 6, whose data completes the data kept from packet 5
     *
     * @param packet The packet received
     * @see PacketSix
     */
    private void handlePacketSix(PacketSix packet) {
        // Packet six without kept packet five data is treated as a wrong-format packet.
        if (pendingData != null) {
            byte[] entireData = packet.getData();
            state = ProtocolState.IDLE;
            publishError(InBlueLibError.NO_ERROR);
            // NO_ERROR is published before the concatenated data, so error observers see success
            // before the raw data arrives.
            publishData(Utils.concat(pendingData, entireData));
        } else {
            LogManager.e(logTag, "Invalid DATA_1 part, aborting");
            state = ProtocolState.IDLE;
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }
    }

    /**
     * Handles the packet 7, which contains the vehicle state, counters and SW versions
     *
     * @param packet The packet received
     * @see PacketSeven
     */
    private void handlePacketSeven(PacketSeven packet) {
        packets.add(packet);
        state = ProtocolState.WAIT_PACKET_EIGHT;
    }

    /**
     * Handles the packet 8, which contains the location and synchronization info
     *
     * @param packet The packet received
     * @see PacketEight
     */
    private void handlePacketEight(PacketEight packet) {
        packets.add(packet);
        buildAndPublishData();
        state = ProtocolState.IDLE;
        publishError(InBlueLibError.NO_ERROR);
    }

    /// Builds and sends the {@link DiagnosticData} and {@link InsyncData}
    private void buildAndPublishData() {
        InsyncData.Builder insyncBuilder = new InsyncData.Builder();
        // Relies on packets holding seven at index 0 and eight at index 1, which holds because
        // handlePacketFive clears the list and states follow five, seven, eight.
        PacketSeven seven = (PacketSeven) packets.get(0);
        PacketEight eight = (PacketEight) packets.get(1);
        insyncBuilder.setLockStatus(seven.getLockStatus())
                .setFuelLevel(seven.getFuelLevel())
                .setIgnitionStatus(seven.getIgnitionStatus())
                .setEngineRunning(false)
                .setBatteryLevel(seven.getBatteryLevel())
                .setServiceStatus(seven.getServiceStatus())
                .setFrontLeftDoorState(seven.getFrontLeftDoorState())
                .setFrontRightDoorState(seven.getFrontRightDoorState())
                .setRearLeftDoorState(seven.getRearLeftDoorState())
                .setRearRightDoorState(seven.getRearRightDoorState())
                .setTrunkState(seven.getTrunkState())
                .setHoodState(seven.getHoodState())
                .setRearWindowState(seven.getRearWindowState())
                .setTireFrontLeftPressure(seven.getTireFrontLeftPressure())
                .setTireFrontRightPressure(seven.getTireFrontRightPressure())
                .setTireRearRightPressure(seven.getTireRearRightPressure())
                .setTireRearLeftPressure(seven.getTireRearLeftPressure())
                .setDistanceToNextMaintenanceService(seven.getDistanceToNextMaintenanceService())
                .setTotalDistanceDriven(seven.getTotalDistanceDriven())
                .setLatitude(eight.getLatitude())
                .setLongitude(eight.getLongitude());
        publishInsyncData(insyncBuilder.build());

        DiagnosticData.Builder diagnosticBuilder = new DiagnosticData.Builder();
        diagnosticBuilder.setDateLastSync(eight.getDateLastSync())
                .setNumberCcReset(seven.getNumberCcReset())
                .setNumberFailedCommands(seven.getNumberFailedCommands())
                .setNumberSuccessfulCommands(seven.getNumberSuccessfulCommands())
                .setNumberTrxReset(seven.getNumberTrxReset())
                .setSwVersionCc(seven.getSwVersionCc())
                .setSwVersionRl78(seven.getSwVersionRl78())
                .setSynchronizationState(eight.getSynchronizationState())
                .setTCount(eight.getTCount())
                .setTimeSinceReset(seven.getTimeSinceReset());
        publishDiagnostics(diagnosticBuilder.build());
    }

    /**
     * Handles the incoming data, receiving them directly from the SDK
     *
     * @see InBlueComLib
     */
    @Override
    public byte[] processReceivedData(InBlueConnection currentConnection,
            InBlueComLib.ApplicationId applicationId,
            AccessCommand accessCommand,
            byte[] dataBytes) {
        // Stored first so that any publish during dispatch, including the catch below, is
        // attributed to this connection.
        setConnection(currentConnection);
        byte[] data = new byte[]{};
        try {
            data = dispatchPacket(currentConnection, applicationId, accessCommand, dataBytes);
        } catch (Exception e) {
            LogManager.e(logTag, "Error in message parsing, going to idle", e);
            state = ProtocolState.IDLE;
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }
        LogManager.d(logTag, "processReceivedData ending state: " + state);
        return data;
    }

    /**
     * No pairing handling: always returns an empty array
     */
    @Override
    public byte[] processPairing(InBlueConnection connection,
            String cidpu,
            InBlueComLib.PairingEvent pairingEvent,
            Sidpu sidpu) {
        return new byte[]{};
    }

    /**
     * Decodes a {@link SyncData}: its first and second halves are each decoded into a {@link Packet}.
     */
    @Override
    public byte[][] decodeActions(SyncData syncData) {
        // Requires toBytes to hold at least 32 bytes: bytes 0 to 15 form the first packet and 16
        // to 31 the second; copyOfRange pads with zeros if the array is shorter than 32 but longer
        // than 16.
        Packet packet1 = ActionPacket.fromFirstHalf(Arrays.copyOfRange(syncData.toBytes(), 0, HALF_LENGTH));
        Packet packet2 = ActionPacket.fromSecondHalf(Arrays.copyOfRange(syncData.toBytes(), HALF_LENGTH, FULL_LENGTH));
        byte[] data = packet1.getBytes();
        byte[] data2 = packet2.getBytes();
        byte[][] bytes = new byte[][]{data, data2};
        return bytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onTimeout() {
        LogManager.i(logTag, "Timeout: ");
        // Any pending exchange is abandoned; a late packet afterwards is ignored because IDLE
        // dispatches nothing.
        state = ProtocolState.IDLE;
        publishError(InBlueLibError.TIMEOUT_OCCURRED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCommunicationStopped() {
        LogManager.i(logTag, "Communication stopped => move to IDLE state");

        // Interruption is reported only when a session was in progress, so closing while idle
        // publishes nothing.
        if (state != ProtocolState.IDLE) {
            publishError(InBlueLibError.CONNECTION_INTERRUPTED_BLE);
        }

        state = ProtocolState.IDLE;
    }

    /// States of the packet protocol
    private enum ProtocolState {
        IDLE,
        WAIT_PACKET_FIVE,
        WAIT_PACKET_SIX,
        WAIT_PACKET_SEVEN,
        WAIT_PACKET_EIGHT
    }
}
