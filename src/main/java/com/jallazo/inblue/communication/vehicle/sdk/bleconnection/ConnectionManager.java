/*
 * One instance owns at most one BluetoothGatt, and the gatt field does two jobs. It is the busy
 * flag, and it is the identity every posted callback compares against, so work from a link already
 * closed is discarded. Set-up moves forward one callback at a time: connection state, then MTU,
 * then discovery, then the descriptor write. Only the last step sets writeCharacteristic, and that
 * field gates writes, bonding and the delivery of received frames. close resets every per-link
 * field, so the next connect starts from a clean state. The connection and receiver given at
 * connect are kept for events until they are replaced.
 */
package com.jallazo.inblue.communication.vehicle.sdk.bleconnection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection.TransportProtocolEvent;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * GATT transport to one vehicle transceiver (TRX) at a time.
 * <p>
 * The TRX exposes one primary service {@link #SERVICE_UUID} with a write characteristic
 * {@link #WRITE_UUID} (phone to TRX) and a notify characteristic {@link #NOTIFY_UUID} (TRX to phone,
 * enabled through its CCCD). A larger MTU is asked for first, so that every frame of the protocols
 * (at most 62 bytes) goes as one write or one notification, unsegmented.
 * <p>
 * Link set-up: connectGatt (CONNECTING), MTU, service discovery, CCCD write (CONNECTED). A link
 * that drops reports DISCONNECTED; one that fails before CONNECTED reports GATT_ERROR first. Events
 * go to the connection's transport-event stream, received frames to the receiver given at connect.
 * <p>
 * The GATT callbacks arrive on a binder thread (and re-entrantly inside the GATT calls under
 * test); they and the writes are handed to the main looper, where the protocols run. Writes go one
 * at a time, the next after the previous one's onCharacteristicWrite, in the order given.
 */
public class ConnectionManager {

    /**
     * The three InBlue UUIDs share one base and differ only in their leading field. The TRX must
     * expose exactly these, or onServicesDiscovered fails the link.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("5a1e0000-8c2f-4b7d-9e61-3f0a6c4d2b10");
    public static final UUID WRITE_UUID = UUID.fromString("5a1e0001-8c2f-4b7d-9e61-3f0a6c4d2b10");
    public static final UUID NOTIFY_UUID = UUID.fromString("5a1e0002-8c2f-4b7d-9e61-3f0a6c4d2b10");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 247 is only asked for. If requestMtu refuses the request, discovery starts at the current
     * MTU instead.
     */
    private static final int MTU = 247;
    private static final String LOG_TAG = "IBL/ConnectionManager";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Frames waiting to be written. sendPackets fills the queue and writeNext drains it one frame
     * per onCharacteristicWrite. close clears it, so frames still queued when a link drops are
     * never written.
     */
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    /**
     * A single Runnable instance, so that removeCallbacks cancels exactly the delayed
     * disconnection that disconnect(int) posted.
     */
    private final Runnable disconnection = this::disconnect;
    private InBlueConnection connection;
    private Consumer<byte[]> receiver;
    private BluetoothGatt gatt;
    /**
     * True from STATE_CONNECTED until close. It decides whether disconnect asks the stack to
     * disconnect and waits for the callback, or closes at once.
     */
    private boolean linkUp;
    /**
     * Set once the notifications are on; frames are written only then.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * True while one characteristic write is outstanding. writeNext does nothing until
     * onCharacteristicWrite clears it, or a refused write does.
     */
    private boolean writing;
    /**
     * A bond request that can come before the link is ready. bond sets it, onDescriptorWrite acts
     * on it, and close clears it.
     */
    private boolean bonding;
    private String pin;
    /**
     * Non-null while bond broadcasts are being received for this link. It also stops startBond
     * from registering a second receiver.
     */
    private BroadcastReceiver bondReceiver;

    public ConnectionManager(final Context context) {
        // The application context is used for connectGatt and for registering and unregistering
        // the bond receiver.
        this.context = context.getApplicationContext();
    }

    /**
     * @return true while a link is open or being opened
     */
    public boolean isBusy() {
        // gatt is set in connect and cleared only in close. This therefore stays true through
        // set-up, while the link is open, and while a requested disconnection is awaited.
        return gatt != null;
    }

    /**
     * Opens the link to the connection's TRX.
     *
     * @param inBlueConnection connection whose events this link reports
     * @param frameReceiver    receives each frame the TRX notifies, on the main looper
     */
    public void connect(final InBlueConnection inBlueConnection, final Consumer<byte[]> frameReceiver) {
        // Any earlier connection and receiver are replaced without closing a previous gatt.
        // VehicleCommunicationManager checks isBusy before it calls this.
        connection = inBlueConnection;
        receiver = frameReceiver;
        connection.updateEvent(TransportProtocolEvent.CONNECTING);
        // autoConnect false makes a direct connection attempt. TRANSPORT_LE forces the LE
        // transport on dual-mode devices.
        gatt = connection.getDevice().getBluetoothDevice().connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Bonds with the TRX of the next or current connection once its link is up; PAIRED follows
     * when the bond is made.
     *
     * @param pinCode PIN for the pairing request, or null
     */
    public void bond(final String pinCode) {
        bonding = true;
        pin = pinCode;
        // While the link is not ready, only the flag and the PIN are stored, and onDescriptorWrite
        // starts the bond. A non-null bondReceiver means a bond is already running on this link. A
        // second call then only replaces the PIN, which the receiver reads when the pairing
        // request arrives.
        if (writeCharacteristic != null && bondReceiver == null) {
            startBond();
        }
    }

    /**
     * Removes the bond with a device (a hidden API, reached by reflection).
     *
     * @return true if the bond was removed
     */
    public static boolean removeBond(final BluetoothDevice device) {
        try {
            // Any failure is logged and gives false. That includes a missing method, a refused
            // invoke, and a null result that fails to unbox.
            return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            LogManager.e(LOG_TAG, "removeBond failed", e);
            return false;
        }
    }

    /**
     * Writes one frame (V3 message).
     */
    public void send(final byte[] frame) {
        sendPackets(new byte[][]{frame});
    }

    /**
     * Writes one V2 packet.
     */
    public void sendPacket(final byte[] packet) {
        sendPackets(new byte[][]{packet});
    }

    /**
     * Writes the packets in order, none of another send between them.
     */
    public void sendPackets(final byte[][] packets) {
        // Queueing runs on the main looper. The packets of one call therefore land in the queue
        // together, and another call's packets cannot fall between them. Example: sendPackets({a,
        // b}) followed by send(c) writes a, b, c.
        handler.post(() -> {
            for (byte[] packet : packets) {
                queue.add(packet);
            }
            // Writes nothing while a write is outstanding or the link is not yet ready. The frames
            // then wait for onCharacteristicWrite or onDescriptorWrite to call writeNext.
            writeNext();
        });
    }

    /**
     * Closes the link at once. A link not yet up is dropped and reported DISCONNECTED here; an
     * open one reports it from its callback.
     */
    public void disconnect() {
        // Any pending delayed disconnection is cancelled first, so it cannot fire later against
        // this link or the next one.
        handler.removeCallbacks(disconnection);
        if (gatt == null) {
            return;
        }
        if (linkUp) {
            gatt.disconnect();
        } else {
            // close clears gatt before the event is sent. A late callback from the dropped attempt
            // then fails the g != gatt check and is ignored.
            close();
            event(TransportProtocolEvent.DISCONNECTED);
        }
    }

    /**
     * Closes the link after a delay, unless cancelled first.
     */
    public void disconnect(final int delayMs) {
        handler.removeCallbacks(disconnection);
        // Replaces any earlier pending delay, so only the latest one counts. Example:
        // disconnect(5000) followed a second later by disconnect(1000) closes about 1000 ms after
        // the second call.
        handler.postDelayed(disconnection, delayMs);
    }

    public void cancelDisconnectionDelayed() {
        handler.removeCallbacks(disconnection);
    }

    private void writeNext() {
        // Three gates: only one write in flight at a time, no writes before notifications are on,
        // and nothing to do when the queue is empty.
        if (writing || writeCharacteristic == null || queue.isEmpty()) {
            return;
        }
        byte[] frame = queue.poll();
        LogManager.d(LOG_TAG, "write: " + Utils.getHexString(frame));
        // busy before the write: its callback may come before writeCharacteristic returns
        writing = true;
        writeCharacteristic.setValue(frame);
        // A refused frame has already been taken off the queue and is not put back. writing is
        // cleared, so the next sendPackets starts the queue again.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            LogManager.e(LOG_TAG, "write refused");
            writing = false;
        }
    }

    private void event(final TransportProtocolEvent event) {
        LogManager.i(LOG_TAG, "transport event: " + event);
        // connection is not cleared by close, so events sent after close still reach the last
        // connection given to connect.
        connection.updateEvent(event);
    }

    private void fail(final String reason) {
        LogManager.e(LOG_TAG, reason);
        // GATT_ERROR is reported at once. DISCONNECTED follows when onConnectionStateChange
        // reports the drop.
        event(TransportProtocolEvent.GATT_ERROR);
        gatt.disconnect();
    }

    private void close() {
        // The receiver is unregistered first, so no bond broadcast reaches a link whose state is
        // being reset.
        if (bondReceiver != null) {
            context.unregisterReceiver(bondReceiver);
            bondReceiver = null;
        }
        handler.removeCallbacks(disconnection);
        gatt.close();
        gatt = null;
        linkUp = false;
        // Clearing bonding ties a bond request to one link. A later link bonds only if bond is
        // called again.
        bonding = false;
        writeCharacteristic = null;
        writing = false;
        queue.clear();
    }

    private void startBond() {
        final BluetoothDevice device = gatt.getDevice();
        bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context ctx, final Intent intent) {
                // Bond broadcasts cover every device. Intents for any device other than this
                // link's are ignored.
                if (!device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                    return;
                }
                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                    if (pin != null) {
                        // The PIN is sent as US-ASCII bytes. With a null PIN the pairing request
                        // is not answered here.
                        device.setPin(pin.getBytes(StandardCharsets.US_ASCII));
                    }
                } else if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                    // Only a change to BOND_BONDED is reported. BOND_BONDING is ignored, and so is
                    // BOND_NONE, which is also the default when the extra is missing.
                    event(TransportProtocolEvent.PAIRED);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        context.registerReceiver(bondReceiver, filter);
        // a bond already there, or made at once, is not broadcast
        if (device.getBondState() == BluetoothDevice.BOND_BONDED
                || (device.createBond() && device.getBondState() == BluetoothDevice.BOND_BONDED)) {
            // Example: a TRX already bonded gives PAIRED at once. If createBond returns true while
            // the state is still BOND_BONDING, PAIRED comes later from the receiver. If createBond
            // returns false, nothing is reported.
            event(TransportProtocolEvent.PAIRED);
        }
    }

    private void received(final BluetoothGatt from, final byte[] frame) {
        // Notifications arrive off the main looper. Each frame is posted and delivered only if it
        // came from the current gatt after set-up, so frames from a closed or half-set-up link are
        // dropped.
        handler.post(() -> {
            if (from == gatt && writeCharacteristic != null) {
                LogManager.d(LOG_TAG, "received: " + Utils.getHexString(frame));
                receiver.accept(frame);
            }
        });
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(() -> {
                // Callbacks posted before a close, or coming from an earlier link, find gatt null
                // or different and are ignored.
                if (g != gatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    linkUp = true;
                    // A refused MTU request goes straight to discovery. An accepted one continues
                    // in onMtuChanged.
                    if (!g.requestMtu(MTU)) {
                        g.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // This must be read before close clears writeCharacteristic. A non-success
                    // drop before notifications were on counts as a set-up failure and gets
                    // GATT_ERROR before DISCONNECTED. A drop after CONNECTED gets only
                    // DISCONNECTED.
                    boolean failed = status != BluetoothGatt.GATT_SUCCESS && writeCharacteristic == null;
                    close();
                    if (failed) {
                        event(TransportProtocolEvent.GATT_ERROR);
                    }
                    event(TransportProtocolEvent.DISCONNECTED);
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt g, final int mtu, final int status) {
            handler.post(() -> {
                // Discovery starts whatever mtu and status the callback reports; neither is used.
                if (g == gatt && !g.discoverServices()) {
                    fail("service discovery refused");
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                BluetoothGattService service = g.getService(SERVICE_UUID);
                BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
                BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(CCCD_UUID);
                // The link fails if the service, the notify characteristic, its CCCD or the write
                // characteristic is missing, or if local notification is refused. The
                // short-circuit order keeps service non-null by the time WRITE_UUID is looked up.
                if (cccd == null || service.getCharacteristic(WRITE_UUID) == null || !g.setCharacteristicNotification(notify, true)) {
                    fail("no InBlue service on " + g.getDevice().getAddress());
                    return;
                }
                // setCharacteristicNotification only enables delivery on the phone. Writing the
                // CCCD is what makes the TRX start notifying.
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!g.writeDescriptor(cccd)) {
                    fail("notifications refused");
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("notifications not enabled: " + status);
                    return;
                }
                // Setting this field is what marks the link ready for writes, bonding and received
                // frames.
                writeCharacteristic = g.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID);
                // CONNECTED is reported before bonding starts and before queued frames are
                // written. Frames sent in reaction to the event are posted, so they go after those
                // already queued.
                event(TransportProtocolEvent.CONNECTED);
                if (bonding) {
                    startBond();
                }
                writeNext();
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(() -> {
                if (g == gatt) {
                    // The write status is not examined. Any completion frees the slot for the next
                    // queued frame.
                    writing = false;
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            // This variant receives the value as a parameter. The variant below reads the value
            // from the characteristic. Both lead to received.
            received(g, value);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
            received(g, characteristic.getValue());
        }
    };
}
