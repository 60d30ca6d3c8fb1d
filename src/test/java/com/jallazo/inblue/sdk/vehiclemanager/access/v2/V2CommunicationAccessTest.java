/*
 * Unit tests that feed raw packets straight to V2CommunicationAccess, with no scanning or
 * Bluetooth traffic. setUp builds a version-2 InBlueTrx on a Robolectric device and subscribes a
 * list to each of the handler's output streams. Each exchange begins with authenticated, which
 * marks the connection AUTHENTICATED and reports it to the handler; receive then hands packets
 * over in order as ACCESS data answering a LOCK. The tests check what the lists caught: one error
 * per exchange, the decoded status and counters, both halves of a PIN request, and synchronization
 * secrets.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The v2 handler reads the application packets of a v2 transceiver, given to it as the
 * communication library passes them up: the field values, PIN requests, refusals and bad packets
 * that the v2 run through the transceiver stand-in (VehicleTest) does not bring.
 */
@RunWith(RobolectricTestRunner.class)
public class V2CommunicationAccessTest {

    /**
     * A cidpu of 64 hex digits that the diagnostics must carry back unchanged.
     */
    private static final String CIDPU = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";

    private final V2CommunicationAccess access = new V2CommunicationAccess();
    /**
     * Each list collects one output stream's emissions in order, filled by the subscriptions in
     * setUp.
     */
    private final List<InBlueLibError> errors = new ArrayList<>();
    private final List<InsyncData> insyncs = new ArrayList<>();
    private final List<DiagnosticData> diagnostics = new ArrayList<>();
    /**
     * Filled from getRawData, the stream the assembled PIN request is emitted on.
     */
    private final List<byte[]> pinRequests = new ArrayList<>();
    private final List<byte[]> secrets = new ArrayList<>();
    /**
     * Replaced in anOkEndsTheExchangeOfATransceiverThatSendsNoState before any exchange, so
     * authenticated and receive then use the other transceiver.
     */
    private InBlueConnection connection;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        InBlueTrx trx = new InBlueTrx(CIDPU, new ScanInfo.Builder().setVersion((byte) 2).build(),
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02"), -60, false);
        connection = new InBlueConnection(trx, InBlueComLib.CommunicationType.BLE);
        // Subscribing before any packet arrives means the lists miss no emission, and each
        // emission is unwrapped with getData.
        access.getErrors().subscribe(e -> errors.add(e.getData()));
        access.getInsyncData().subscribe(d -> insyncs.add(d.getData()));
        access.getDiagnostics().subscribe(d -> diagnostics.add(d.getData()));
        access.getRawData().subscribe(d -> pinRequests.add(d.getData()));
        access.getTrxSyncSecrets().subscribe(d -> secrets.add(d.getData()));
    }

    @Test
    public void aCommandResultIsFollowedByTheVehicleStateAndItsCounters() {
        authenticated();
        // The OK result of packet 5 is followed by packets 7 and 8, and the whole exchange still
        // reports a single NO_ERROR.
        receive(packet(5, 0x00));
        receive(new byte[]{7, 0x50, 80, 12, 0x21, (byte) 0xFF, 100, 0, 0, 0x01, 0x2C, 0x01, 0x00, 0x00,
                1, 2, 0, 9, 0, 3, 0x01, 0x04, 0x02, 0x01, 0, 0, 0x0E, 0x10});
        // latitude N 48.5, longitude W 2.25, last sync 1000 s, state 1, TCount 7
        receive(new byte[]{8, 0x03, 0x07, (byte) 0xA1, 0x20, 0x10, 0x23, (byte) 0xD0, (byte) 0x90, 0, 0, 0x03, (byte) 0xE8, 1, 0, 0, 0, 7});

        assertEquals(Arrays.asList(InBlueLibError.NO_ERROR), errors);
        InsyncData insync = insyncs.get(0);
        assertTrue(insync.getLockStatus());
        assertTrue(insync.getIgnitionStatus());
        assertTrue(insync.getFrontLeftDoorState());
        assertTrue(insync.getTrunkState());
        assertFalse(insync.getHoodState());
        assertEquals(40f, insync.getFuelLevel(), 0);
        assertEquals(-1f, insync.getTireFrontRightPressure(), 0);
        assertEquals(300, insync.getDistanceToNextMaintenanceService());
        assertEquals(65536, insync.getTotalDistanceDriven());
        assertEquals(48.5f, insync.getLatitude(), 1e-4);
        assertEquals(-2.25f, insync.getLongitude(), 1e-4);
        assertEquals(CIDPU, diagnostics.get(0).getCidpu());
        // The toString comparison checks every diagnostic counter at once, in order.
        assertEquals("trxResets=1, ccResets=2, successfulCommands=9, failedCommands=3, tCount=7, dateLastSync=1000, "
                + "synchronizationState=1, swVersionCc=260, swVersionRl78=513, timeSinceReset=3600", diagnostics.get(0).toString());
    }

    @Test
    public void anExpiredTsrBringsBothHalvesOfThePinRequestAndAResyncBringsTheSecret() {
        authenticated();
        // Packet 5 with 0x01 carries the first half of a PIN request from its third byte, and the
        // 17-byte packet 6 carries the second half from its second byte. The assembled 32 bytes
        // place the halves at offsets 0 and 16.
        receive(packet(5, 0x01, 0x11));
        receive(Arrays.copyOf(new byte[]{6, 0x22}, 17));
        authenticated();
        receive(packet(5, 0x02, 0x33));

        byte[] pinRequest = new byte[32];
        pinRequest[0] = 0x11;
        pinRequest[16] = 0x22;
        assertArrayEquals(pinRequest, pinRequests.get(0));
        // The secret is the 16 bytes after the two header bytes of packet 5 with 0x02. Only this
        // resync exchange adds to errors; the PIN request exchange reports no error at all.
        assertArrayEquals(Arrays.copyOfRange(packet(5, 0x02, 0x33), 2, 18), secrets.get(secrets.size() - 1));
        assertEquals(Arrays.asList(InBlueLibError.NO_ERROR), errors);
    }

    @Test
    public void refusalsAndBadPacketsEndTheExchangeWithTheirError() {
        // Statuses 0x03, 0x04 and 0x09 each end their exchange with their own error. After the OK
        // status 0x00, an 18-byte packet 8 reports RECEIVED_PACKET_WITH_WRONG_FORMAT in place of
        // NO_ERROR, so the OK is not reported before the state and counters are read.
        authenticated();
        receive(packet(5, 0x03));
        authenticated();
        receive(packet(5, 0x04));
        authenticated();
        receive(packet(5, 0x09));
        authenticated();
        receive(packet(5, 0x00));
        receive(packet(8, 0x00));

        assertEquals(Arrays.asList(InBlueLibError.KEY_IS_EXPIRED, InBlueLibError.KEY_NOT_YET_ACTIVE, InBlueLibError.UNKNOW_BLE_ERROR,
                InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT), errors);
    }

    @Test
    public void anOkEndsTheExchangeOfATransceiverThatSendsNoState() {
        // A transceiver of the other protocol version sends no state after an OK, so the OK alone
        // must end the exchange.
        connection = new InBlueConnection(new InBlueTrx(CIDPU, new ScanInfo.Builder().setVersion(ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE).build(),
                connection.getDevice().getBluetoothDevice(), -60, false), InBlueComLib.CommunicationType.BLE);
        authenticated();
        receive(packet(5, 0x00));
        // Two seconds of main-looper time pass, so any ending on a timer has run before the single
        // NO_ERROR is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(Arrays.asList(InBlueLibError.NO_ERROR), errors);
    }

    /**
     * Must come before every exchange, because the handler reads the status from the connection
     * object it is given.
     */
    private void authenticated() {
        connection.setConnectionStatus(InBlueComLib.ConnectionStatus.AUTHENTICATED);
        access.onConnectionChanged(connection);
    }

    private void receive(byte[] packet) {
        // Every packet goes in as an answer to LOCK on the ACCESS application, whatever its
        // number.
        access.processReceivedData(connection, InBlueComLib.ApplicationId.ACCESS, AccessCommand.LOCK, packet);
    }

    /**
     * An 18-byte packet of that number, its first two payload bytes given.
     */
    private static byte[] packet(int number, int first, int... more) {
        // Bytes past the given ones stay zero, so packet(5, 0x01, 0x11) is 5, 1, 0x11 and then
        // fifteen zeros; more than 16 values in more would run past the array.
        byte[] bytes = new byte[18];
        bytes[0] = (byte) number;
        bytes[1] = (byte) first;
        for (int i = 0; i < more.length; i++) {
            bytes[2 + i] = (byte) more[i];
        }
        return bytes;
    }
}
