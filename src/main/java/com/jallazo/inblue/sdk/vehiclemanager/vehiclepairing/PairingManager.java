/*
 * Runs a pairing as a sequence of steps. onScan starts bonding and marks the cidpu in pairings. On
 * SUCCESS, updatePairingState records whose key is awaited, and handleKeys installs that key
 * through the gateway and then emits PAIRED or PAIRING_FAILED. Progress goes out on two
 * PublishSubjects, so a subscriber sees only what is emitted after it subscribes. keyCidpu holds a
 * single cidpu, so only one key can be awaited at a time.
 */
package com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.DeviceFiltering;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.virtualkeymanager.OfflineKey;
import com.jallazo.inblue.sdk.virtualkeymanager.Sidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyGateway;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyService;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pairs the phone with the vehicle transceivers that advertise their pairing mode: it bonds with
 * the transceiver, gives the access layer the phone's SIDPU for the key exchange, and installs the
 * pairing key the transceiver sends back in the TA as an offline key.
 */
public class PairingManager {

    private static final String TAG = "IBL/PairingManager";

    private final InBlueComLib comLib;
    private final VirtualKeyGateway keyStore;
    private final PublishSubject<PairingEvent> events = PublishSubject.create();
    private final PublishSubject<InBlueLibError> errors = PublishSubject.create();
    /**
     * Cidpus of the transceivers bonded or being bonded with, so that each advertisement of one of
     * them does not start another pairing.
     */
    private final Set<String> pairings = ConcurrentHashMap.newKeySet();
    /**
     * The OEM filter of the scan: the service-provider code.
     */
    private String filter;
    /**
     * The transceiver whose pairing key is awaited.
     */
    private String keyCidpu;
    /**
     * Cached after the first read by getSidpu.
     */
    private Sidpu sidpu;

    public PairingManager(InBlueComLib comLib, VirtualKeyGateway keyStore) {
        this.comLib = comLib;
        this.keyStore = keyStore;
    }

    public void setOemFilter(String serviceProviderCode) {
        filter = serviceProviderCode;
    }

    /**
     * Bonds with a transceiver of the service provider that advertises its pairing mode and is
     * neither bonded nor being paired already.
     */
    public void onScan(InBlueTrx trx) {
        // pairings.add comes last, so the set changes only for a device that passed the other
        // tests. It returns false for a cidpu already present, which stops repeated advertisements
        // of the same device from starting a second bond.
        if (trx.getScanInfo().getMode().isPairing() && !trx.isBonded()
                && DeviceFiltering.checkDevice(filter, trx.getScanInfo().getOemId()) && pairings.add(trx.getCidpu())) {
            LogManager.i(TAG, "Pairing with " + trx);
            events.onNext(new PairingEvent(PairingEvent.State.PAIRING_STARTED, trx.getCidpu()));
            comLib.pair(trx, InBlueComLib.CommunicationType.BLE);
        }
    }

    /**
     * On SUCCESS the transceiver's pairing key is awaited; a failure is reported on the error
     * stream too. After a failure or an unpairing the transceiver may be paired again.
     */
    public void updatePairingState(InBlueConnection connection, InBlueComLib.PairingEvent event) {
        final String cidpu = connection.getDevice().getCidpu();
        switch (event) {
            case SUCCESS:
                // Only remembered here; PAIRED is emitted later by handleKeys, once the TA accepts
                // the key. A second SUCCESS before that replaces the awaited cidpu.
                keyCidpu = cidpu;
                break;
            case FAILED:
                // Removing the cidpu lets a later advertisement start a new attempt.
                pairings.remove(cidpu);
                events.onNext(new PairingEvent(PairingEvent.State.PAIRING_FAILED, cidpu));
                errors.onNext(InBlueLibError.PAIRING_FAILED);
                break;
            case UNPAIRED:
                pairings.remove(cidpu);
                events.onNext(new PairingEvent(PairingEvent.State.UNPAIRED, cidpu));
                break;
            default:
                break;
        }
    }

    /**
     * @return the phone's SIDPU, read from the TA once
     */
    public Sidpu getSidpu() {
        if (sidpu == null) {
            // blockingFirst blocks the calling thread until the gateway emits. It throws if the
            // gateway completes without a value or with an error.
            sidpu = keyStore.getSidpu().blockingFirst();
        }
        return sidpu;
    }

    /**
     * Installs the key the transceiver returned (its identity, its secret, and the whole message
     * for checking) in the TA; PAIRED follows when the TA took it.
     */
    public void handleKeys(PairingKeys keys) {
        // Read into a local because keyCidpu is cleared before the asynchronous install, and the
        // subscriber still needs the cidpu.
        final String cidpu = keyCidpu;
        if (cidpu == null) {
            LogManager.e(TAG, "handleKeys / no pairing running");
            return;
        }
        // Cleared at once, so a repeated handleKeys for the same pairing is logged and ignored
        // instead of installing twice.
        keyCidpu = null;
        OfflineKey key = new OfflineKey.OfflineKeyBuilder().withName(cidpu).withKeyIdentity(keys.getKeyIdentity())
                .withKeySecret(keys.getKeySecret()).withKeyCheck(keys.getKeyCheck()).build();
        // An install error becomes code -1, so the subscribe, which has no error handler, always
        // gets a code and still emits PAIRING_FAILED.
        keyStore.installNewVehicleKey(key).onErrorReturn(e -> {
            LogManager.e(TAG, "installNewVehicleKey: " + e.getMessage());
            return -1;
        }).subscribe(code -> {
            // Any code other than NO_ERROR_CODE, including that -1, counts as a failure.
            boolean installed = code == VirtualKeyService.NO_ERROR_CODE;
            events.onNext(new PairingEvent(installed ? PairingEvent.State.PAIRED : PairingEvent.State.PAIRING_FAILED, cidpu));
            if (!installed) {
                errors.onNext(InBlueLibError.PAIRING_FAILED);
            }
        });
    }

    public void unpair(String cidpu, InBlueTrx trx) {
        // Null means the vehicle was not scanned, so there is no device to unpair; the call only
        // logs and emits no event.
        if (trx == null) {
            LogManager.e(TAG, "unpair / vehicle " + cidpu + " not scanned");
        } else {
            comLib.unpair(trx, InBlueComLib.CommunicationType.BLE);
        }
    }

    public void clearPairing(String vehicleCidpu) {
        // Lets that cidpu be paired again on its next advertisement, without waiting for an
        // UNPAIRED event.
        pairings.remove(vehicleCidpu);
    }

    public void reset() {
        // Drops all pairing marks and the awaited key, so a later handleKeys is ignored; the
        // cached sidpu and the filter are kept.
        pairings.clear();
        keyCidpu = null;
    }

    public Observable<PairingEvent> getEvents() {
        return events;
    }

    public Observable<InBlueLibError> getErrors() {
        return errors;
    }
}
