/*
 * Exercises InBlueComLib against VehicleTransceiver BLE peripherals under Robolectric. setUp
 * enables the Bluetooth adapter, wipes and initializes SecureCore with a TA "session", and builds
 * the library. Its listener records scans, statuses, frames and errors, and its Credential routes
 * key derivation and challenge-response to SecureCore. Each test creates vehicles, writes a
 * virtual key record into the TA with provision, takes a scan event, connects with one command
 * byte and runs the main looper so callbacks land before the assertions. taTooSlow makes the
 * challenge response never arrive.
 */
package com.jallazo.inblue.communication.vehicle.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib.ConnectionStatus;
import com.jallazo.inblue.utils.sdk.Utils;
import com.obvobex.secure.sdk.SecureCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.reactivex.Completable;
import io.reactivex.Observable;
import stubs.vehicle.VehicleTransceiver;

/**
 * A command as VehicleManager sends it: the library connects to a scanned vehicle, authenticates
 * with the key the TA holds, and passes the vehicle's answers to its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class InBlueComLibConnectionTest {

    /**
     * 64 hex digits, 32 bytes; each serves both as a scan-filter cidpu and as a vehicle's id.
     */
    private static final String KEY = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
    private static final String OTHER_KEY = "FEDCBA9876543210FEDCBA9876543210FEDCBA9876543210FEDCBA9876543210";
    /**
     * 32-byte master keys; a key record built from one MK is accepted only by the vehicle created
     * with that same MK.
     */
    private static final byte[] MK = filled(0x11), OTHER_MK = filled(0x22);
    private static final byte LOCK = 0x01;

    private final Context context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis() / 1000;
    /**
     * Blocking, because scan() waits for an event that the scanner delivers asynchronously.
     */
    private final BlockingQueue<InBlueTrx> scans = new LinkedBlockingQueue<>();
    /**
     * Appended by the listener callbacks and read only after idle() has run the pending callbacks.
     */
    private final List<ConnectionStatus> statuses = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private final List<InBlueComLib.Error> errors = new ArrayList<>();
    /**
     * Read when the challenge is asked for, so it must be set before connect to take effect.
     */
    private boolean taTooSlow;
    private InBlueComLib comLib;

    @Before
    public void setUp() throws Exception {
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // Wiping before initialize starts each test from empty secure storage; the "session" TA
        // installed next is the one provision later writes to.
        SecureCore.MSRSecure_wipeOut(context);
        SecureCore.getInstance().initialize(context);
        SecureCore.getInstance().installTa("session", "00");
        comLib = new InBlueComLib(context, new InBlueComLibListener() {
            public void onConnectionEvent(InBlueConnection connection) {
                statuses.add(connection.getConnectionStatus());
            }

            public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, byte[] data) {
                frames.add(data);
            }

            public void onDeviceStatusEvent(InBlueTrx trx) {
            }

            public void onError(InBlueComLib.Error error) {
                errors.add(error);
            }

            public void onPairingEvent(InBlueConnection connection, String cidpu, InBlueComLib.PairingEvent event) {
            }

            public void onScanEvent(InBlueTrx trx) {
                scans.add(trx);
            }
        }, new Credential() {
            public Observable<byte[]> createDerivationParametersObservable(byte[] cidpu, byte nonce, byte unused) {
                // SecureCore takes the cidpu as a hex string, so the bytes are converted; the last
                // byte argument is not passed on.
                return Observable.fromCallable(() -> SecureCore.getInstance().getDerivationParameters(Utils.byteArrayToHexString(cidpu), "SP", nonce));
            }

            public Observable<byte[]> createChallengeResponseObservable(byte[] cidpu, byte offset, byte[] challenge, byte command, byte nonce, byte unused) {
                return taTooSlow ? Observable.never() : Observable.fromCallable(
                        () -> SecureCore.getInstance().computeChallengeResponse(Utils.byteArrayToHexString(cidpu), "SP", challenge, command, nonce));
            }

            public Completable acknowledgeChallengeResponseCompletable(byte[] response) {
                // The acknowledgement completes at once, so authentication never waits on it.
                return Completable.complete();
            }
        });
        // Both keys are in the filter, so scans report both vehicles.
        comLib.setScanFilter("MIB", new ArrayList<>(Arrays.asList(KEY, OTHER_KEY)));
        comLib.startScan(true);
    }

    @Test
    public void aLockCommandReachesTheAddressedVehicleWhichLocksAndReportsItsStatus() throws Exception {
        VehicleTransceiver vehicle = unlockedVehicle("AA:BB:CC:DD:EE:11", MK, KEY);
        VehicleTransceiver other = unlockedVehicle("AA:BB:CC:DD:EE:12", OTHER_MK, OTHER_KEY);
        provision(KEY, MK);
        other.advertise();
        // Consumes the other vehicle's scan event, so the next scan returns the addressed
        // vehicle's event.
        scan();

        InBlueConnection connection = comLib.connect(InBlueComLib.ApplicationId.ACCESS, scan(vehicle), InBlueComLib.CommunicationType.BLE, new byte[]{LOCK});
        // idle() runs the whole connect, authenticate and command exchange on the main looper.
        idle();

        assertTrue(vehicle.locked);
        assertFalse(other.locked);
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED, ConnectionStatus.AUTHENTICATING,
                ConnectionStatus.AUTHENTICATED), statuses);
        // The first frame must equal these two bytes exactly; of the second, only the first byte
        // and bit 0x40 are checked.
        assertArrayEquals(new byte[]{0x00, 0x00}, frames.get(0));
        // INSYNC: locked
        assertEquals(0x04, frames.get(1)[0]);
        assertEquals(0x40, frames.get(1)[1] & 0x40);

        comLib.disconnect(connection);
        idle();
        assertEquals(ConnectionStatus.DISCONNECTED, statuses.get(statuses.size() - 1));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aVehicleRefusesTheResponseOfAKeyItDidNotIssue() throws Exception {
        VehicleTransceiver vehicle = unlockedVehicle("AA:BB:CC:DD:EE:11", MK, KEY);
        // The TA's key is derived from OTHER_MK, so its responses cannot match the vehicle's MK.
        provision(KEY, OTHER_MK);

        comLib.connect(InBlueComLib.ApplicationId.ACCESS, scan(vehicle), InBlueComLib.CommunicationType.BLE, new byte[]{LOCK});
        idle();

        assertFalse(vehicle.locked);
        // RESULT: wrong challenge, and nothing more
        assertEquals(1, frames.size());
        assertArrayEquals(new byte[]{0x00, (byte) 0xF1}, frames.get(0));
    }

    @Test
    public void aLinkDroppedBeforeTheChallengeIsAnsweredIsReportedAsAnInterruption() throws Exception {
        VehicleTransceiver vehicle = unlockedVehicle("AA:BB:CC:DD:EE:11", MK, KEY);
        provision(KEY, MK);
        taTooSlow = true;

        comLib.connect(InBlueComLib.ApplicationId.ACCESS, scan(vehicle), InBlueComLib.CommunicationType.BLE, new byte[]{LOCK});
        idle();
        // The response never comes, so after idle() the connection is still authenticating.
        assertEquals(ConnectionStatus.AUTHENTICATING, statuses.get(statuses.size() - 1));
        // the vehicle waits 1300 ms for the response
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));

        // Advancing the clock by the vehicle's 1300 ms wait ends the link with exactly one
        // CONNECTION_INTERRUPTED error.
        assertEquals(ConnectionStatus.DISCONNECTED, statuses.get(statuses.size() - 1));
        assertEquals(Arrays.asList(InBlueComLib.Error.CONNECTION_INTERRUPTED), errors);
        assertFalse(vehicle.locked);
    }

    private VehicleTransceiver unlockedVehicle(String mac, byte[] mk, String cidpu) {
        // The 4 and now are handed to the transceiver as they are.
        VehicleTransceiver vehicle = new VehicleTransceiver(context, mac, mk, Utils.hexStringToByteArray(cidpu), 4, now);
        // Starting unlocked lets the lock command be seen to take effect.
        vehicle.locked = false;
        return vehicle;
    }

    /**
     * Gives the TA the virtual key of the cidpu as the platform issues it for a vehicle of master
     * key mk: valid for a day, TSR in an hour, all rights.
     */
    private void provision(String cidpu, byte[] mk) throws Exception {
        byte[] id = Utils.hexStringToByteArray(cidpu);
        // copyOf cuts the 32 filled bytes to 16.
        byte[] diversifier = Arrays.copyOf(filled(0x33), 16);
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(mk, "HmacSHA256"));
        hmac.update(id);
        // keyVk is HMAC-SHA256 under mk over the id followed by the diversifier, 32 bytes.
        byte[] keyVk = hmac.doFinal(diversifier);
        // 97 = 2+2+32+4+4+4+1+16+32, so the buffer is filled exactly. The three ints are now+3600,
        // now-60 and now+86400, in that order.
        byte[] record = ByteBuffer.allocate(97).putShort((short) 0x0101).putShort((short) 93).put(id)
                .putInt((int) (now + 3600)).putInt((int) (now - 60)).putInt((int) (now + 86400)).put((byte) 0xF8)
                .put(diversifier).put(keyVk).array();
        // The record goes in as hex and is applied to the "session" TA installed in setUp.
        SecureCore.getInstance().applyTaOperation("session", Utils.byteArrayToHexString(record));
    }

    private InBlueTrx scan(VehicleTransceiver vehicle) throws InterruptedException {
        vehicle.advertise();
        return scan();
    }

    private InBlueTrx scan() throws InterruptedException {
        // A scan must arrive within 5 seconds; a timeout gives null and fails the test.
        InBlueTrx trx = scans.poll(5, TimeUnit.SECONDS);
        assertNotNull("no scan event", trx);
        return trx;
    }

    private static void idle() {
        // Runs every task due on the main looper without moving the clock, so delayed tasks such
        // as the 1300 ms wait need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] filled(int value) {
        // 32 bytes, the size used for both MK and HMAC keys here.
        byte[] bytes = new byte[32];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }
}
