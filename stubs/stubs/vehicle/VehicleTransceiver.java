// Stand-in for the vehicle's BLE transceiver (TRX): it advertises, takes the phone's GATT connection
// through Robolectric's Bluetooth shadows, authenticates the phone with its own key material and
// answers the v2 packets and the v3/v4 application messages from the state of its vehicle.
package stubs.vehicle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.ConnectionManager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * A TRX speaking protocol version 2, 3 or 4, with its MAC address, master key MK, cidpu, clock and
 * the lock, door, trunk, ignition, window and key state of its vehicle. Several can be in range at
 * once.
 * <p>
 * It serves ConnectionManager's service and runs the V3 handshake (frames as in MessageOne): on
 * Message 1 it keeps the derivation parameters P and sends Message 2 with a fresh challenge; if
 * Message 3 does not come within 1300 ms it drops the link. It checks the MAC of Message 3 with
 * K_vk = HMAC(MK, cidpu || P[0..15]), K_s = HMAC(K_vk, P) and MAC = H16(HMAC(K_s, challenge ||
 * command || version)); then its clock, P's date window, TSR and rights. It answers with RESULT
 * and, for a command carried out, INSYNC (TRX info for 0xFF, the paired list for v3's 0x0D) and for
 * v4 the remote diagnostic when the key has that right. An expired TSR gets a PIN request, a clock
 * never set a time-sync request (v4). A bonded phone may send its pairing message (0x0D, 37 bytes)
 * without a handshake and gets the virtual-key information (0x0E).
 * <p>
 * Version 2 (packets as in the v2 Packet classes): P comes in packets 1 and 2, the challenge goes
 * out in packet 3 (transport offset 0) and the MAC and command come in packet 4, checked as
 * above. The result goes out in packet 5 (no PIN request or sync secret in its data) and, for a
 * command carried out, the state and counters in packets 7 and 8. A v2 TRX advertises passive
 * start while the phone is at its start position.
 */
public class VehicleTransceiver {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RESPONSE_BUDGET_MS = 1300;
    /** Software versions of its two controllers, two bytes each. */
    private static final byte[] SW_VERSIONS = {0x01, 0x04, 0x02, 0x01};

    public boolean locked = true;
    public boolean doorOpen;
    public boolean trunkLocked = true;
    public boolean trunkOpen;
    public boolean ignition;
    public boolean keyFixed;
    public boolean pairingMode;
    /** The phone is at the vehicle's start position (advertised by a v2 TRX). */
    public boolean startPosition;
    public boolean windowsDown;
    public int panics;
    public int rfTests;

    private final Context context;
    private final String mac;
    private final byte[] mk;
    private final byte[] cidpu;
    private final int version;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable drop = this::dropLink;
    private final List<byte[]> pairedPhones = new ArrayList<>();
    private long clockOffset;
    private boolean clockSet;
    private long lastSync;
    private int okCommands;
    private int failedCommands;
    private byte[] syncSecret;

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notifier;
    private byte[] params;
    private byte[] challenge;
    private boolean authenticated;

    /**
     * @param clock its time in seconds since the epoch; 0: never set, it asks for a time sync
     */
    public VehicleTransceiver(final Context context, final String mac, final byte[] mk, final byte[] cidpu,
                              final int version, final long clock) {
        this.context = context;
        this.mac = mac;
        this.mk = mk;
        this.cidpu = cidpu;
        this.version = version;
        clockSet = clock != 0;
        clockOffset = clock - systemSeconds();
        device = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
    }

    /**
     * Advertises its current state once, to the scans running now.
     */
    public void advertise() {
        int status = (locked ? 0x01 : 0) | (doorOpen ? 0 : 0x02) | (trunkLocked ? 0x04 : 0) | (trunkOpen ? 0 : 0x08)
                | (ignition ? 0x10 : 0);
        int mode = version == 2 ? 0x01 | (startPosition ? 0x04 : 0)
                : 0x01 | (pairingMode ? 0x02 : 0) | (clockSet ? 0 : 0x04);
        TransceiverAdvertisement.advertise(context, mac, cidpu, version, mode, 0, status, keyFixed ? 0x80 : 0, -60);
    }

    /**
     * Drops the link with the phone: the challenge response came too late.
     */
    private void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    private void onGattConnection(final BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(ConnectionManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(ConnectionManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifier = new BluetoothGattCharacteristic(ConnectionManager.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifier.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadowOf(device).setCreatedBond(pairingMode);
        shadow.notifyConnection(mac);
    }

    /**
     * The phone's callback as the TRX's end of the link: it passes every event on, and reads the
     * frames the phone writes.
     */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.removeCallbacks(drop);
                params = null;
                challenge = null;
                authenticated = false;
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(final BluetoothGatt g, final int mtu, final int status) {
            phone.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            byte[] frame = characteristic.getValue();
            phone.onCharacteristicWrite(g, characteristic, status);
            receive(frame);
        }
    }

    private void receive(final byte[] frame) {
        if (frame[0] == 0x01 && frame.length == 33) {
            params = Arrays.copyOfRange(frame, 1, 33);
            challenge = random();
            notifyPhone(concat(new byte[]{0x02}, challenge));
            handler.postDelayed(drop, RESPONSE_BUDGET_MS);
        } else if ((frame[0] == 0x03 && frame.length == 18 || frame[0] == 0x04 && frame.length == 19) && challenge != null) {
            // v3 message 3 or v2 packet 4: the challenge's answer, then the command
            handler.removeCallbacks(drop);
            command(Arrays.copyOfRange(frame, 1, 17), frame[17]);
        } else if (frame[0] == 0x01 && frame.length == 17) {
            params = Arrays.copyOfRange(frame, 1, 17);
        } else if (frame[0] == 0x02 && frame.length == 17 && params != null) {
            params = concat(params, Arrays.copyOfRange(frame, 1, 17));
            challenge = random();
            notifyPhone(concat(new byte[]{0x03, 0x00}, challenge));
            handler.postDelayed(drop, RESPONSE_BUDGET_MS);
        } else if (frame[0] == 0x05 && frame.length == 33 && authenticated && syncSecret != null) {
            synchronise(frame);
        } else if (frame[0] == 0x0D && frame.length == 37 && device.getBondState() == BluetoothDevice.BOND_BONDED) {
            notifyPhone(pairingReply(frame));
        }
    }

    private void command(final byte[] mac, final byte command) {
        byte[] keyVk = hmac(mk, concat(cidpu, Arrays.copyOf(params, 16)));
        byte[] expected = h16(hmac(hmac(keyVk, params), concat(challenge, new byte[]{command, (byte) version})));
        challenge = null;
        ByteBuffer p = ByteBuffer.wrap(params);
        long tsr = p.getInt(16) & 0xFFFFFFFFL;
        long start = p.getInt(20) & 0xFFFFFFFFL;
        long end = p.getInt(24) & 0xFFFFFFFFL;
        int rights = params[28] & 0xFF;
        long now = systemSeconds() + clockOffset;
        int code;
        if (!MessageDigest.isEqual(expected, mac)) {
            code = 0xF1;
        } else {
            authenticated = true;
            code = !clockSet ? 0x02 : now < start ? 0x04 : now > end ? 0x03 : now > tsr ? 0x01 : allowed(command, rights) ? 0x00 : 0x07;
        }
        notifyPhone(version == 2 ? Arrays.copyOf(new byte[]{0x05, (byte) code}, 18)
                : new byte[]{(byte) (version == 3 ? 0x04 : 0x00), (byte) code});
        if (code != 0x00) {
            failedCommands++;
            if (version == 4 && code == 0x01) {
                byte[] r = random();
                notifyPhone(concat(concat(new byte[]{0x02}, r), h16(hmac(keyVk, concat(r, new byte[]{0x03})))));
            } else if (version == 4 && code == 0x02) {
                syncSecret = syncSecret == null ? random() : syncSecret;
                notifyPhone(concat(new byte[]{0x03}, syncSecret));
            }
            return;
        }
        okCommands++;
        if (command == (byte) 0xFF) {
            notifyPhone(concat(new byte[]{0x06}, SW_VERSIONS));
        } else if (version == 3 && command == 0x0D) {
            byte[] list = new byte[101];
            list[0] = 0x0F;
            for (int i = 0; i < pairedPhones.size() && i < 5; i++) {
                System.arraycopy(pairedPhones.get(i), 0, list, 1 + 20 * i, 20);
            }
            notifyPhone(list);
        } else {
            apply(command);
            if (version == 2) {
                stateV2();
            } else {
                notifyPhone(insync());
            }
        }
        if (version == 4 && (rights & 0x08) != 0) {
            notifyPhone(diagnostic());
        }
    }

    /**
     * Doors and windows need both door rights, the trunk the trunk right, the engine and
     * pre-authentication the start right.
     */
    private boolean allowed(final byte command, final int rights) {
        int needed = command == 0x01 || command == 0x02 || command == 0x04 || command == 0x05 || command == 0x0E ? 0x30
                : command == 0x03 || (command == 0x0D && version == 4) ? 0x40
                : command == 0x07 || command == 0x08 || command == 0x0C ? 0x80 : 0;
        return (rights & needed) == needed;
    }

    private void apply(final byte command) {
        switch (command) {
            case 0x01:
                locked = true;
                break;
            case 0x02:
                locked = false;
                break;
            case 0x03:
                trunkLocked = !trunkLocked;
                break;
            case 0x04:
                windowsDown = false;
                break;
            case 0x05:
                windowsDown = true;
                break;
            case 0x06:
                panics++;
                break;
            case 0x07:
                ignition = true;
                break;
            case 0x08:
                ignition = false;
                break;
            case 0x0D:
                trunkOpen = !trunkOpen;
                break;
            case 0x0E:
                locked = true;
                windowsDown = false;
                break;
            case (byte) 0x80:
                rfTests++;
                break;
            default:
                break;
        }
    }

    /**
     * INSYNC, 22 bytes: flags (0x40 locked, 0x10 ignition), openings (0x01 front left door, 0x20
     * trunk); tyre pressures 0xFF: not measured; no fuel, battery, mileage or position.
     */
    private byte[] insync() {
        byte[] message = new byte[22];
        message[0] = (byte) (version == 3 ? 0x05 : 0x04);
        message[1] = (byte) ((locked ? 0x40 : 0) | (ignition ? 0x10 : 0));
        message[4] = (byte) ((doorOpen ? 0x01 : 0) | (trunkOpen ? 0x20 : 0));
        Arrays.fill(message, 5, 9, (byte) 0xFF);
        return message;
    }

    /**
     * v2 packets 7 and 8: INSYNC's bytes 1 to 13, no resets, the command counters, the software
     * versions, no time since reset; then no position, the last sync, the clock state and TCount.
     */
    private void stateV2() {
        byte[] seven = ByteBuffer.allocate(28).put(insync(), 0, 14).putShort((short) 0).putShort((short) okCommands)
                .putShort((short) failedCommands).put(SW_VERSIONS).array();
        seven[0] = 0x07;
        notifyPhone(seven);
        notifyPhone(ByteBuffer.allocate(18).put((byte) 0x08).putLong(0).putInt((int) lastSync)
                .put((byte) (clockSet ? 1 : 0)).putInt(okCommands + failedCommands).array());
    }

    private byte[] diagnostic() {
        return ByteBuffer.allocate(20).put((byte) 0x07).put((byte) 0).put((byte) 0)
                .putShort((short) okCommands).putShort((short) failedCommands).putInt(okCommands + failedCommands)
                .putInt((int) lastSync).put((byte) (clockSet ? 1 : 0)).put(SW_VERSIONS).array();
    }

    /**
     * Sets the clock from the platform's time, if the tag over the pending sync secret is right.
     */
    private void synchronise(final byte[] frame) {
        byte[] time = Arrays.copyOfRange(frame, 1, 5);
        if (MessageDigest.isEqual(h16(hmac(mk, concat(syncSecret, time))), Arrays.copyOfRange(frame, 17, 33))) {
            lastSync = ByteBuffer.wrap(time).getInt() & 0xFFFFFFFFL;
            clockOffset = lastSync - systemSeconds();
            clockSet = true;
            syncSecret = null;
        }
    }

    /**
     * Records the phone (SIDPU, identifier) and gives it its pairing key: 0x0E, SIDPU (16), the
     * identifier's first 13 bytes, key id H16(HMAC(MK, SIDPU)), key secret H16(HMAC(MK, key id)).
     */
    private byte[] pairingReply(final byte[] frame) {
        byte[] sidpu = Arrays.copyOfRange(frame, 1, 17);
        byte[] identifier = Arrays.copyOfRange(frame, 17, 37);
        pairedPhones.add(identifier);
        byte[] keyId = h16(hmac(mk, sidpu));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x0E);
        out.write(sidpu, 0, 16);
        out.write(identifier, 0, 13);
        out.write(keyId, 0, 16);
        out.write(h16(hmac(mk, keyId)), 0, 16);
        return out.toByteArray();
    }

    private void notifyPhone(final byte[] frame) {
        notifier.setValue(frame);
        phone.onCharacteristicChanged(gatt, notifier, frame);
    }

    private static long systemSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    private static byte[] random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(final byte[] a, final byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] h16(final byte[] bytes) {
        return Arrays.copyOf(bytes, 16);
    }

    private static byte[] hmac(final byte[] key, final byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
