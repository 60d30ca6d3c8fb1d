/*
 * Sends access commands to transceivers through the communication library and routes what comes
 * back to one of three protocol handlers chosen by the device's scan-info version. Sending stores
 * a CommandSession and asks the library to connect with the command byte; the listener registered
 * in the constructor then forwards connection events and ACCESS data to the selected handler,
 * tagging data with the session's command, and on a library error schedules a delayed reconnect
 * while attempts remain. The public observable getters merge the matching streams of all three
 * handlers, so subscribers see results from any protocol version.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.virtualkeymanager.Sidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.SyncData;
import com.jallazo.inblue.sdk.vehiclemanager.ConnectionData;
import com.jallazo.inblue.sdk.vehiclemanager.access.v2.V2CommunicationAccess;
import com.jallazo.inblue.sdk.vehiclemanager.access.v3.CommunicationAccessV3;
import com.jallazo.inblue.sdk.vehiclemanager.access.v4.CommunicationAccessV4;
import com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingKeys;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Manager in charge of the device communication (sending commands and routing the received data
 * to the handler of the device protocol version).
 */
public class AccessManager {
    //===============================================================================================
    private static final String LOG_TAG = "IBL/AccessManager";
    //===============================================================================================
    private CommandSession session = null;
    //===============================================================================================
    private final V2CommunicationAccess v2Handler;
    private final CommunicationAccessV3 v3Handler;
    private final CommunicationAccessV4 v4Handler;

    private final InBlueComLib comLib;

    //===============================================================================================
    public AccessManager(InBlueComLib inBlueComLib) {
        comLib = inBlueComLib;
        // Only the connection, data and error callbacks act; scan, device-status and pairing
        // events are ignored by this listener.
        comLib.addListener(new InBlueComLibListener() {
            @Override
            public void onScanEvent(InBlueTrx connectedDevice) {

            }

            @Override
            public void onConnectionEvent(InBlueConnection connection) {
                // Send the event to the handler of the device protocol version
                CommunicationAccess handler = selectHandler(connection.getDevice());
                // Connection changes go to the handler for the device's version; no session is
                // checked, so events also reach the handler for connections not started by a send
                // method here.
                handler.onConnectionChanged(connection);
            }

            @Override
            public void onDeviceStatusEvent(InBlueTrx trx) {
            }

            @Override
            public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId appId, byte[] rawData) {
                // Data for other application ids is dropped. The command passed along comes from
                // whichever session was started last, or is null if no command has been sent yet,
                // so a handler may receive a null command.
                if (appId.equals(InBlueComLib.ApplicationId.ACCESS)) {
                    AccessCommand command = null;

                    if (session != null)
                        command = session.getCommand();

                    routeData(connection, appId, command, rawData);
                }
            }

            @Override
            public void onPairingEvent(InBlueConnection connection, String cidpu, InBlueComLib.PairingEvent pairingEvent) {

            }

            @Override
            public void onError(InBlueComLib.Error error) {
                // A retry needs an active session and a real error. With
                // sendCommandWithRetries(cmd, trx, 3, 500), the first three errors each bump
                // attempts to 1, 2 and 3 and schedule a reconnect after 500 ms; the fourth finds 3
                // >= 3 and does nothing. A session from sendCommand has maxAttempts 0, so it never
                // retries.
                if (session != null && ! error.equals(InBlueComLib.Error.NO_ERROR)) {

                    if (! session.isExhausted()) {

                        session.incrementAttempts();
                        delay(session.getDelay())
                                .subscribe(createReconnectObserver());
                    }
                }
            }
        });

        v2Handler = new V2CommunicationAccess();
        v3Handler = new CommunicationAccessV3();
        v4Handler = new CommunicationAccessV4();
    }

    /**
     * @return the specific handler that handles the device protocol version
     */
    private CommunicationAccess selectHandler(InBlueTrx device) {
        // The device and its scan info must be present. DAIMLER shares the V3 handler, and V4 plus
        // any unrecognised version falls to the V4 handler, so unlike getCommandCode every version
        // maps to some handler.
        switch (device.getScanInfo().getVersion()) {
            case ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE: // fallthrough
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V3:
                return v3Handler;
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2:
                return v2Handler;
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V4: //fallthrough
            default:
                return v4Handler;
        }
    }

    private Observer<Long> createReconnectObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long value) {

                // The session is read when the timer fires rather than when it was scheduled, so
                // if a new command was sent in the meantime the reconnect carries the newer
                // session's device and command.
                comLib.connect(
                        InBlueComLib.ApplicationId.ACCESS,
                        session.getTrx(),
                        InBlueComLib.CommunicationType.BLE,
                        new byte[]{AccessCommand.getCommandCode(session.getTrx(), session.getCommand())});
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
     * Emits a single 0L after the given number of milliseconds on RxJava's computation scheduler,
     * so the reconnect runs off the calling thread.
     */
    private Observable<Long> delay(int time) {
        Observable<Long> mDelay = Observable.timer(time, TimeUnit.MILLISECONDS);

        return mDelay;
    }

    //===============================================================================================
    private byte[] routeData(InBlueConnection connection, InBlueComLib.ApplicationId appId, AccessCommand command, byte[] message) {
        CommunicationAccess handler = selectHandler(connection.getDevice());

        byte[] ret = handler.processReceivedData(connection, appId, command, message);

        return ret;
    }

    /**
     * Returns the transceiver of the most recent command, or null before any command is sent.
     */
    public InBlueTrx getTrx() {
        InBlueTrx trx = null;

        if (session != null) {
            trx = session.getTrx();
        }
        return trx;
    }

    public void close(InBlueConnection connection) {

        // The handler is chosen from the connection's device, and each handler is a single
        // instance, so close acts on the handler shared by every device of that protocol version.
        if (comLib != null && connection != null && (connection.getDevice() != null)) {

            CommunicationAccess handler = selectHandler(connection.getDevice());
            handler.close();

        } else {
            LogManager.e(LOG_TAG, "close / " + "mInBlueComLib == null || connection == null || connection.getDevice() == null)");
        }
    }

    /**
     * Simply triggers the action, without retries
     */
    public void sendCommand(AccessCommand action, InBlueTrx device) {
        if (comLib != null && device != null) {
            // The new session replaces any earlier one; its maxAttempts of 0 makes isExhausted
            // true immediately, so library errors never trigger a reconnect for it.
            session = new CommandSession(device, action);

            // The one-byte payload is the version-specific command code, 0 when the device's
            // protocol has no code for the command.
            comLib.connect(InBlueComLib.ApplicationId.ACCESS, device, InBlueComLib.CommunicationType.BLE, new byte[]{AccessCommand.getCommandCode(device, action)});
        } else {
            LogManager.e(LOG_TAG, "sendCommand / " + "mInBlueComLib == null || device == null ");
        }
    }


    /**
     * Triggers the action and retries the connection on error
     */
    public void sendCommandWithRetries(AccessCommand action, InBlueTrx device, int maxAttempts, int delay) {
        if (comLib != null && device != null) {
            // maxAttempts counts reconnects after the initial connect, so the total tries can
            // reach maxAttempts + 1; delay is the wait in milliseconds before each reconnect.
            session = new CommandSession(device, action, maxAttempts, delay);

            comLib.connect(InBlueComLib.ApplicationId.ACCESS, device, InBlueComLib.CommunicationType.BLE, new byte[]{AccessCommand.getCommandCode(device, action)});
        } else {
            LogManager.e(LOG_TAG, "sendCommand / " + "mInBlueComLib == null || device == null ");
        }
    }

    /**
     * Used to initiate key transfer to the device in pairing state
     *
     * @param connection    from which the pairing event originates
     * @param cidpu         cidpu of the TRX paired with
     * @param event         pairing event type
     * @param sidpu         - Sidpu
     * @return payload produced by the handler
     */
    public byte[] routePairing(InBlueConnection connection, String cidpu, InBlueComLib.PairingEvent event, Sidpu sidpu) {
        CommunicationAccess handler = selectHandler(connection.getDevice());

        return handler.processPairing(connection, cidpu, event, sidpu);
    }

    /**
     * Decodes the actions of the request with the handler of the device protocol version
     *
     * @return array of messages
     */
    public byte[][] routeKeyRequest(InBlueConnection connection, SyncData request) {
        // Only the handler choice depends on the connection; the request itself is decoded by that
        // handler into an array of messages.
        CommunicationAccess handler = selectHandler(connection.getDevice());

        return handler.decodeActions(request);
    }

    public Observable<ConnectionData<DiagnosticData>> getDiagnosticData() {
        // Items arrive in emission order across handlers rather than grouped by version, and the
        // ConnectionData wrapper tells subscribers which connection produced each one. As with any
        // merge, an error from one handler's stream terminates the combined stream.
        return v4Handler.getDiagnostics()
                .mergeWith(v3Handler.getDiagnostics())
                .mergeWith(v2Handler.getDiagnostics());
    }

    public Observable<ConnectionData<InBlueLibError>> getErrors() {
        return v4Handler.getErrors()
                .mergeWith(v3Handler.getErrors())
                .mergeWith(v2Handler.getErrors());
    }

    public Observable<ConnectionData<InsyncData>> getInsyncData() {
        return v4Handler.getInsyncData()
                .mergeWith(v3Handler.getInsyncData())
                .mergeWith(v2Handler.getInsyncData());
    }

    public Observable<PairingKeys> getPairingEvents() {
        return v4Handler.getPairingEvents()
                .mergeWith(v3Handler.getPairingEvents())
                .mergeWith(v2Handler.getPairingEvents())
                ;
    }

    public Observable<ConnectionData<byte[]>> getRawData() {
        return v4Handler.getRawData()
                .mergeWith(v3Handler.getRawData())
                .mergeWith(v2Handler.getRawData())
                ;
    }

    /**
     * Exposes each handler's multi-part data; each item is one list of byte-array parts tied to
     * its connection.
     */
    public Observable<ConnectionData<ArrayList<byte[]>>> getListData() {
        return v4Handler.getMultiPartData()
                .mergeWith(v3Handler.getMultiPartData())
                .mergeWith(v2Handler.getMultiPartData());
    }

    public Observable<ConnectionData<TrxInfo>> getTrxInfo() {
        return v4Handler.getTrxInfo()
                .mergeWith(v3Handler.getTrxInfo())
                .mergeWith(v2Handler.getTrxInfo());
    }

    public Observable<ConnectionData<byte[]>> getTrxSyncSecrets() {
        return v4Handler.getTrxSyncSecrets()
                .mergeWith(v3Handler.getTrxSyncSecrets())
                .mergeWith(v2Handler.getTrxSyncSecrets())
                ;
    }

    /**
     * Record of one sent command: the target transceiver and command are fixed, while attempts
     * counts reconnects against maxAttempts, with delayMs the wait before each.
     */
    private static class CommandSession {
        private final AccessCommand command;
        private final InBlueTrx trx;
        private final int maxAttempts;
        private final int delayMs;
        private int attempts;

        /**
         * Used for single sends: zero reconnects allowed and no delay.
         */
        public CommandSession(InBlueTrx trx, AccessCommand command) {
            this.trx = trx;
            this.command = command;
            this.maxAttempts = 0;
            this.attempts = 0;
            this.delayMs = 0;
        }

        public CommandSession(InBlueTrx trx, AccessCommand command, int maxAttempts, int delayMs) {
            this.trx = trx;
            this.command = command;
            this.maxAttempts = maxAttempts;
            this.attempts = 0;
            this.delayMs = delayMs;
        }

        public AccessCommand getCommand() {
            return command;
        }

        public InBlueTrx getTrx() {
            return trx;
        }

        public int getDelay() {
            return delayMs;
        }

        public void incrementAttempts() {
            attempts++;
        }

        /**
         * True once reconnects reach the limit; with a limit of 0 or less it is true from the
         * start.
         */
        public boolean isExhausted() {
            return attempts >= maxAttempts;
        }
    }


}
