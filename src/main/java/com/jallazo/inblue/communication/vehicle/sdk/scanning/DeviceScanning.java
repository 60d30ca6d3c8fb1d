/*
 * Wraps one BleScanning created in initialize: its device stream is mapped to InBlueTrx objects
 * pushed into trxSubject, and its connectivity events restart a requested scan once Bluetooth is
 * on. Most other methods forward to BleScanning, so they need initialize first or they dereference
 * null. trxSubject exists from construction, so getTrxPublishSubject may be subscribed earlier,
 * but only devices scanned after subscribing are delivered.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning;

import android.content.Context;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleConnectivityEvent;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleDevice;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleScanning;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

/**
 * The scanning side of the library over BleScanning: it turns each scanned device into an
 * InBlueTrx, forwards scan errors, and starts the requested scan again when Bluetooth comes back
 * on.
 */
public class DeviceScanning {

    private static final String LOG_TAG = "IBL/DeviceScanning";

    /**
     * Null until initialize, and each initialize call creates a new instance.
     */
    private BleScanning bleScanning;
    private final PublishSubject<InBlueTrx> trxSubject = PublishSubject.create();

    public void initialize(Context context) {
        bleScanning = new BleScanning();
        bleScanning.getDevicesObservable().map(new Function<BleDevice, InBlueTrx>() {
            @Override
            public InBlueTrx apply(BleDevice device) {
                // A new InBlueTrx for each scanned device, copying the cidpu, decoded data,
                // device, rssi and bond state.
                return new InBlueTrx(device.getCidpu(), device.getManufacturerData(), device.getBluetoothDevice(),
                        device.getRssi(), device.isBonded());
            }
        }).subscribe(trxSubject);
        // Subscribed before initialize, which emits the current adapter state once
        bleScanning.getOnBleConnectivityEventPublishSubject().subscribe(new Consumer<BleConnectivityEvent>() {
            @Override
            public void accept(BleConnectivityEvent event) {
                // A scan asked for while Bluetooth was off did not start: start it now
                if (event == BleConnectivityEvent.BLE_ENABLED && bleScanning.isBleScanningEnabled()) {
                    LogManager.i(LOG_TAG, "Bluetooth on, starting the requested scan");
                    bleScanning.startScanning();
                }
            }
        });
        bleScanning.initialize(context);
    }

    public Observable<InBlueTrx> getTrxPublishSubject() {
        return trxSubject;
    }

    public Observable<InBlueComLib.Error> onScanErrorPublishSubject() {
        // Asks BleScanning on each call, so initialize must have run first.
        return bleScanning.scanBleScanErrorObserver();
    }

    public BleScanning getBleScanning() {
        return bleScanning;
    }

    public void restartScanning() {
        bleScanning.restartScanning();
    }

    public void finalize(Context context) {
        // Releases BleScanning with the given context; it is an overload, not Object.finalize, so
        // the garbage collector does not call it.
        bleScanning.finalize(context);
    }

    public boolean isScanningEnabled() {
        return bleScanning.isBleScanningEnabled();
    }

    /**
     * No limit on the connected devices is kept here, so the scan is never blocked.
     */
    public boolean isScanningBlocked() {
        return false;
    }

    public void setScanBeaconFilter(ArrayList<String> beaconList) {
        bleScanning.setScanBeaconFilter(beaconList);
    }

    public void setScanFilter(String oemFilter, ArrayList<String> cidpuList) {
        // Both filters are handed to BleScanning unchanged and are not copied here.
        bleScanning.setScanFilter(oemFilter, cidpuList);
    }

    public void startScanning(boolean force) {
        // force is passed through unchanged; its effect is decided in BleScanning.
        bleScanning.startScanning(force);
    }

    public void stopScanning(boolean force) {
        bleScanning.stopScanning(force);
    }
}
