/*
 * Drives one transceiver's status from three inputs: update calls from scans, Bluetooth events
 * from BleScanning, and transport events of a set connection. Every change runs under this
 * object's lock and goes through setStatus, which publishes only when the value differs. The timer
 * is a Runnable on a main-looper Handler, so it fires on the main thread while updates can come
 * from any thread.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning.BleConnectivityEvent;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

/**
 * The range status of one scanned transceiver. Each advertisement makes it IN_RANGE; with no
 * advertisement for OUT_OF_RANGE_DELAY_MS it becomes NOT_IN_RANGE and asks for a scan restart (a
 * scanner may have stopped reporting); it is IN_CONNECTION while a connection to it is open, and
 * UNAVAILABLE while Bluetooth is off. Every change is published.
 */
public class DeviceInRange {

    private static final String LOG_TAG = "IBL/DeviceInRange";
    /**
     * Each update pushes the deadline back this far, so one advertisement every 10000 ms keeps the
     * device IN_RANGE.
     */
    static final int OUT_OF_RANGE_DELAY_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PublishSubject<InBlueTrx> statusSubject = PublishSubject.create();
    private final PublishSubject<Boolean> restartScanningSubject = PublishSubject.create();
    private InBlueTrx device;
    private InBlueConnection connection;
    private InBlueTrx.Status status = InBlueTrx.Status.NOT_IN_RANGE;

    private final Runnable outOfRange = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceInRange.this) {
                // Only IN_RANGE times out; a connected or UNAVAILABLE device keeps its status, and
                // a stale run after such a change does nothing.
                if (status != InBlueTrx.Status.IN_RANGE) {
                    return;
                }
                setStatus(InBlueTrx.Status.NOT_IN_RANGE);
            }
            // Published after leaving the lock, so a subscriber that restarts scanning does not
            // run while holding this monitor.
            restartScanningSubject.onNext(true);
        }
    };

    public DeviceInRange(InBlueTrx device, DeviceScanning deviceScanning) {
        this.device = device;
        deviceScanning.getBleScanning().getOnBleConnectivityEventPublishSubject().subscribe(new Consumer<BleConnectivityEvent>() {
            @Override
            public void accept(BleConnectivityEvent event) {
                synchronized (DeviceInRange.this) {
                    // Bluetooth off cancels the pending timer and sets UNAVAILABLE; any other
                    // event only lifts UNAVAILABLE to NOT_IN_RANGE, and the next update sets
                    // IN_RANGE.
                    if (event == BleConnectivityEvent.BLE_DISABLED) {
                        handler.removeCallbacks(outOfRange);
                        setStatus(InBlueTrx.Status.UNAVAILABLE);
                    } else if (status == InBlueTrx.Status.UNAVAILABLE) {
                        setStatus(InBlueTrx.Status.NOT_IN_RANGE);
                    }
                }
            }
        });
    }

    public Observable<InBlueTrx> onStatusUpdatePublishSubject() {
        return statusSubject;
    }

    public Observable<Boolean> onRestartScanningPublishSubject() {
        return restartScanningSubject;
    }

    public synchronized InBlueTrx getInBlueDevice() {
        return device;
    }

    /**
     * Takes the transceiver as last scanned; it gets the current status.
     */
    public synchronized void setInBlueDevice(InBlueTrx device) {
        // The incoming object takes the current status before it replaces the old one; nothing is
        // published.
        device.setStatus(status);
        this.device = device;
    }

    /**
     * The transceiver was just seen: it is in range (unless connected) for OUT_OF_RANGE_DELAY_MS.
     */
    public synchronized void update() {
        handler.removeCallbacks(outOfRange);
        handler.postDelayed(outOfRange, OUT_OF_RANGE_DELAY_MS);
        // While a connection is set, scans keep IN_CONNECTION; the timer is rearmed anyway, and
        // its run ignores that status.
        setStatus(connection != null ? InBlueTrx.Status.IN_CONNECTION : InBlueTrx.Status.IN_RANGE);
    }

    /**
     * The transceiver is IN_CONNECTION until the connection reports its link down.
     */
    public synchronized void setConnection(final InBlueConnection connection) {
        // A null argument changes nothing; the connection is cleared only by connectionEnded.
        if (connection == null) {
            return;
        }
        this.connection = connection;
        setStatus(InBlueTrx.Status.IN_CONNECTION);
        connection.tpEvents().subscribe(new Consumer<InBlueConnection.TransportProtocolEvent>() {
            @Override
            public void accept(InBlueConnection.TransportProtocolEvent event) {
                if (event == InBlueConnection.TransportProtocolEvent.DISCONNECTED
                        || event == InBlueConnection.TransportProtocolEvent.GATT_ERROR) {
                    // The subscribed connection is passed, so a late event from a replaced
                    // connection cannot clear the newer one.
                    connectionEnded(connection);
                }
            }
        });
    }

    private synchronized void connectionEnded(InBlueConnection ended) {
        if (connection == ended) {
            connection = null;
            if (status == InBlueTrx.Status.IN_CONNECTION) {
                // Seen before the connection: in range until the presence timer says otherwise
                update();
            }
        }
    }

    private void setStatus(InBlueTrx.Status newStatus) {
        device.setStatus(newStatus);
        // The device always gets the value, but logging and publishing happen only on a change:
        // repeated updates while IN_RANGE emit once.
        if (newStatus != status) {
            LogManager.d(LOG_TAG, "Status of " + device.getMacAddress() + ": " + status + " -> " + newStatus);
            status = newStatus;
            statusSubject.onNext(device);
        }
    }
}
