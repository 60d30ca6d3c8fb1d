/*
 * Runs the same handshake state machine as the packet-based variant, but uses message objects. A
 * single MessageOne carries the full trans, a MessageTwo supplies the challenge (always handled
 * with offset 0x00), and a MessageThree carries the MAC and command. Pairing is layered on: a
 * running pairing operation lengthens timeouts, skips the handshake on CONNECTED, and turns
 * timeouts, disconnects and GATT errors into pairing failures. PAIRED and UNPAIRED events move the
 * state directly. The state and the stored MessageTwo are shared by the incoming-data, timeout and
 * transport-event callbacks.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.ConnectionManager;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.CommunicationProtocol;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages.MessageOne;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages.MessageThree;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages.MessageTwo;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.DeviceScanning;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

public final class CommunicationProtocolV3 extends CommunicationProtocol {

    private State state = State.IDLE;
    /**
     * Kept so that a timeout in WAIT_APP_MESSAGE_TWO can rerun handleChallenge with the same
     * challenge.
     */
    private MessageTwo lastMessageTwo;

    private enum State {IDLE, WAIT_MESSAGE_TWO, WAIT_APP_MESSAGE_ONE, WAIT_APP_MESSAGE_TWO, WAIT_APP_MESSAGE_OTHERS}

    public CommunicationProtocolV3(DeviceScanning deviceScanning, ConnectionManager connectionManager, Credential
            inBlueCredentials) {
        super(deviceScanning, connectionManager, inBlueCredentials, true);
    }

    @Override
    protected byte[] formatToAppData(byte[] bytes) {
        return bytes;
    }

    @Override
    protected void handleIncomingData(final byte[] data) {
        LogManager.i("IBL/CommunicationProtocol", "handle incoming message: " + state.toString());
        switch (state) {
            case WAIT_MESSAGE_TWO:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATING);
                try {
                    lastMessageTwo = new MessageTwo(data);
                    // Offset is always 0x00 in this class, both here and in the timeout retry. Any
                    // exception from parsing or handleChallenge ends in the catch.
                    handleChallenge(lastMessageTwo.getChallenge(), (byte) 0x00);
                } catch (Exception e) {
                    LogManager.e("IBL/CommunicationProtocol", "Error in message two, going to Idle", e);
                    onError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    mTransportProtocol.disconnect(750);
                    state = State.IDLE;
                }
                break;
            case WAIT_APP_MESSAGE_ONE:
                // AUTHENTICATED is reported before the message is handled, so it goes out even if
                // handleAppMessage then fails. It goes out once, because handling moves the state
                // away from WAIT_APP_MESSAGE_ONE.
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                // falls through
            case WAIT_APP_MESSAGE_TWO:
            case WAIT_APP_MESSAGE_OTHERS:
                handleAppMessage(data);
                break;
            default:
                break;
        }

        LogManager.d("IBL/CommunicationProtocol", "State: " + state);
    }

    private void handleAppMessage(final byte[] data) {
        LogManager.i("IBL/CommunicationProtocol", "handle app message: " + state.toString());
        try {
            // The first app message stops the timeout and acknowledges the challenge response.
            // Like every later message, it is still delivered to the app.
            if (this.state == State.WAIT_APP_MESSAGE_ONE) {
                LogManager.d("IBL/CommunicationProtocol", "handleAppMessage / WAIT_APP_MESSAGE_ONE");
                stopTimeOut();
                acknowledgeChallengeResponse(data);
                state = State.WAIT_APP_MESSAGE_TWO;
            } else if (this.state == State.WAIT_APP_MESSAGE_TWO) {
                state = State.WAIT_APP_MESSAGE_OTHERS;
            }
            onReceivedAppData(mRoutingId, data);
        } catch (Exception e) {
            LogManager.e("IBL/CommunicationProtocol", "Error in app message, going to Idle", e);
            onError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            mTransportProtocol.disconnect(750);
            state = State.IDLE;
        }
    }

    @Override
    protected void handleTimeout() {
        // Same retry rule as before: a negative counter allows one retry per timeout. For example,
        // -2 gives two retries (-2 → -1 → 0) before failure.
        if ((state == State.WAIT_MESSAGE_TWO || state == State.WAIT_APP_MESSAGE_TWO) && mRetryCounter < 0) {
            mRetryCounter++;
            if (state == State.WAIT_MESSAGE_TWO) {
                sendTrans();
                LogManager.d("IBL/CommunicationProtocol", "retrying sendTrans : " + mRetryCounter);
            } else if (state == State.WAIT_APP_MESSAGE_TWO) {
                handleChallenge(lastMessageTwo.getChallenge(), (byte)0x00);
                LogManager.d("IBL/CommunicationProtocol", "retrying handleChallenge : " + mRetryCounter);
            }
        } else {
            LogManager.i("IBL/CommunicationProtocol", "Timeout: ");
            // A pairing timeout reports a pairing failure before the generic timeout error. The
            // current operation is also reset here.
            if (getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                onPairingEvent(InBlueComLib.PairingEvent.FAILED);
            }
            mRetryCounter = 0;
            onError(InBlueComLib.Error.TIMEOUT_OCCURRED);
            state = State.IDLE;
            setCurrentOperation(CurrentOperation.IDLE);
            if (mVehicleConnection != null) {
                mVehicleConnection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
            }
            mTransportProtocol.disconnect();
        }
    }

    @Override
    protected void handleTransportProtocolEvent(InBlueConnection.TransportProtocolEvent event) {
        LogManager.i("IBL/CommunicationProtocol", "handleTPEvent: TPEvent = " + event.toString()
                + ", controllerState = " + state.toString());
        int delayMs;
        switch (event) {
            case CONNECTING:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTING);
                // if pairing operation, use a longer timeout delay
                if (getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                    delayMs = 15000;
                } else {
                    delayMs = 5000;
                    startTimeOut(delayMs);
                    break;
                }
                restartTimeOut(delayMs);
                break;
            case CONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTED);
                mRetryCounter = 0;
                // if pairing operation, pairing timeout management instead
                if (getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                    delayMs = 60000;
                } else {
                    delayMs = 5000;
                    restartTimeOut(delayMs);
                    state = State.WAIT_MESSAGE_TWO;
                    if (mLastConnectedDevice.getScanInfo().getVersion() != ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
                        // Same version check as before: trans is sent only when the scanned
                        // version differs from the compared constant.
                        sendTrans();
                    }
                    break;
                }
                restartTimeOut(delayMs);
                break;
            case DISCONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.DISCONNECTED);
                mTransportProtocol.cancelDisconnectionDelayed();
                // No interruption error is reported when the disconnect comes after the first app
                // message was handled but before the second arrives.
                if (state != State.IDLE && state != State.WAIT_APP_MESSAGE_TWO) {
                    onError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                    if (getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                        onPairingEvent(InBlueComLib.PairingEvent.FAILED);
                    }
                }
                state = State.IDLE;
                LogManager.d("IBL/CommunicationProtocol", "handleTransportProtocolEvent / DISCONNECTED");
                setCurrentOperation(CurrentOperation.IDLE);
                stopTimeOut();
                break;
            case PAIRED:
                // Ignored when there is no pairing device. For versions other than the constant,
                // the state jumps to WAIT_APP_MESSAGE_OTHERS so incoming data goes straight to the
                // app. The 750 timeout set there is not a retry state, so if it expires,
                // handleTimeout takes its failure branch and disconnects.
                if (mPairingDevice != null) {
                    onPairingEvent(InBlueComLib.PairingEvent.SUCCESS);
                    onError(InBlueComLib.Error.NO_ERROR);
                    if (mLastConnectedDevice.getScanInfo().getVersion() != ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
                        state = State.WAIT_APP_MESSAGE_OTHERS;
                        delayMs = 750;
                        restartTimeOut(delayMs);
                    } else {
                        setCurrentOperation(CurrentOperation.IDLE);
                        state = State.IDLE;
                    }
                }
                break;
            case UNPAIRED:
                // Reports UNPAIRED unconditionally, even when no pairing operation was running.
                setCurrentOperation(CurrentOperation.IDLE);
                state = State.IDLE;
                onPairingEvent(InBlueComLib.PairingEvent.UNPAIRED);
                break;
            case GATT_ERROR:
                LogManager.e("IBL/CommunicationProtocol", "handleTransportProtocolEvent / GATT_ERROR");
                stopTimeOut();
                state = State.IDLE;
                // During pairing, a pairing failure is reported instead of the GATT error, never
                // both.
                if (getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                    onPairingEvent(InBlueComLib.PairingEvent.FAILED);
                } else {
                    onError(InBlueComLib.Error.GATT_ERROR);
                }
                setCurrentOperation(CurrentOperation.IDLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void send(InBlueComLib.ApplicationId applicationId, byte[] bytes) {
        send(bytes);
    }

    @Override
    protected void stopCommunication() {
        LogManager.i("IBL/CommunicationProtocol", "Communication stopped => move to IDLE state");
        state = State.IDLE;
    }

    void send(final byte[] data) {
        // Uses the transport's single-payload send for every outgoing message.
        mTransportProtocol.send(data);
    }

    @Override
    protected void sendChallengeResponse(byte[] macT, byte responseCode) {
        MessageThree messageThree = new MessageThree.Builder()
                .setMac(macT)
                .setCmdId(mCmdToPerform)
                .build();
        send(messageThree.getPayloadBytes());
        // Unlike the packet-based variant, there is no fallback timer here, so AUTHENTICATED is
        // reported only when an app message arrives.
        state = State.WAIT_APP_MESSAGE_ONE;
    }

    @Override
    protected void sendTrans(byte[] trans) {
        // The full trans goes into one MessageOne and is sent as a single payload, without being
        // split.
        MessageOne messageOne = new MessageOne.Builder()
                .setTrans(trans)
                .build();
        send(messageOne.getPayloadBytes());
    }
}
