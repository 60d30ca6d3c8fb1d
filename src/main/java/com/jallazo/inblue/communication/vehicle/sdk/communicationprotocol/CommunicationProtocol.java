/*
 * Subclasses supply the framing and the protocol state machine. This base ties them to one
 * connection at a time and to the Credential. open sets the connection and device that every later
 * helper dereferences, so it must come before sendTrans, handleChallenge or any reporter.
 * Transport events come through the connection's stream, filtered by reference to the current
 * connection. Frames come through receiver, which the ConnectionManager gets at connect.
 * Credential answers are moved to the main thread before they reach the subclass.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.ConnectionManager;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingInfo;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.DeviceScanning;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.function.Consumer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Base of the authentication protocols: it holds the connection in progress, turns the transport
 * events of that connection into calls of handleTransportProtocolEvent and the received frames into
 * calls of handleIncomingData, runs the one protocol timeout, and asks the Credential for the
 * derivation parameters and the challenge response (both answered on the main looper, where the
 * protocols run). What a protocol reports goes out on the streams the VehicleCommunicationManager
 * merges.
 */
public abstract class CommunicationProtocol {

    /**
     * VehicleCommunicationManager sets PAIRING_RUNNING when a pair starts. Going back to IDLE also
     * forgets mPairingDevice.
     */
    public enum CurrentOperation {IDLE, PAIRING_RUNNING}

    private static final String LOG_TAG = "IBL/CommunicationProtocol";

    /**
     * Both protocol instances get the same ConnectionManager, so they share one link and one write
     * queue.
     */
    protected ConnectionManager mTransportProtocol;
    protected int mRetryCounter;
    protected InBlueConnection mVehicleConnection;
    protected InBlueTrx mLastConnectedDevice;
    /**
     * The command of the current connection. It goes into the challenge response that
     * handleChallenge asks for.
     */
    protected byte mCmdToPerform;
    protected InBlueComLib.ApplicationId mRoutingId;
    /**
     * The TRX being paired, null when no pairing runs.
     */
    protected InBlueTrx mPairingDevice;

    /**
     * Whether this protocol can pair (bond) with a TRX.
     */
    final boolean pairing;
    /**
     * VehicleCommunicationManager subscribes to these four in its constructor. A PublishSubject
     * does not replay, so anything emitted before a subscription is lost to it.
     */
    final PublishSubject<InBlueComLib.Error> errors = PublishSubject.create();
    final PublishSubject<InBlueConnection> connections = PublishSubject.create();
    final PublishSubject<InBlueMessage> messages = PublishSubject.create();
    final PublishSubject<PairingInfo> pairingInfos = PublishSubject.create();
    /**
     * One Consumer per protocol, passed to ConnectionManager.connect, so that notified frames
     * reach handleIncomingData.
     */
    final Consumer<byte[]> receiver = this::handleIncomingData;

    private final Credential credential;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable, so at most one protocol timeout is pending, and stopTimeOut cancels exactly
     * it.
     */
    private final Runnable timeout = this::handleTimeout;
    private CurrentOperation currentOperation = CurrentOperation.IDLE;

    protected CommunicationProtocol(final DeviceScanning deviceScanning, final ConnectionManager connectionManager,
                                    final Credential credential, final boolean pairing) {
        this.mTransportProtocol = connectionManager;
        this.credential = credential;
        this.pairing = pairing;
    }

    protected abstract byte[] formatToAppData(byte[] bytes);

    protected abstract void handleIncomingData(byte[] data);

    protected abstract void handleTimeout();

    protected abstract void handleTransportProtocolEvent(InBlueConnection.TransportProtocolEvent event);

    protected abstract void send(InBlueComLib.ApplicationId applicationId, byte[] bytes);

    protected abstract void stopCommunication();

    protected abstract void sendChallengeResponse(byte[] response, byte responseCode);

    protected abstract void sendTrans(byte[] trans);

    /**
     * Makes this protocol handle the given connection from its next transport event on.
     */
    void open(final InBlueConnection connection, final InBlueComLib.ApplicationId applicationId, final byte command) {
        mVehicleConnection = connection;
        mLastConnectedDevice = connection.getDevice();
        mRoutingId = applicationId;
        mCmdToPerform = command;
        // Every open adds a subscription. The reference check lets through only events of the
        // connection from the latest open. Example: after open(A) then open(B), events of A still
        // reach the lambda but are dropped.
        connection.tpEvents().subscribe(event -> {
            if (connection == mVehicleConnection) {
                handleTransportProtocolEvent(event);
            }
        });
    }

    public CurrentOperation getCurrentOperation() {
        return currentOperation;
    }

    public void setCurrentOperation(final CurrentOperation operation) {
        currentOperation = operation;
        // Only IDLE clears mPairingDevice. After PAIRING_RUNNING the caller sets mPairingDevice
        // itself.
        if (operation == CurrentOperation.IDLE) {
            mPairingDevice = null;
        }
    }

    protected void onConnectionStatusChange(final InBlueComLib.ConnectionStatus status) {
        // The status is stored on the connection and that same object is emitted, so subscribers
        // read the status from it.
        mVehicleConnection.setConnectionStatus(status);
        connections.onNext(mVehicleConnection);
    }

    protected void onError(final InBlueComLib.Error error) {
        errors.onNext(error);
    }

    /**
     * The event names the paired TRX by its cidpu.
     */
    protected void onPairingEvent(final InBlueComLib.PairingEvent event) {
        pairingInfos.onNext(new PairingInfo(mVehicleConnection, mVehicleConnection.getDevice().getCidpu(), event));
    }

    protected void onReceivedAppData(final InBlueComLib.ApplicationId applicationId, final byte[] data) {
        // formatToAppData removes the subclass's framing before the data is published.
        messages.onNext(new InBlueMessage(mVehicleConnection, applicationId, formatToAppData(data)));
    }

    protected void startTimeOut(final int delayMs) {
        // Any pending timeout is cancelled first, so restartTimeOut is the same operation.
        // Example: startTimeOut(3000) called again after one second fires 3000 ms after the second
        // call.
        stopTimeOut();
        handler.postDelayed(timeout, delayMs);
    }

    protected void restartTimeOut(final int delayMs) {
        startTimeOut(delayMs);
    }

    protected void stopTimeOut() {
        handler.removeCallbacks(timeout);
    }

    /**
     * Gets the derivation parameters of the TRX's virtual key (the advertised protocol version as
     * nonce) and sends them.
     */
    protected void sendTrans() {
        // The cidpu is converted from hex on each call. The advertised version byte is passed as
        // the nonce, with zero as the last argument.
        credential.createDerivationParametersObservable(cidpu(), mLastConnectedDevice.getScanInfo().getVersion(), (byte) 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(trans -> {
                    // An empty result counts as a failure: FAIL_GET_DERIVATION_PARAM is reported
                    // and nothing is sent.
                    if (trans.length == 0) {
                        onError(InBlueComLib.Error.FAIL_GET_DERIVATION_PARAM);
                    } else {
                        sendTrans(trans);
                    }
                }, e -> {
                    LogManager.e(LOG_TAG, "derivation parameters failed: " + e);
                    onError(InBlueComLib.Error.FAIL_GET_DERIVATION_PARAM);
                });
    }

    /**
     * Answers the TRX's challenge with the response the Credential computes over it and the command.
     */
    protected void handleChallenge(final byte[] challenge, final byte tpOffset) {
        credential.createChallengeResponseObservable(cidpu(), tpOffset, challenge, mCmdToPerform,
                mLastConnectedDevice.getScanInfo().getVersion(), (byte) 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // An empty response counts as a failure, as an error does. Otherwise tpOffset
                    // is passed back unchanged as responseCode.
                    if (response.length == 0) {
                        onError(InBlueComLib.Error.INVALID_CREDENTIALS);
                    } else {
                        sendChallengeResponse(response, tpOffset);
                    }
                }, e -> {
                    LogManager.e(LOG_TAG, "challenge response failed: " + e);
                    onError(InBlueComLib.Error.INVALID_CREDENTIALS);
                });
    }

    protected void acknowledgeChallengeResponse(final byte[] data) {
        // The Completable is not moved to the main thread. A failure is only logged, and the
        // protocol carries on.
        credential.acknowledgeChallengeResponseCompletable(data)
                .subscribe(() -> { }, e -> LogManager.e(LOG_TAG, "acknowledge failed: " + e));
    }

    private byte[] cidpu() {
        // The 64 hex characters of the cidpu become 32 bytes.
        return Utils.hexStringToByteArray(mLastConnectedDevice.getCidpu());
    }
}
