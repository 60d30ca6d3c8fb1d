/*
 * Drives lock, unlock and requestSyncData through the SDK's command handling against a simulated
 * BLE transceiver, checking the order and content of onCommandSent, onCommandProcessed and
 * onReadyToSendCommand. Setup brings the SDK to TA ready, adds one keyed vehicle, starts scanning
 * and waits until the vehicle is in range. Each test then advances the looper clock with pass or
 * idleFor so that timeouts and the delay before the next command fall due. Tests that change
 * MIBManager.Configuration rely on tearDown restoring the retry count to 4 and the sync-data cache
 * delay to 60000 ms.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * M6: MIBVehicle.lock/unlock/requestSyncData through the command state machine (onCommandSent,
 * onCommandProcessed, onReadyToSendCommand, retries, timeouts), against the transceiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MIBVehicleCommandTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private MibHarness h;
    private MibHarness.TestVehicle car;

    @Before
    public void setUp() throws Exception {
        h = new MibHarness();
        h.ready();
        car = h.addVehicle(MAC);
        h.manager.startBleScan();
        car.trx.advertise();
        // The tests assume the vehicle already reports proximity YES before any command is made.
        h.inblue.await(() -> vehicle().getProximityState() == MIBVehicle.ProximityState.YES, "in range");
    }

    @After
    public void tearDown() {
        // Configuration values are process-wide and MibHarness does not reset them, so they are
        // restored here for the next test.
        MIBManager.Configuration.setCommandVehicleMaxRetry(4);
        MIBManager.Configuration.setMaxDelayToRefreshSyncDataCache(60000);
        h.close();
    }

    private MIBVehicle vehicle() {
        return h.vehicle(car);
    }

    /**
     * Returns the n-th onCommandProcessed (1-based) as {action, status, error name}, dropping the
     * vehicle and reducing the exception to its name so results compare with assertArrayEquals.
     */
    private Object[] awaitProcessed(int n) {
        h.inblue.await(() -> h.listener.count("onCommandProcessed") >= n, "onCommandProcessed #" + n);
        Object[] call = h.listener.calls("onCommandProcessed").get(n - 1);
        return new Object[]{call[1], call[2], call[3] == null ? null : ((MIBException) call[3]).getName()};
    }

    @Test
    public void unlockReachesTheVehicleAndItsSyncDataComeFromTheCache() throws Exception {
        int ready = h.listener.count("onReadyToSendCommand");
        vehicle().unlock();
        // The transceiver has acted on the unlock, yet the command is still open: the manager is
        // not ready again until the vehicle's advertised state confirms it.
        h.inblue.await(() -> !car.trx.locked, "unlocked");
        assertEquals(MIBCommand.ActionType.UNLOCK, h.listener.last("onCommandSent")[1]);
        assertFalse(h.manager.isReadyToSendCommand());
        // the vehicle advertises its new state, which ends the command
        car.trx.advertise();
        h.inblue.await(() -> h.listener.calls("onVehicleUpdated").stream().anyMatch(
                u -> ((MIBVehiclePropertyTable) u[1]).get(MIBVehicle.Property.locked) == MIBVehicle.LockState.UNLOCKED), "unlocked state");
        assertArrayEquals(new Object[]{MIBCommand.ActionType.UNLOCK, MIBCommand.CommandStatus.OK, null}, awaitProcessed(1));
        assertEquals(MIBVehicle.LockState.UNLOCKED, vehicle().getMibLockState());
        // the next command waits for the vehicle to be ready
        h.idleFor(4900);
        assertEquals(ready, h.listener.count("onReadyToSendCommand"));
        h.idleFor(200);
        assertEquals(ready + 1, h.listener.count("onReadyToSendCommand"));

        vehicle().requestSyncData();
        assertArrayEquals(new Object[]{MIBCommand.ActionType.DATA_REQUEST, MIBCommand.CommandStatus.OK, null}, awaitProcessed(2));
        // Still only one onCommandSent: within the cache delay the data request is answered from
        // cached data without contacting the vehicle.
        assertEquals(1, h.listener.count("onCommandSent"));
        assertNotNull(vehicle().getMibSyncData());
        assertEquals(ready + 2, h.listener.count("onReadyToSendCommand"));
    }

    /**
     * A command or data request refused while another command runs is reported as refused and
     * leaves that one alone; a data request on a vehicle out of range is an error.
     */
    @Test
    public void refusedCommandsAreReportedWithTheirError() throws Exception {
        MibHarness.TestVehicle away = h.addVehicle("AA:BB:CC:DD:EE:02");
        int ready = h.listener.count("onReadyToSendCommand");
        vehicle().unlock();
        // This second vehicle was never advertised, but the running unlock is checked first, so
        // the LOCK ends with CMD_ALREADY_PROCESSING.
        h.vehicle(away).lock();
        assertArrayEquals(new Object[]{MIBCommand.ActionType.LOCK, MIBCommand.CommandStatus.ERROR,
                MIBError.Name.CMD_ALREADY_PROCESSING}, awaitProcessed(1));
        h.vehicle(away).requestSyncData();
        assertArrayEquals(new Object[]{MIBCommand.ActionType.DATA_REQUEST, MIBCommand.CommandStatus.ERROR,
                MIBError.Name.CMD_ALREADY_PROCESSING}, awaitProcessed(2));
        // The refused data request is reported against the vehicle it was made on, not the one
        // whose command is running.
        assertEquals(h.vehicle(away).getTransceiverID(), ((MIBVehicle) h.listener.calls("onCommandProcessed").get(1)[0]).getTransceiverID());
        h.inblue.await(() -> !car.trx.locked, "unlocked");
        car.trx.advertise();
        assertArrayEquals(new Object[]{MIBCommand.ActionType.UNLOCK, MIBCommand.CommandStatus.OK, null}, awaitProcessed(3));
        // The refusals produced no onReadyToSendCommand; only the end of the running unlock does,
        // after its delay.
        assertEquals(ready, h.listener.count("onReadyToSendCommand"));
        h.awaitCall("onReadyToSendCommand", ready + 1);

        // Nothing is running now, so the error becomes VEHICLE_NOT_AT_PROXIMITY, since this
        // vehicle has never advertised.
        h.vehicle(away).requestSyncData();
        assertArrayEquals(new Object[]{MIBCommand.ActionType.DATA_REQUEST, MIBCommand.CommandStatus.ERROR,
                MIBError.Name.VEHICLE_NOT_AT_PROXIMITY}, awaitProcessed(4));
    }

    /**
     * A command sent as its vehicle comes into range, before the app's vehicle says so, is tried
     * again through the vehicle's latest state and ends OK once the car has unlocked.
     */
    @Test
    public void aCommandSentAsItsVehicleComesIntoRangeEndsOk() throws Exception {
        MibHarness.TestVehicle coming = h.addVehicle("AA:BB:CC:DD:EE:02");
        coming.trx.advertise();
        // The unlock goes out only 200 ms after the first advertisement. The 18 s of advertising
        // every second that follow give its retries time to reach the car.
        h.idleFor(200);
        h.vehicle(coming).unlock();
        h.pass(coming, 18000);
        assertFalse(coming.trx.locked);
        // The last result is checked, read from the count at that point, because retries may have
        // produced RETRY results before it.
        int results = h.listener.count("onCommandProcessed");
        assertArrayEquals(new Object[]{MIBCommand.ActionType.UNLOCK, MIBCommand.CommandStatus.OK, null}, awaitProcessed(results));
    }

    /** A lock of a locked vehicle changes no state: the timeout finds it done. */
    @Test
    public void aCommandWhoseStateIsThereEndsOkAtTheTimeout() throws Exception {
        vehicle().lock();
        h.inblue.await(() -> h.listener.count("onCommandSent") == 1, "onCommandSent");
        // After 9 s there is no result yet. After 11 s in all, the timeout has fired and found the
        // car locked, so the lock ends OK with no state change.
        h.pass(car, 9000);
        assertEquals(0, h.listener.count("onCommandProcessed"));
        h.pass(car, 2000);
        assertArrayEquals(new Object[]{MIBCommand.ActionType.LOCK, MIBCommand.CommandStatus.OK, null}, awaitProcessed(1));
    }

    /** The doors stay locked: each try times out, the last one is an error. */
    @Test
    public void aStateThatNeverComesIsRetriedThenFails() throws Exception {
        MIBManager.Configuration.setCommandVehicleMaxRetry(3);
        vehicle().unlock();
        // Re-locking the car every second keeps the unlock from ever taking effect; up to 60 s are
        // allowed for three results with the retry count at 3.
        for (int t = 0; t < 60 && h.listener.count("onCommandProcessed") < 3; t++) {
            car.trx.locked = true;
            h.pass(car, 1000);
        }
        MIBError.Name timeout = MIBError.Name.VEHICLE_STATUS_CHANGE_TIMEOUT;
        assertArrayEquals(new Object[]{MIBCommand.ActionType.UNLOCK, MIBCommand.CommandStatus.RETRY, timeout}, awaitProcessed(1));
        assertArrayEquals(new Object[]{MIBCommand.ActionType.UNLOCK, MIBCommand.CommandStatus.RETRY, timeout}, awaitProcessed(2));
        assertArrayEquals(new Object[]{MIBCommand.ActionType.UNLOCK, MIBCommand.CommandStatus.ERROR, timeout}, awaitProcessed(3));
        // One onCommandSent for three tries: retries show up in onCommandProcessed as RETRY and
        // are not reported as new commands.
        assertEquals(1, h.listener.count("onCommandSent"));
        assertTrue(h.manager.isReadyToSendCommand());
    }

    /**
     * Without fresh cached data the lock state is sent again for the vehicle's data; data unchanged
     * since the cache get one more try, then they are taken.
     */
    @Test
    public void syncDataRequestResendsTheLockState() throws Exception {
        // With a delay of 0, cached sync data is never fresh enough, so every data request goes to
        // the vehicle as a resend of its lock state.
        MIBManager.Configuration.setMaxDelayToRefreshSyncDataCache(0);
        int ready = h.listener.count("onReadyToSendCommand");
        vehicle().requestSyncData();
        assertEquals(MIBCommand.ActionType.DATA_REQUEST, h.listener.last("onCommandSent")[1]);
        assertArrayEquals(new Object[]{MIBCommand.ActionType.DATA_REQUEST, MIBCommand.CommandStatus.OK, null}, awaitProcessed(1));
        h.inblue.await(() -> h.listener.count("onReadyToSendCommand") > ready, "onReadyToSendCommand");

        vehicle().requestSyncData();
        // The second request gets back data equal to what the first one cached, so it gives RETRY
        // with SYNC_DATA_NOT_CHANGED. The next try is accepted, and the car stays locked because
        // only its current lock state was sent.
        h.pass(car, 11000);
        assertArrayEquals(new Object[]{MIBCommand.ActionType.DATA_REQUEST, MIBCommand.CommandStatus.RETRY,
                MIBError.Name.SYNC_DATA_NOT_CHANGED}, awaitProcessed(2));
        h.pass(car, 16000);
        assertArrayEquals(new Object[]{MIBCommand.ActionType.DATA_REQUEST, MIBCommand.CommandStatus.OK, null}, awaitProcessed(3));
        assertTrue(car.trx.locked);
    }
}
