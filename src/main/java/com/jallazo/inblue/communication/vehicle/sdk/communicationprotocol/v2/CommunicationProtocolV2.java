/*
 * Runs the vehicle handshake as a state machine on top of the base protocol's callbacks. On
 * CONNECTED it waits for packet three and may first send the derivation parameters. A received
 * packet three is parsed, and its challenge and offset go to handleChallenge.
 * sendChallengeResponse sends packet four and then waits for the first app message, which is
 * acknowledged and passed to the app like every later message. The state, the stored packet three
 * and the authenticated flag are shared by the incoming-data, timeout, transport-event and timer
 * callbacks, and every failure path returns the state to IDLE.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.ConnectionManager;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.CommunicationProtocol;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets.Packet;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets.PacketFactory;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets.PacketThree;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.DeviceScanning;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CommunicationProtocolV2 extends CommunicationProtocol {

    /**
     * Handshake position. In IDLE, incoming data falls to the default branch and is dropped.
     */
    private State state = State.IDLE;
    /**
     * Kept so that a timeout in WAIT_APP_MESSAGE_TWO can rerun handleChallenge with the same
     * challenge and offset.
     */
    private PacketThree lastPacketThree;
    /**
     * Makes AUTHENTICATED get reported once per connection. CONNECTING clears it, and the first
     * app message or the 500 ms timer sets it, whichever comes first.
     */
    private boolean authenticated = false;

    private enum State {IDLE, WAIT_PACKET_THREE, WAIT_APP_MESSAGE_ONE, WAIT_APP_MESSAGE_TWO, WAIT_APP_MESSAGE_OTHERS}

    public CommunicationProtocolV2(DeviceScanning deviceScanning, ConnectionManager connectionManager, Credential
            inBlueCredentials) {
        super(deviceScanning, connectionManager, inBlueCredentials, false);
    }

    @Override
    protected byte[] formatToAppData(byte[] bytes) {
        return bytes;
    }

    @Override
    protected void handleIncomingData(final byte[] data) {
        LogManager.i("IBL/CommunicationProtocol", "handle incoming message: " + state.toString());
        switch (state) {
            case WAIT_PACKET_THREE:
                // The catch covers both a parse failure and any exception from handleChallenge. It
                // reports a wrong format, passes 750 to the transport's disconnect and goes back
                // to IDLE.
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATING);
                try {
                    lastPacketThree = PacketThree.fromByteArray(data);
                    handleChallenge(lastPacketThree.getChallenge(), lastPacketThree.getTpOffset());
                } catch (Exception e) {
                    LogManager.e("IBL/CommunicationProtocol", "Error in message two, going to Idle", e);
                    onError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    mTransportProtocol.disconnect(750);
                    state = State.IDLE;
                }
                break;
            case WAIT_APP_MESSAGE_ONE:
                // If the 500 ms timer already reported AUTHENTICATED, the flag blocks a second
                // report. Control then falls through, so this message is also handled as app data.
                if (!authenticated) {
                    authenticated = true;
                    onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                }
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
            // The first app message stops the handshake timeout and acknowledges the challenge
            // response before the state advances. It still reaches the app through
            // onReceivedAppData below.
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
            // If acknowledging or delivering throws, any state set before the throw is overwritten
            // with IDLE.
            LogManager.e("IBL/CommunicationProtocol", "Error in app message, going to Idle", e);
            onError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            mTransportProtocol.disconnect(750);
            state = State.IDLE;
        }
    }

    @Override
    protected void handleTimeout() {
        // Retries happen only while waiting for packet three or for the second app message, and
        // only while the counter is negative. For example, a counter of -1 becomes 0 and one retry
        // is sent, and the next timeout then takes the failure branch.
        if ((state == State.WAIT_PACKET_THREE || state == State.WAIT_APP_MESSAGE_TWO) && mRetryCounter < 0) {
            mRetryCounter++;
            if (state == State.WAIT_PACKET_THREE) {
                sendTrans();
                LogManager.d("IBL/CommunicationProtocol", "retrying sendTrans : " + mRetryCounter);
            } else if (state == State.WAIT_APP_MESSAGE_TWO) {
                // Reuses the stored packet three. The state stays WAIT_APP_MESSAGE_TWO, so a later
                // timeout can retry again while the counter is still negative.
                handleChallenge(lastPacketThree.getChallenge(), lastPacketThree.getTpOffset());
                LogManager.d("IBL/CommunicationProtocol", "retrying handleChallenge : " + mRetryCounter);
            }
        } else {
            LogManager.i("IBL/CommunicationProtocol", "Timeout: ");
            // Resets the counter for the next connection. The vehicle connection is told
            // DISCONNECTED before the transport is asked to disconnect with no delay argument.
            mRetryCounter = 0;
            onError(InBlueComLib.Error.TIMEOUT_OCCURRED);
            state = State.IDLE;
            if (mVehicleConnection != null) {
                mVehicleConnection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
            }
            mTransportProtocol.disconnect();
        }
    }

    @Override
    protected void handleTransportProtocolEvent(InBlueConnection.TransportProtocolEvent event) {
        LogManager.i("IBL/CommunicationProtocol", "TransportProtocolEvent: event = " + event.toString()
                + " / controllerState = " + state.toString());
        switch (event) {
            case CONNECTING:
                // Cleared here so that a new handshake can report AUTHENTICATED again.
                authenticated = false;
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTING);
                startTimeOut(5000);
                break;
            case CONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTED);
                mRetryCounter = 0;
                restartTimeOut(5000);
                // The timeout restarts with 5000 for the whole handshake. Derivation parameters
                // are sent only when the scanned version differs from the constant compared below.
                // Otherwise nothing is sent and the state only waits for packet three.
                state = State.WAIT_PACKET_THREE;
                if (mLastConnectedDevice.getScanInfo().getVersion() != ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
                    sendTrans();
                }
                break;
            case DISCONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.DISCONNECTED);
                // Cancels any delayed disconnect still pending from a failure path. The
                // interruption error fires only if a handshake or session was active. A failure
                // path that already set IDLE therefore produces no second error.
                mTransportProtocol.cancelDisconnectionDelayed();
                if (state != State.IDLE) {
                    onError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                }
                LogManager.d("IBL/CommunicationProtocol", "handleTransportProtocolEvent / DISCONNECTED");
                state = State.IDLE;
                stopTimeOut();
                setCurrentOperation(CurrentOperation.IDLE);
                break;
            case GATT_ERROR:
                // Resets the state like DISCONNECTED does, but reports no DISCONNECTED status.
                LogManager.e("IBL/CommunicationProtocol", "handleTransportProtocolEvent / GATT_ERROR");
                stopTimeOut();
                state = State.IDLE;
                setCurrentOperation(CurrentOperation.IDLE);
                onError(InBlueComLib.Error.GATT_ERROR);
                break;
            default:
                break;
        }
    }

    @Override
    protected void send(InBlueComLib.ApplicationId applicationId, byte[] bytes) {
        // The application id is ignored, so every application's data goes out the same way.
        send(bytes);
    }

    @Override
    protected void stopCommunication() {
        LogManager.i("IBL/CommunicationProtocol", "Communication stopped => move to IDLE state");
        // Only the state is reset. No timeout is stopped here, and if one fires while IDLE,
        // handleTimeout takes its failure branch.
        state = State.IDLE;
    }

    protected void send(final byte[] data) {
        mTransportProtocol.sendPacket(data);
    }

    @Override
    protected void sendChallengeResponse(byte[] response, byte responseCode) {
        // The pending command id is carried in packet four alongside the response and its code.
        send(PacketFactory.getPacketFour(response, mCmdToPerform, responseCode).getPacketBytes());
        state = State.WAIT_APP_MESSAGE_ONE;
        // Without a command, report the authenticated state after 500 ms even if no app message arrives
        if (mCmdToPerform == 0x00) {
            Observable<Long> timeoutTimer = createTimeoutTimer();
            // The subscription is never disposed, so the timer still fires after a disconnect; it
            // reports only while the handshake still waits for the first app message.
            timeoutTimer.subscribe(createTimeoutObserver());
        }
    }

    @Override
    protected void sendTrans(byte[] trans) {
        // Splits trans into bytes 0–15 and 16–31, and bytes past 32 are ignored. A trans of 20
        // bytes gets its second half zero-padded by copyOfRange. A trans under 16 bytes throws,
        // because the second copy would start past the end.
        List<Packet> packets = PacketFactory.getDerivationParameterPackets(Arrays.copyOfRange(trans, 0,
                DERIVATION_PARAMETER_LENGTH), Arrays.copyOfRange(trans, DERIVATION_PARAMETER_LENGTH,
                DERIVATION_PARAMETER_LENGTH + DERIVATION_PARAMETER_LENGTH));
        // Only the first two packets the factory returns are sent, together in one batch.
        sendPacketBatch(new byte[][]{packets.get(0).getPacketBytes(), packets.get(1).getPacketBytes()});
    }

    private void sendPacketBatch(final byte[][] frame) {
        mTransportProtocol.sendPackets(frame);
    }

    private Observable<Long> createTimeoutTimer() {
        // Observable.timer emits once after 500 ms on RxJava's computation scheduler, so onNext
        // runs off the thread that drives the other callbacks.
        return Observable.timer(500, TimeUnit.MILLISECONDS);
    }

    private Observer<Long> createTimeoutObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long aLong) {
                LogManager.d("IBL/CommunicationProtocol", "timeoutObserver onNext");
                // Reports only while no app message has arrived yet. It also stops the handshake
                // timeout, so the waiting state no longer ends in a timeout.
                if (authenticated == false && state == State.WAIT_APP_MESSAGE_ONE) {
                    authenticated = true;
                    LogManager.d("IBL/CommunicationProtocol", "timeoutObserver onNext: Fake authenticated state");
                    onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                    stopTimeOut();
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * The length of each half of the derivation parameters, 16 bytes each and 32 in total.
     */
    private static final int DERIVATION_PARAMETER_LENGTH = 16;
}
