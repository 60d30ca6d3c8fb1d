package com.jallazo.inblue.sdk.vehiclemanager.access;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.ConnectionData;
import com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingKeys;
import com.jallazo.inblue.sdk.virtualkeymanager.SyncData;
import com.jallazo.inblue.sdk.virtualkeymanager.Sidpu;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

/**
 * {@link CommunicationAccess} represents the access to the data flowing on the connection to the car.
 * <p>It exposes relay {@link Observable}, and abstract methods to be implemented by any {@link CommunicationAccess}
 * type.</p>
 *
 * <p>Public interface:
 * {@link #getDiagnostics()} <br/>
 * {@link #getErrors()} <br/>
 * {@link #getInsyncData()} <br/>
 * {@link #getPairingEvents()} <br/>
 * {@link #getRawData()} <br/>
 * {@link #getTrxSyncSecrets()} <br/>
 * {@link #onConnectionChanged(InBlueConnection)} <br/>
 * {@link #processReceivedData(InBlueConnection, InBlueComLib.ApplicationId, AccessCommand, byte[])} <br/>
 * {@link #processPairing(InBlueConnection, String, InBlueComLib.PairingEvent, Sidpu)} <br/>
 * {@link #decodeActions(SyncData)} <br/>
 * {@link #close()}
 * </p>
 */
public abstract class CommunicationAccess {

    protected final String logTag = "IBL/InBlue.CommunicationAccess";

    protected static final int TIMEOUT_MILLIS = 750;
    /**
     * Handler bound to the main looper, so every timeout callback, and onTimeout in turn, runs on
     * the main thread whatever thread started it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private final PublishSubject<ConnectionData<DiagnosticData>> diagnosticSubject;
    private final PublishSubject<ConnectionData<InBlueLibError>> errorSubject;
    private final PublishSubject<ConnectionData<InsyncData>> insyncDataSubject;
    private final PublishSubject<ConnectionData<ArrayList<byte[]>>> multiPartSubject;
    private final PublishSubject<ConnectionData<byte[]>> rawDataSubject;
    private final PublishSubject<ConnectionData<byte[]>> trxSyncSecretSubject;
    private final PublishSubject<ConnectionData<TrxInfo>> trxInfoSubject;
    private final PublishSubject<PairingKeys> pairingSubject;

    private InBlueConnection connection;

    /**
     * It's called each time the connection with the car has changed.
     *
     * @param currentConnection The current connection
     * @see InBlueConnection
     */
    public abstract void onConnectionChanged(InBlueConnection currentConnection);

    /**
     * Called to process a received data from the connection.
     *
     * @param currentConnection The current connection
     * @param applicationId     The application identifier
     * @param accessCommand     The current communication command
     * @param dataBytes         The data that the method has to process
     * @return The data to send back over the connection
     */
    public abstract byte[] processReceivedData(InBlueConnection currentConnection,
            InBlueComLib.ApplicationId applicationId,
            AccessCommand accessCommand,
            byte[] dataBytes);

    /**
     * Called to process a pairing event of the connection.
     *
     * @param connection   The current connection
     * @param cidpu        The cidpu of the TRX paired with
     * @param pairingEvent The pairing event
     * @param sidpu        The phone's Sidpu
     * @return The data to send back over the connection
     * @see InBlueComLib.PairingEvent
     */
    public abstract byte[] processPairing(InBlueConnection connection,
            String cidpu,
            InBlueComLib.PairingEvent pairingEvent,
            Sidpu sidpu);

    /**
     * Decodes the actions contained in the given {@link SyncData}.
     *
     * @param syncData The data to decode
     * @return An array of decoded data
     * @see SyncData
     */
    public abstract byte[][] decodeActions(SyncData syncData);

    /**
     * Creates a new {@link CommunicationAccess}, instantiating the different relays and setting them up.
     * It uses a main {@link Handler} to handle the timers
     */
    public CommunicationAccess() {
        // PublishSubject only delivers values emitted after a subscription, so observers that
        // subscribe late miss earlier events.
        errorSubject = PublishSubject.create();
        rawDataSubject = PublishSubject.create();
        trxSyncSecretSubject = PublishSubject.create();
        insyncDataSubject = PublishSubject.create();
        diagnosticSubject = PublishSubject.create();
        multiPartSubject = PublishSubject.create();
        trxInfoSubject = PublishSubject.create();
        pairingSubject = PublishSubject.create();
    }

    /**
     * Closes the connection, canceling all the timeouts.
     */
    public void close() {
        LogManager.i(logTag, "Close connection");
        // Timeouts are removed before the subclass is told the communication stopped, so no
        // onTimeout can follow close through this handler.
        cancelTimeout();
        onCommunicationStopped();
    }

    /**
     * Called when the timeout expires.
     */
    protected abstract void onTimeout();

    /**
     * Method called when the communication has stopped.
     */
    protected abstract void onCommunicationStopped();

    /**
     * Cancel the current timeout. To restart a timeout, use restartTimeout(int)
     */
    protected void cancelTimeout() {
        LogManager.i(logTag, "Cancel time out");
        // Passing null removes every pending callback and message on this handler, not only the
        // last timeout posted; any other Runnable posted through mainHandler would be dropped too.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Restart the currently running timeout and change its value
     *
     * @param timeoutMs The timeout value in milliseconds.
     */
    protected void restartTimeout(int timeoutMs) {
        // Cancel first so that only one timeout is ever pending; startTimeout alone would leave
        // the earlier one armed and onTimeout could fire twice.
        cancelTimeout();
        startTimeout(timeoutMs);
    }

    /**
     * Starts the current timeout.
     *
     * @param timeoutMillis The timeout value in milliseconds.
     */
    protected void startTimeout(int timeoutMillis) {
        LogManager.i(logTag, "Starting Timeout: " + Integer.toString(timeoutMillis));
        // Each call posts a new Runnable without removing older ones, so calling this twice
        // without cancelTimeout leaves two timeouts pending.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        }, timeoutMillis);
    }

    /**
     * Simple setter for connection.
     *
     * @param connection The current connection.
     * @see InBlueConnection
     */
    protected void setConnection(InBlueConnection connection) {
        // Every publish method except publishPairingEvent drops its value while this is null, so a
        // subclass must set it before publishing.
        this.connection = connection;
    }

    /**
     * Relays a single diagnostic data.
     *
     * @param data The current diagnostics of the vehicle.
     * @see DiagnosticData
     */
    protected void publishDiagnostics(DiagnosticData data) {
        // With no connection the diagnostic is dropped silently; ConnectionData always carries a
        // non-null connection from here.
        if (connection != null) {
            data.setCidpu(connection.getDevice().getCidpu());
            ConnectionData<DiagnosticData> datas = new ConnectionData<>(connection, data);
            diagnosticSubject.onNext(datas);
        }
    }

    /**
     * Relays a TRX sync secret through the {@link PublishSubject} linked to {@link #getTrxSyncSecrets()}.
     *
     * @param data The sync secret the vehicle sent, or null for none.
     */
    protected void publishTrxSyncSecret(byte[] data) {
        // Unlike the other publish methods this logs when the connection is missing, but the
        // secret is still not relayed.
        if (connection != null) {
            ConnectionData<byte[]> datas = new ConnectionData<>(connection, data);
            trxSyncSecretSubject.onNext(datas);
        } else {
            LogManager.e(logTag, "Last Connection is NULL");
        }
    }

    /**
     * Relays a received data through the {@link PublishSubject} linked to {@link #getRawData()}.
     *
     * @param data The data received from the vehicle.
     */
    protected void publishData(byte[] data) {
        if (connection != null) {
            ConnectionData<byte[]> datas = new ConnectionData<>(connection, data);
            rawDataSubject.onNext(datas);
        }
    }

    /**
     * Relays an {@link ArrayList} of data through the {@link PublishSubject} linked to {@link #getMultiPartData()}.
     *
     * @param parts The {@link ArrayList} of data parts.
     */
    protected void publishDataParts(ArrayList<byte[]> parts) {
        if (connection != null) {
            ConnectionData<ArrayList<byte[]>> datas = new ConnectionData<>(connection, parts);
            multiPartSubject.onNext(datas);
        }
    }

    /**
     * Relays a pairing event through the {@link PublishSubject} linked to {@link #getPairingEvents()}.
     *
     * @param keys The encapsulated pairing data.
     * @see PairingKeys
     */
    protected void publishPairingEvent(PairingKeys keys) {
        // Pairing events carry no connection, so they are relayed even before setConnection has
        // been called.
        pairingSubject.onNext(keys);
    }

    /**
     * Relays an error through the {@link PublishSubject} linked to {@link #getErrors()}.
     *
     * @param error The error to publish.
     * @see InBlueLibError
     */
    protected void publishError(InBlueLibError error) {
        // Errors raised before any connection is set are dropped, including timeout errors fired
        // from onTimeout.
        if (connection != null) {
            ConnectionData<InBlueLibError> errors = new ConnectionData<InBlueLibError>(connection, error);
            errorSubject.onNext(errors);
        }
    }

    /**
     * Relays a dataSet of the vehicle's current state through the {@link PublishSubject} linked to {@link #getInsyncData()}.
     *
     * @param insyncData The current dataSet from the vehicle.
     * @see InsyncData
     */
    protected void publishInsyncData(InsyncData insyncData) {
        if (connection != null) {
            ConnectionData<InsyncData> datas = new ConnectionData<>(connection, insyncData);
            insyncDataSubject.onNext(datas);
        }
    }

    /**
     * Relays a received {@link TrxInfo} through the {@link PublishSubject} linked to {@link #getTrxInfo()}.
     *
     * @param trxInfo The TRX info from the vehicle.
     * @see TrxInfo
     */
    protected void publishTrxInfo(TrxInfo trxInfo) {
        if (connection != null) {
            ConnectionData<TrxInfo> datas = new ConnectionData<>(connection, trxInfo);
            trxInfoSubject.onNext(datas);
        }
    }

    /**
     * Relays an {@link Observable} to an error thrown by the SDK.
     *
     * @see InBlueLibError
     */
    public Observable<ConnectionData<InBlueLibError>> getErrors() {
        // The subject itself is returned typed as Observable; callers see only the Observable
        // methods through this type.
        return errorSubject;
    }

    /**
     * Relays an {@link Observable} to an insync data information. This data is used to know the vehicle's current state
     * and its lock status.
     *
     * @see InsyncData
     */
    public Observable<ConnectionData<InsyncData>> getInsyncData() {
        return insyncDataSubject;
    }

    /**
     * Relays an {@link Observable} to pairing status
     *
     * @see PairingKeys
     */
    public Observable<PairingKeys> getPairingEvents() {
        return pairingSubject;
    }

    /**
     * Relays an {@link Observable} to raw data information. This is the data coming from the vehicle.
     */
    public Observable<ConnectionData<byte[]>> getRawData() {
        return rawDataSubject;
    }

    /**
     * Relays an {@link Observable} to lists of data parts.
     *
     * @see ConnectionData
     */
    public Observable<ConnectionData<ArrayList<byte[]>>> getMultiPartData() {
        return multiPartSubject;
    }

    /**
     * Relays an {@link Observable} to TRX information.
     *
     * @see TrxInfo
     */
    public Observable<ConnectionData<TrxInfo>> getTrxInfo() {
        return trxInfoSubject;
    }

    /**
     * Relays an {@link Observable} to diagnostic information.
     *
     * @see DiagnosticData
     */
    public Observable<ConnectionData<DiagnosticData>> getDiagnostics() {
        return diagnosticSubject;
    }

    /**
     * Relays an {@link Observable} to the TRX sync secrets the vehicle sent.
     */
    public Observable<ConnectionData<byte[]>> getTrxSyncSecrets() {
        return trxSyncSecretSubject;
    }
}
