/*
 * These Robolectric tests cover InBlueComLib's BLE scanning end to end. Before each test, the
 * shadow adapter is enabled, the lib is built, and a listener is registered that copies scan
 * events, device statuses and errors into blocking queues. The setup then filters on the "MIB"
 * provider code and two cidpus, and starts scanning. Each test injects advertisements through
 * TransceiverAdvertisement and reads the queues. Test time passes only where the main looper is
 * idled, which is how the out-of-range and scan-failure delays are reached.
 */
package com.jallazo.inblue.communication.vehicle.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.Looper;

import com.jallazo.inblue.utils.sdk.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.vehicle.TransceiverAdvertisement;

/**
 * Scanning as VehicleManager runs it: the library scans for the vehicles of its keys, with the
 * service-provider code as OEM filter, and reports them to its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class InBlueComLibScanningTest {

    private static final String KEY = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
    private static final String OTHER_KEY = "FEDCBA9876543210FEDCBA9876543210FEDCBA9876543210FEDCBA9876543210";
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final String OTHER_MAC = "AA:BB:CC:DD:EE:02";
    /**
     * Mode byte and OEM id passed to advertise. MIB is 0, the OEM id the "MIB" provider code
     * filters on. GEELY is a different OEM id that the filter should reject outside pairing mode.
     */
    private static final int RKE = 0x01, PAIRING = 0x02, MIB = 0, GEELY = 2;
    /**
     * Status bytes for advertise. The first test shows LOCKED read back as isLocked() true and
     * UNLOCKED as false.
     */
    private static final int LOCKED = 0x0F, UNLOCKED = 0x0E;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks come off the test thread, so blocking queues let nextScan wait up to five seconds
     * instead of polling.
     */
    private final BlockingQueue<InBlueTrx> scans = new LinkedBlockingQueue<>();
    private final BlockingQueue<InBlueTrx.Status> statuses = new LinkedBlockingQueue<>();
    private final BlockingQueue<InBlueComLib.Error> errors = new LinkedBlockingQueue<>();
    private InBlueComLib comLib;

    @Before
    public void startScanning() {
        // The adapter is enabled before the lib is built and before startScan runs.
        shadowOf(adapter()).setEnabled(true);
        comLib = new InBlueComLib(context, null);
        comLib.addListener(new InBlueComLibListener() {
            public void onConnectionEvent(InBlueConnection connection) {
            }

            public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, byte[] data) {
            }

            public void onDeviceStatusEvent(InBlueTrx trx) {
                statuses.add(trx.getStatus());
            }

            public void onError(InBlueComLib.Error error) {
                errors.add(error);
            }

            public void onPairingEvent(InBlueConnection connection, String cidpu, InBlueComLib.PairingEvent event) {
            }

            public void onScanEvent(InBlueTrx trx) {
                scans.add(trx);
            }
        });
        // Only advertisements carrying one of these two cidpus, or in pairing mode, should pass.
        // The list is copied into a mutable ArrayList.
        comLib.setScanFilter("MIB", new ArrayList<>(Arrays.asList(KEY, OTHER_KEY)));
        comLib.startScan(true);
    }

    @Test
    public void scanningReportsEachTransceiverInRangeWithItsAdvertisedStatus() throws Exception {
        // Two transceivers at different MACs. Their scan events are expected in the same order as
        // the advertise calls.
        advertise(MAC, KEY, 3, RKE, MIB, LOCKED);
        advertise(OTHER_MAC, OTHER_KEY, 4, RKE, MIB, UNLOCKED);

        InBlueTrx trx = nextScan();
        assertEquals(MAC, trx.getMacAddress());
        assertEquals(KEY, trx.getCidpu());
        assertEquals(3, trx.getScanInfo().getVersion());
        assertTrue(trx.getScanInfo().isLocked());
        assertEquals(InBlueTrx.Status.IN_RANGE, trx.getStatus());
        InBlueTrx other = nextScan();
        assertEquals(OTHER_KEY, other.getCidpu());
        assertFalse(other.getScanInfo().isLocked());
        // getDevice returns the same InBlueTrx, by equals, that the first scan event carried.
        assertEquals(trx, comLib.getDevice(KEY));

        // A repeat advertisement from a known MAC raises another scan event with the updated lock
        // state.
        advertise(MAC, KEY, 3, RKE, MIB, UNLOCKED);
        assertFalse(nextScan().getScanInfo().isLocked());
    }

    @Test
    public void onlyVehiclesOfTheKeysAndOfTheProvidersOemAreReported() throws Exception {
        advertise(MAC, "00".repeat(32), 4, RKE, MIB, LOCKED);
        // The first advertisement's cidpu is not among the filter's keys, and this one has a
        // listed key but the other OEM id, so neither should be reported.
        advertise(OTHER_MAC, OTHER_KEY, 4, RKE, GEELY, LOCKED);
        // a vehicle in pairing mode is reported whatever its OEM
        advertise(OTHER_MAC, OTHER_KEY, 4, PAIRING, GEELY, LOCKED);

        // one thread parses the results in order: the ones before were dropped
        assertTrue(nextScan().getScanInfo().getMode().isPairing());
        // The queue is empty after the one pairing event, so neither earlier advertisement
        // produced an event.
        assertTrue(scans.isEmpty());
    }

    @Test
    public void aTransceiverNoLongerHeardIsReportedOutOfRange() throws Exception {
        advertise(MAC, KEY, 4, RKE, MIB, LOCKED);
        nextScan();

        // Advances the main looper's clock by 10 s with no further advertisement, which is enough
        // to cross the out-of-range timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // The queue is copied to a list so the assertion checks the exact order: IN_RANGE from the
        // scan, then NOT_IN_RANGE after the silence.
        assertEquals(Arrays.asList(InBlueTrx.Status.IN_RANGE, InBlueTrx.Status.NOT_IN_RANGE), new ArrayList<>(statuses));
    }

    @Test
    public void aScanFailureIsReportedUnlessResultsFollowWithinFiveSeconds() throws Exception {
        // Takes the first callback the lib registered with the shadow LE scanner; the test assumes
        // scanning registered exactly one.
        ScanCallback scan = shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // Five seconds of looper time with no results lets the deferred failure report fire. poll
        // returns null rather than waiting if it did not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(InBlueComLib.Error.BLE_SCAN_FAIL_ERROR, errors.poll());

        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // A result inside the five-second window cancels the pending error, so the queue stays
        // empty afterwards.
        advertise(MAC, KEY, 4, RKE, MIB, LOCKED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(errors.isEmpty());
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private void advertise(String mac, String cidpu, int version, int mode, int oemId, int status) {
        // Converts the hex cidpu to the raw 32 bytes the advertisement carries; the last two
        // arguments are passed unchanged.
        TransceiverAdvertisement.advertise(context, mac, Utils.hexStringToByteArray(cidpu), version, mode, oemId, status, 0, -60);
    }

    private InBlueTrx nextScan() throws InterruptedException {
        // Waits at most 5 s, then fails with "no scan event" instead of hanging the test.
        InBlueTrx trx = scans.poll(5, TimeUnit.SECONDS);
        assertNotNull("no scan event", trx);
        return trx;
    }
}
