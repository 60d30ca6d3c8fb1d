/*
 * Robolectric tests of the vehicle jobs as the library runs them: scanning, commands and the
 * status and counters that follow, how a key's rights and dates gate commands, when onUpdate
 * fires, PIN and PUK handling, clock synchronization, the v2 start-position welcome, and pairing.
 * Each test begins with a harness already made ready. The car helper has the platform register a
 * vehicle with a random cidpu and master key and issue it a key, refreshes the library's keys, and
 * wraps a VehicleTransceiver built from the same cidpu and key. Tests then set the transceiver's
 * fields (locked, pairingMode, startPosition), call advertise, and wait on listener records or
 * Vehicle getters, because the library answers on other threads.
 */
package com.jallazo.inblue.sdk;

import static com.jallazo.inblue.sdk.Vehicle.CommunicationStatus.IN_RANGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.jallazo.inblue.sdk.InBlueHarness.TestVehicle;
import com.jallazo.inblue.sdk.lib.InBlueLibError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.vehicle.VehicleTransceiver;

/**
 * The vehicle jobs as an app drives them through {@code new InBlueLib(listener)}, against the
 * vehicle transceiver stand-ins and the platform replacement, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleTest {

    /**
     * Each vehicle in a test gets its own address, so links(mac) counts only the connections made
     * to that one vehicle.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final String MAC2 = "AA:BB:CC:DD:EE:02";
    private static final String MAC3 = "AA:BB:CC:DD:EE:03";
    private static final String MAC4 = "AA:BB:CC:DD:EE:04";
    /**
     * One hour in seconds, matching now, since key dates reach the platform in seconds.
     */
    private static final long HOUR = 3600;
    /** Start, trunk, both door rights: no remote diagnostic. */
    private static final int NO_DIAGNOSTIC = 0xF0;

    /**
     * Taken once per test instance, so every key a test issues is dated from the same instant.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private InBlueHarness h;

    @Before
    public void setUp() throws Exception {
        h = new InBlueHarness();
        h.ready();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * A vehicle whose key the platform issues with these dates and rights, in onUpdate; its
     * transceiver's clock is at clock (0: never set).
     */
    private TestVehicle car(String mac, long start, long end, long tsr, int rights, long clock) throws Exception {
        // A fresh random cidpu and master key for each vehicle means several vehicles in one test
        // never share an identity on the platform or in onUpdate.
        byte[] cidpu = new byte[32];
        byte[] mk = new byte[32];
        new SecureRandom().nextBytes(cidpu);
        new SecureRandom().nextBytes(mk);
        String hex = InBlueHarness.hex(cidpu);
        h.platform.addVehicle(hex, mk);
        h.platform.issueKey(h.appInstallationId(), hex, start, end, tsr, rights);
        // The refresh brings the newly issued key into the library, and the wait makes sure the
        // vehicle is in onUpdate before its transceiver exists.
        h.lib.refreshVirtualKeys();
        h.await(() -> h.vehicle(hex) != null, "vehicle in onUpdate");
        // The transceiver holds the same master key and cidpu the platform was given, uses
        // protocol version 4, and starts with its clock at clock.
        return new TestVehicle(new VehicleTransceiver(h.context, mac, mk, cidpu, 4, clock), hex, mk);
    }

    /**
     * A vehicle with a key valid now, for a day, scanned in range.
     */
    private TestVehicle carInRange(String mac, int rights) throws Exception {
        TestVehicle car = car(mac, now - HOUR, now + 24 * HOUR, now + 24 * HOUR, rights, now);
        h.lib.startScan();
        inRange(car);
        return car;
    }

    /**
     * Advertises as a transceiver does, again and again, until the lib sees the vehicle in range.
     */
    private void inRange(TestVehicle car) {
        // One advertisement can be missed by the scan, so advertise runs again on every poll until
        // the library reports IN_RANGE.
        h.await(() -> {
            car.trx.advertise();
            return h.vehicle(car).getCommunicationStatus() == IN_RANGE;
        }, "in range");
    }

    /**
     * Sends a command and waits for the end of its connection; returns the outcomes on onError.
     */
    private List<InBlueLib.Error> command(TestVehicle car, Runnable send) {
        // The error count and the last CommandInfo are recorded before sending, so the wait below
        // can tell this command's end from an earlier one.
        int before = h.listener.errors.size();
        Vehicle.CommandInfo last = h.vehicle(car).getLastCommandInfo();
        send.run();
        // The command counts as over only when the vehicle has a new CommandInfo, is back IN_RANGE
        // with its connection closed, and at least one new outcome was reported; NO_ERROR counts
        // as an outcome. The returned subList is a view of the listener's list from before
        // onwards.
        h.await(() -> h.vehicle(car).getLastCommandInfo() != null && !h.vehicle(car).getLastCommandInfo().equals(last)
                && h.vehicle(car).getCommunicationStatus() == IN_RANGE && h.listener.errors.size() > before, "end of the command");
        return h.listener.errors.subList(before, h.listener.errors.size());
    }

    private List<BluetoothGatt> links(String mac) {
        // Every GATT connection the Robolectric shadow recorded for the device at this address, so
        // an empty list proves the library never connected.
        BluetoothDevice device = ((BluetoothManager) h.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(mac);
        return shadowOf(device).getBluetoothGatts();
    }

    @Test
    public void scanningFollowsStartAndStop() throws Exception {
        TestVehicle car = car(MAC, now - HOUR, now + 24 * HOUR, now + 24 * HOUR, InBlueHarness.ALL_RIGHTS, now);
        // Scanning is off until startScan, even though the vehicle is already in onUpdate.
        assertFalse(h.lib.isScanning());
        h.lib.startScan();
        assertTrue(h.lib.isScanning());
        inRange(car);
        assertEquals(Vehicle.LockStatus.LOCKED, h.vehicle(car).getLockStatus());
        // this phone can scan in the background: pause and resume leave the scan on
        h.lib.pause();
        h.lib.resume();
        assertTrue(h.lib.isScanning());

        h.lib.stopScan();
        assertFalse(h.lib.isScanning());
        // With the scan stopped, an unlocked advertisement and 200 ms of idling must leave the
        // lock status seen by the library at LOCKED; once the scan restarts, the same change is
        // picked up.
        car.trx.locked = false;
        car.trx.advertise();
        h.idleFor(200);
        assertEquals(Vehicle.LockStatus.LOCKED, h.vehicle(car).getLockStatus());
        h.lib.startScan();
        car.trx.advertise();
        h.await(() -> h.vehicle(car).getLockStatus() == Vehicle.LockStatus.UNLOCKED, "unlocked vehicle seen");
    }

    @Test
    public void commandsReachTheVehicleWhichSendsItsStatusBack() throws Exception {
        TestVehicle car = carInRange(MAC, InBlueHarness.ALL_RIGHTS);
        // The transceiver is unlocked only after the vehicle is seen, so the lock command has a
        // real change to make.
        car.trx.locked = false;

        // The lock reports exactly one outcome, NO_ERROR, and the transceiver's own field shows
        // that the command arrived.
        assertEquals(Collections.singletonList(InBlueLib.Error.NO_ERROR), command(car, () -> h.lib.lock(h.vehicle(car))));
        assertTrue(car.trx.locked);
        assertTrue(h.vehicle(car).getLastCommandInfo().isResponded());
        // the key has the remote diagnostic right: the vehicle's counters come too
        h.await(() -> h.vehicle(car).getInsyncData() != null && h.vehicle(car).getInsyncData().getLockStatus()
                && h.vehicle(car).getDiagnosticData() != null, "status and counters");
        assertEquals(car.cidpu, h.vehicle(car).getDiagnosticData().getCidpu());

        // The outcomes of the following commands are not checked; the transceiver's fields show
        // each command arrived, and panic and RF test each arrived exactly once.
        command(car, () -> h.lib.openCloseTrunk(h.vehicle(car)));
        assertTrue(car.trx.trunkOpen);
        h.await(() -> h.vehicle(car).getInsyncData().getTrunkState(), "trunk open");

        command(car, () -> h.lib.powerWindowDown(h.vehicle(car)));
        assertTrue(car.trx.windowsDown);
        command(car, () -> h.lib.powerWindowUp(h.vehicle(car)));
        assertFalse(car.trx.windowsDown);
        command(car, () -> h.lib.sendPanic(h.vehicle(car)));
        command(car, () -> h.lib.sendRfCommand(h.vehicle(car)));
        assertEquals(1, car.trx.panics);
        assertEquals(1, car.trx.rfTests);
        // v3's lock and window up (0x0E)
        TestVehicle v3 = h.addVehicle(MAC2, 3, InBlueHarness.ALL_RIGHTS);
        inRange(v3);
        v3.trx.locked = false;
        v3.trx.windowsDown = true;
        command(v3, () -> h.lib.lockAndPowerWindowUp(h.vehicle(v3)));
        assertTrue(v3.trx.locked);
        assertFalse(v3.trx.windowsDown);

        command(car, () -> h.lib.refreshTrxInfo(h.vehicle(car)));
        // The transceiver information comes back asynchronously, so the test waits until the first
        // word holds two bytes before it compares both words.
        h.await(() -> h.vehicle(car).getTrxInfo().getFirstWord().length == 2, "transceiver information");
        assertArrayEquals(new byte[]{0x01, 0x04}, h.vehicle(car).getTrxInfo().getFirstWord());
        assertArrayEquals(new byte[]{0x02, 0x01}, h.vehicle(car).getTrxInfo().getSecondWord());
    }

    @Test
    public void theKeysRightsAndDatesDecideWhatTheVehicleDoes() throws Exception {
        // Rights 0x80 | 0x40 lack the door rights, so the lock is refused without any connection:
        // links stays empty after 200 ms and the transceiver stays unlocked.
        TestVehicle noDoors = carInRange(MAC, 0x80 | 0x40);
        noDoors.trx.locked = false;
        h.lib.lock(h.vehicle(noDoors));
        h.idleFor(200);
        assertTrue(links(MAC).isEmpty());
        assertFalse(noDoors.trx.locked);

        // one outcome, and no diagnostic for a key without that right
        TestVehicle noDiagnostic = carInRange(MAC2, NO_DIAGNOSTIC);
        // With NO_DIAGNOSTIC the status still arrives, but diagnostic data stays null.
        assertEquals(Collections.singletonList(InBlueLib.Error.NO_ERROR), command(noDiagnostic, () -> h.lib.lock(h.vehicle(noDiagnostic))));
        h.await(() -> h.vehicle(noDiagnostic).getInsyncData() != null, "status");
        assertNull(h.vehicle(noDiagnostic).getDiagnosticData());

        // The scan is already running from carInRange, so inRange alone brings this vehicle in;
        // its key starts an hour from now, and the vehicle refuses the lock with
        // KEY_NOT_YET_ACTIVE.
        TestVehicle notYet = car(MAC3, now + HOUR, now + 24 * HOUR, now + 24 * HOUR, InBlueHarness.ALL_RIGHTS, now);
        notYet.trx.locked = false;
        inRange(notYet);
        assertEquals(Collections.singletonList(InBlueLib.Error.KEY_NOT_YET_ACTIVE), command(notYet, () -> h.lib.lock(h.vehicle(notYet))));
        // A key that ended 60 seconds ago is refused with KEY_IS_EXPIRED; neither refused key
        // changes the transceiver's lock state.
        TestVehicle expired = car(MAC4, now - 24 * HOUR, now - 60, now - 60, InBlueHarness.ALL_RIGHTS, now);
        expired.trx.locked = false;
        inRange(expired);
        assertEquals(Collections.singletonList(InBlueLib.Error.KEY_IS_EXPIRED), command(expired, () -> h.lib.lock(h.vehicle(expired))));
        assertFalse(notYet.trx.locked || expired.trx.locked);
    }

    @Test
    public void theVehicleListIsSentOnlyWhenAVehicleChanges() throws Exception {
        TestVehicle car = carInRange(MAC, InBlueHarness.ALL_RIGHTS);
        // Idling first lets updates from the key load and the first sighting finish, so the count
        // taken is a true baseline.
        h.idleFor(100);
        int updates = h.listener.updates.size();
        // Two advertisements with unchanged state must add no onUpdate call, while a change of
        // lock state must add exactly one.
        car.trx.advertise();
        car.trx.advertise();
        h.idleFor(200);
        assertEquals(updates, h.listener.updates.size());
        car.trx.locked = false;
        car.trx.advertise();
        h.await(() -> h.vehicle(car).getLockStatus() == Vehicle.LockStatus.UNLOCKED, "unlocked");
        h.idleFor(100);
        assertEquals(updates + 1, h.listener.updates.size());
    }

    @Test
    public void aVehicleAsksForThePinOnceItsTsrHasExpired() throws Exception {
        // The key is valid but its TSR ended 60 seconds ago, so the lock does not go through and
        // onPinCodeRequested is raised instead, carrying this vehicle's cidpu.
        TestVehicle car = car(MAC, now - HOUR, now + 24 * HOUR, now - 60, InBlueHarness.ALL_RIGHTS, now);
        h.lib.startScan();
        car.trx.locked = false;
        inRange(car);

        command(car, () -> h.lib.lock(h.vehicle(car)));
        h.await(() -> !h.listener.pinRequests.isEmpty(), "onPinCodeRequested");
        assertFalse(car.trx.locked);
        assertEquals(car.cidpu, h.listener.pinRequests.get(0).getCidpu());
        assertTrue(h.listener.pinRequests.get(0).isPinCodeRequested());

        // The PIN is presented against the request object itself; once the vehicle stops asking,
        // the renewed TSR lets a lock through, and the right PIN leaves the counters full at 3 and
        // 10.
        h.lib.presentPinCode(h.listener.pinRequests.get(0), InBlueHarness.PIN);
        h.await(() -> !h.vehicle(car).isPinCodeRequested(), "PIN taken");
        // the renewed TSR lets the command through
        command(car, () -> h.lib.lock(h.vehicle(car)));
        assertTrue(car.trx.locked);
        assertEquals(3, h.lib.getPinCodeRemainingNumber());
        assertEquals(10, h.lib.getPukCodeRemainingNumber());
    }

    /** Three wrong PINs, each counted down. */
    private void blockThePin() {
        // Each wrong PIN is awaited until the count drops to 2, then 1, then 0, so no try is sent
        // while the one before it is still being handled.
        for (int tries = 2; tries >= 0; tries--) {
            h.lib.setPinCode("999999", "654321");
            int left = tries;
            h.await(() -> h.lib.getPinCodeRemainingNumber() == left, left + " tries left");
        }
    }

    @Test
    public void wrongPinsCountDownUntilBlockedAndThePukUnblocks() throws Exception {
        TestVehicle car = carInRange(MAC, InBlueHarness.ALL_RIGHTS);
        int before = h.listener.errors.size();
        // "12" fails on its format, and the right PIN is refused because no vehicle asks for it.
        // Neither spends a try, since blockThePin then sees the count fall from 3 to 2 on its
        // first wrong PIN.
        h.lib.presentPinCode(h.vehicle(car), "12");
        h.lib.presentPinCode(h.vehicle(car), InBlueHarness.PIN);
        h.await(() -> h.listener.errors.size() == before + 2, "two errors");
        assertEquals(Arrays.asList(InBlueLib.Error.WRONG_PIN_FORMAT, InBlueLib.Error.PIN_CODE_NOT_NEEDED), h.listener.errors.subList(before, before + 2));

        blockThePin();
        h.awaitState(InBlueLib.State.PIN_CODE_BLOCKED);
        // the error comes on a thread of its own, not ordered with the state
        h.await(() -> h.listener.errors.contains(InBlueLib.Error.PIN_CODE_BLOCKED), "the PIN_CODE_BLOCKED error");

        String puk = h.platform.getPuk(h.appInstallationId());
        // Builds a wrong PUK by changing only the first character: a leading '0' becomes "1" and
        // any other becomes "0", so "123456" would give "023456".
        String wrongPuk = (puk.charAt(0) == '0' ? "1" : "0") + puk.substring(1);
        h.lib.unblockPinCode(wrongPuk);
        // A wrong PUK spends one of ten tries and leaves the PIN blocked, while the right PUK
        // brings READY back and resets both counters to 3 and 10.
        h.await(() -> h.lib.getPukCodeRemainingNumber() == 9, "a PUK try less");
        assertEquals(InBlueLib.State.PIN_CODE_BLOCKED, h.lib.getCurrentState());
        h.lib.unblockPinCode(puk);
        h.awaitState(InBlueLib.State.READY);
        assertEquals(3, h.lib.getPinCodeRemainingNumber());
        assertEquals(10, h.lib.getPukCodeRemainingNumber());

        // blocked again, ten wrong PUKs block the PUK
        blockThePin();
        // Ten wrong PUKs are counted down from 9 to 0, each awaited in turn; at zero the state
        // becomes PUK_CODE_BLOCKED and stays so through 300 ms of idling.
        for (int tries = 9; tries >= 0; tries--) {
            h.lib.unblockPinCode(wrongPuk);
            int left = tries;
            h.await(() -> h.lib.getPukCodeRemainingNumber() == left, left + " PUK tries left");
        }
        h.awaitState(InBlueLib.State.PUK_CODE_BLOCKED);
        h.idleFor(300);
        assertEquals(InBlueLib.State.PUK_CODE_BLOCKED, h.lib.getCurrentState());
    }

    @Test
    public void theVehicleClockIsSetFromThePlatformTime() throws Exception {
        // A clock of 0 means the transceiver's time was never set, so its advertisement asks for
        // synchronization.
        TestVehicle car = car(MAC, now - HOUR, now + 24 * HOUR, now + 24 * HOUR, InBlueHarness.ALL_RIGHTS, 0);
        h.lib.startScan();
        car.trx.advertise();
        h.await(() -> h.vehicle(car).getTrxSynchronizationState() == Vehicle.TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION,
                "the vehicle asks for its time");
        car.trx.locked = false;

        // Once the sync run with true ends, the vehicle's mode no longer contains "SYNC", no
        // synchronization error remains, and a lock goes through.
        h.lib.runVehicleSynchronization(h.vehicle(car), true);
        h.await(() -> h.vehicle(car).getTrxSynchronizationState() == Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING, "end of the sync");
        car.trx.advertise();
        h.await(() -> !h.vehicle(car).getMode().contains("SYNC"), "no more sync asked");
        assertNull(h.vehicle(car).getTrxLastSynchronizationError());
        command(car, () -> h.lib.lock(h.vehicle(car)));
        assertTrue(car.trx.locked);

        // a mandatory sync asked through the server skips the TA operations poll
        TestVehicle other = car(MAC2, now - HOUR, now + 24 * HOUR, now + 24 * HOUR, InBlueHarness.ALL_RIGHTS, 0);
        other.trx.advertise();
        h.await(() -> h.vehicle(other).getTrxSynchronizationState() == Vehicle.TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION,
                "the vehicle asks for its time");
        // This path goes through the server rather than runVehicleSynchronization, and it must end
        // the vehicle's request for time the same way.
        h.lib.requestServerForSynchronization(h.vehicle(other), true);
        h.await(() -> h.vehicle(other).getTrxSynchronizationState() == Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING, "end of the sync");
        other.trx.advertise();
        h.await(() -> !h.vehicle(other).getMode().contains("SYNC"), "no more sync asked");
    }

    @Test
    public void aSyncWithoutTheVehiclesRequestOrCachedDataIsRefused() throws Exception {
        TestVehicle car = carInRange(MAC, InBlueHarness.ALL_RIGHTS);
        // This vehicle's clock is set, so it never asks for time: a sync with false fails with
        // RKE_SYNC_FLAG_UNSET, and one with true fails because no sync data is cached. The empty
        // links show that neither attempt connected.
        h.lib.runVehicleSynchronization(h.vehicle(car), false);
        h.await(() -> h.vehicle(car).getTrxLastSynchronizationError() != null, "sync error");
        assertEquals(InBlueLibError.RKE_SYNC_FLAG_UNSET, h.vehicle(car).getTrxLastSynchronizationError().getInblueError());
        h.lib.runVehicleSynchronization(h.vehicle(car), true);
        h.await(() -> h.vehicle(car).getTrxLastSynchronizationError().getInblueError() == InBlueLibError.IB_TIME_SYNC_FLAG_UNSET_BUT_NO_DATA_IN_CACHE
                && h.vehicle(car).getTrxSynchronizationState() == Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING, "no data to sync with");
        assertTrue(links(MAC).isEmpty());
    }

    @Test
    public void atItsStartPositionAV2VehicleIsWelcomedWithoutACommandThenTakesCommands() throws Exception {
        // Protocol version 2, unlike the version-4 vehicles from car.
        TestVehicle car = h.addVehicle(MAC, 2, InBlueHarness.ALL_RIGHTS);
        h.lib.startScan();
        // a v2 transceiver advertising passive start: the phone is at its start position
        car.trx.startPosition = true;
        h.await(() -> {
            car.trx.advertise();
            return h.vehicle(car).isOnStartPosition();
        }, "at the start position");
        // The welcome runs a connection of its own with no command call; its single NO_ERROR is
        // every outcome the listener has, and it leaves the transceiver locked.
        h.await(() -> h.vehicle(car).isWelcomeDone() && h.vehicle(car).getCommunicationStatus() == IN_RANGE
                && !h.listener.errors.isEmpty(), "the welcome");
        assertEquals(Collections.singletonList(InBlueLib.Error.NO_ERROR), h.listener.errors);
        assertTrue(car.trx.locked);

        // After the welcome, ordinary commands work: the unlock reports a single NO_ERROR and the
        // status follows it.
        assertEquals(Collections.singletonList(InBlueLib.Error.NO_ERROR), command(car, () -> h.lib.unlock(h.vehicle(car))));
        assertFalse(car.trx.locked);
        h.await(() -> !h.vehicle(car).getInsyncData().getLockStatus(), "unlocked status");
        command(car, () -> h.lib.lock(h.vehicle(car)));
        assertTrue(car.trx.locked);
    }

    @Test
    public void aTransceiverInPairingModeIsBondedAndGivesItsKey() throws Exception {
        TestVehicle car = carInRange(MAC, InBlueHarness.ALL_RIGHTS);
        // A vehicle seen only through scanning starts out NOT_PAIRED.
        assertEquals(Vehicle.PairState.NOT_PAIRED, h.vehicle(car).getPairState());
        car.trx.pairingMode = true;
        car.trx.advertise();
        // the bond, then the key message, which ends the link
        h.await(() -> h.listener.errors.size() == 2 && h.vehicle(car).getCommunicationStatus() == IN_RANGE, "the pairing");
        // Pairing reports two outcomes, both NO_ERROR, and these are the listener's only errors in
        // this test.
        assertEquals(Arrays.asList(InBlueLib.Error.NO_ERROR, InBlueLib.Error.NO_ERROR), h.listener.errors);
        // Only a later advertisement shows the vehicle PAIRED, and the whole pairing used one GATT
        // connection.
        car.trx.advertise();
        h.await(() -> h.vehicle(car).getPairState() == Vehicle.PairState.PAIRED, "paired");
        assertEquals(1, links(MAC).size());
    }
}
