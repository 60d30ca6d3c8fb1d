// Stand-in of a vehicle transceiver's advertising: it builds the raw scan record a transceiver sends
// and hands it to the phone's running BLE scans through Robolectric's Bluetooth shadows.
package stubs.vehicle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The advertisement, in the layout of AdvertisingInfo's class comment: format, a fresh random, the
 * crypted id of the cidpu, mode, antenna 1, channel 37 and OEM id in the advertisement, and for
 * formats 3, 4 and 0x83 the status block in the scan response.
 */
public final class TransceiverAdvertisement {

    private static final byte[] SHORT_FILL = {(byte) 0xbc, 0x14, 0x53, 0x56, (byte) 0xba, (byte) 0xfe, 0x00, 0x28};
    private static final SecureRandom RANDOM = new SecureRandom();

    private TransceiverAdvertisement() {
    }

    /**
     * Advertises once, to every scan running now whose filters match. A transceiver advertises
     * over and over: call it again after a change of state or once a scan has (re)started.
     *
     * @param ctx       context, for the phone's Bluetooth adapter (enabled, or nothing is received)
     * @param mac       the transceiver's MAC address
     * @param cidpu32   its cidpu, 32 bytes
     * @param version   advertising format: 1, 2, 3, 4 or 0x83
     * @param mode      mode byte; format 2: 0x01 remote entry, 0x04 passive start; formats 3, 4,
     *                  0x83: 0x01 remote entry, 0x02 pairing, 0x04 sync
     * @param oemId     OEM id: 0 MIB, 1 P2, 2 GEELY, 3 DAIMLER
     * @param status    status bits: 0x01 locked, 0x02 all doors closed, 0x04 trunk locked, 0x08
     *                  trunk closed, 0x10 ignition on; format 3 and 0x83 also engine status << 5
     *                  (0x60) and 0x80 hood ajar
     * @param oemStatus OEM byte of formats 3, 4, 0x83; MIB and P2: 0x80 key fixed, 0x40 custom 1,
     *                  0x20 custom 2
     * @param rssi      signal strength the phone measures, dBm (it ignores -90 and below)
     */
    public static void advertise(Context ctx, String mac, byte[] cidpu32, int version, int mode, int oemId,
                                 int status, int oemStatus, int rssi) {
        boolean shortId = version == 1 || version == 2;
        byte[] random = new byte[shortId ? 8 : 9];
        RANDOM.nextBytes(random);
        byte[] block = Arrays.copyOf(random, 16);
        for (int i = random.length; i < 16; i++) {
            block[i] = shortId ? SHORT_FILL[i - 8] : (byte) ~random[i - 9];
        }
        byte[] cryptedId = aes(Arrays.copyOf(cidpu32, 16), block);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(version);
        data.write(random, 0, random.length);
        data.write(cryptedId, 2, shortId ? 4 : 7);
        data.write(mode);
        data.write(1);
        data.write(0);
        data.write(oemId);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        if (shortId) {
            data.write(status);
            manufacturerData(record, data.toByteArray());
        } else {
            manufacturerData(record, data.toByteArray());
            byte[] clear = Arrays.copyOf(random, 16);
            Arrays.fill(clear, 4, 16, (byte) 0);
            clear[4] = (byte) status;
            if (version == 4) {
                clear[5] = (byte) oemStatus;
            } else {
                clear[5] = (byte) oemId;
                clear[6] = (byte) oemStatus;
            }
            // the scan response
            manufacturerData(record, aes(Arrays.copyOfRange(cidpu32, 16, 32), clear));
        }
        BluetoothAdapter adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record.toByteArray()),
                rssi, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : Shadows.shadowOf(scanner).getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            boolean matches = filters == null || filters.isEmpty();
            for (int i = 0; !matches && i < filters.size(); i++) {
                matches = filters.get(i).matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Appends one AD structure of manufacturer data, company id 0x01EE. */
    private static void manufacturerData(ByteArrayOutputStream record, byte[] data) {
        record.write(data.length + 3);
        record.write(0xFF);
        record.write(0xEE);
        record.write(0x01);
        record.write(data, 0, data.length);
    }

    private static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
