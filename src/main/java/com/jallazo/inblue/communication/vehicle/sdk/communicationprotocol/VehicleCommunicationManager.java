/*
 * Owns the single ConnectionManager, which both protocols share, and forwards the four streams of
 * each protocol into its own. Subscribers therefore see one stream whichever protocol ran. Every
 * connect and pair goes through open. It refuses non-BLE types and a busy link, binds the
 * connection to the chosen protocol, arms bonding when asked, then starts the link. active records
 * which protocol later sends and disconnects address.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol;

import android.content.Context;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.ConnectionManager;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.CommunicationProtocolV2;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.CommunicationProtocolV3;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingInfo;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.DeviceScanning;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Runs one connection at a time over BLE: it picks the protocol by the advertised version (2: V2;
 * 3, 4 and 0x83: V3), connects, sends, disconnects and pairs, and publishes what the protocols
 * report. HTTP has no transport: such a request is refused.
 */
public class VehicleCommunicationManager {

    private static final String LOG_TAG = "IBL/VehicleCommunicationManager";

    private final ConnectionManager connectionManager;
    private final CommunicationProtocol protocolV2;
    private final CommunicationProtocol protocolV3;
    /**
     * Besides what the protocols forward, open emits CONNECTION_BUSY here directly.
     */
    private final PublishSubject<InBlueComLib.Error> errors = PublishSubject.create();
    private final PublishSubject<InBlueConnection> connections = PublishSubject.create();
    private final PublishSubject<InBlueMessage> messages = PublishSubject.create();
    private final PublishSubject<PairingInfo> pairingInfos = PublishSubject.create();
    /**
     * The protocol of the last connection opened.
     */
    private CommunicationProtocol active;

    public VehicleCommunicationManager(final DeviceScanning deviceScanning, final Context context, final Credential credential) {
        connectionManager = new ConnectionManager(context);
        protocolV2 = new CommunicationProtocolV2(deviceScanning, connectionManager, credential);
        protocolV3 = new CommunicationProtocolV3(deviceScanning, connectionManager, credential);
        for (CommunicationProtocol protocol : new CommunicationProtocol[]{protocolV2, protocolV3}) {
            protocol.errors.subscribe(errors);
            protocol.connections.subscribe(connections);
            protocol.messages.subscribe(messages);
            protocol.pairingInfos.subscribe(pairingInfos);
        }
    }

    public Observable<InBlueComLib.Error> getErrorPublishSubject() {
        return errors;
    }

    public Observable<InBlueConnection> connectionEventsPublishSubject() {
        return connections;
    }

    public Observable<InBlueMessage> appDataPublishSubject() {
        return messages;
    }

    public Observable<PairingInfo> pairingInfoPublishSubject() {
        return pairingInfos;
    }

    /**
     * Connects and authenticates with the command data[0].
     *
     * @return the connection, or null if none could be opened
     */
    public InBlueConnection connect(final InBlueComLib.ApplicationId applicationId, final InBlueTrx trx,
                                    final InBlueComLib.CommunicationType communicationType, final byte[] data) {
        // Only data[0] is used as the command, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        return open(protocolFor(trx), applicationId, trx, communicationType, data[0], false, null);
    }

    public void disconnect(final InBlueTrx trx, final InBlueComLib.CommunicationType communicationType) {
        // stopCommunication runs before the disconnect, so the protocol already knows the drop is
        // expected. communicationType is not used.
        if (stop(trx)) {
            connectionManager.disconnect();
        }
    }

    public void disconnect(final InBlueTrx trx, final InBlueComLib.CommunicationType communicationType, final int delay) {
        if (stop(trx)) {
            // The exchange stops now and the link closes later. A further disconnect call on the
            // ConnectionManager replaces or cancels the pending delay.
            connectionManager.disconnect(delay);
        }
    }

    public void send(final InBlueComLib.ApplicationId applicationId, final InBlueTrx trx,
                     final InBlueComLib.CommunicationType communicationType, final byte[] data) {
        // Data for any TRX other than the active protocol's device is dropped without an error.
        // The match is by MAC address.
        if (active != null && trx.equals(active.mLastConnectedDevice)) {
            active.send(applicationId, data);
        }
    }

    /**
     * Connects and bonds; the protocol reports the pairing events.
     */
    public void pair(final InBlueTrx trx, final InBlueComLib.CommunicationType communicationType, final String pin) {
        CommunicationProtocol protocol = protocolFor(trx);
        if (protocol.pairing) {
            open(protocol, InBlueComLib.ApplicationId.ACCESS, trx, communicationType, (byte) 0, true, pin);
        } else {
            // An unsupported pair is only logged. No error or pairing event is emitted.
            LogManager.e(LOG_TAG, "pairing not supported by " + trx);
        }
    }

    public void unpair(final InBlueTrx trx, final InBlueComLib.CommunicationType communicationType) {
        // The bond is removed first, and UNPAIRED follows only if that succeeds.
        if (ConnectionManager.removeBond(trx.getBluetoothDevice())) {
            InBlueConnection connection = new InBlueConnection(trx, communicationType);
            CommunicationProtocol protocol = protocolFor(trx);
            if (protocol == active && connectionManager.isBusy()) {
                // When this TRX's protocol is active and a link is in use, the event goes straight
                // to subscribers and the running connection is left alone.
                pairingInfos.onNext(new PairingInfo(connection, trx.getCidpu(), InBlueComLib.PairingEvent.UNPAIRED));
                return;
            }
            // Otherwise the protocol is pointed at a new connection, replacing its current one,
            // and the UNPAIRED transport event is fed to it without opening a link.
            protocol.open(connection, InBlueComLib.ApplicationId.ACCESS, (byte) 0);
            connection.updateEvent(InBlueConnection.TransportProtocolEvent.UNPAIRED);
        }
    }

    private CommunicationProtocol protocolFor(final InBlueTrx trx) {
        // Only the V2 version value selects V2. Every other advertised version, unknown ones
        // included, goes to V3.
        return trx.getScanInfo().getVersion() == ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2 ? protocolV2 : protocolV3;
    }

    private InBlueConnection open(final CommunicationProtocol protocol, final InBlueComLib.ApplicationId applicationId,
                                  final InBlueTrx trx, final InBlueComLib.CommunicationType communicationType,
                                  final byte command, final boolean bond, final String pin) {
        if (communicationType != InBlueComLib.CommunicationType.BLE) {
            LogManager.e(LOG_TAG, "no transport for " + communicationType);
            return null;
        }
        // The link is shared by both protocols, so a busy link refuses a connect for either of
        // them.
        if (connectionManager.isBusy()) {
            errors.onNext(InBlueComLib.Error.CONNECTION_BUSY);
            return null;
        }
        InBlueConnection connection = new InBlueConnection(trx, communicationType);
        // The protocol subscribes before connect runs, so it receives the CONNECTING event that
        // connect emits.
        protocol.open(connection, applicationId, command);
        if (bond) {
            protocol.setCurrentOperation(CommunicationProtocol.CurrentOperation.PAIRING_RUNNING);
            protocol.mPairingDevice = trx;
            // The busy check has just shown gatt is null, so no link is ready. bond therefore only
            // stores the request, and onDescriptorWrite starts it.
            connectionManager.bond(pin);
        }
        // active changes only after both checks pass, so a refused open leaves the previous
        // protocol active.
        active = protocol;
        connectionManager.connect(connection, protocol.receiver);
        return connection;
    }

    /**
     * Ends the exchange of the TRX's connection, so that its disconnect is not taken for an
     * interruption.
     *
     * @return true if the TRX has the current connection
     */
    private boolean stop(final InBlueTrx trx) {
        // The match is by MAC address with the device the active protocol was last opened on.
        if (active == null || !trx.equals(active.mLastConnectedDevice)) {
            return false;
        }
        active.stopCommunication();
        return true;
    }
}
