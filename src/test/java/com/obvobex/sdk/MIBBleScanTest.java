/*
 * Exercises BLE scan control through the manager, and how the scan state decides whether a vehicle
 * command runs. Each test uses a MibHarness that is made ready before the test and closed after
 * it. Tests move time forward with idleFor and await, then read the listener callbacks recorded by
 * name, either by comparing the arguments of the last one or by counting calls. onBleScanStatus
 * carries the status and then a MIBException, or null when there is no error.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * M5: BLE scan control through MIBManager and onBleScanStatus, and what the scan state means for
 * a command.
 */
@RunWith(RobolectricTestRunner.class)
public class MIBBleScanTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private MibHarness h;

    @Before
    public void setUp() throws Exception {
        h = new MibHarness();
        h.ready();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Runs the call and returns the name of the MIBException it throws. A call that returns
     * normally fails the test with an AssertionError, and any other exception propagates
     * unchanged.
     */
    private MIBError.Name error(ThrowingRunnable call) {
        try {
            call.run();
        } catch (MIBException e) {
            return e.getName();
        }
        throw new AssertionError("no MIBException");
    }

    /**
     * Lets method references such as h.manager::startBleScan, which throw the checked
     * MIBException, be passed to error.
     */
    private interface ThrowingRunnable {
        void run() throws MIBException;
    }

    @Test
    public void scanStartsAndStopsWithItsStatus() throws Exception {
        // Once ready, a second of idling leaves STOPPED with no error as the last reported status,
        // which is the baseline before the start.
        h.idleFor(1000);
        assertArrayEquals(new Object[]{MIBBleManager.MIBBleScanStatus.STOPPED, null}, h.listener.last("onBleScanStatus"));
        // Counted before the start, so the later check can show that exactly one status callback
        // followed it.
        int before = h.listener.count("onBleScanStatus");

        h.manager.startBleScan();
        // isScanning on the InBlue library changes as soon as startBleScan returns, while the
        // listener callback arrives only after idling.
        assertTrue(MIBManager.getInBlueLib().isScanning());
        h.idleFor(1000);
        assertArrayEquals(new Object[]{MIBBleManager.MIBBleScanStatus.STARTED, null}, h.listener.last("onBleScanStatus"));
        assertTrue(h.manager.isBleScanStarted());
        // one callback per change
        h.idleFor(3000);
        assertEquals(before + 1, h.listener.count("onBleScanStatus"));

        h.manager.stopBleScan();
        assertFalse(MIBManager.getInBlueLib().isScanning());
        h.idleFor(1000);
        assertArrayEquals(new Object[]{MIBBleManager.MIBBleScanStatus.STOPPED, null}, h.listener.last("onBleScanStatus"));
        assertFalse(h.manager.isBleScanStarted());
    }

    /** Bluetooth off: no scan, no command. */
    @Test
    public void bluetoothOffIsReported() throws Exception {
        MibHarness.TestVehicle car = h.addVehicle(MAC);
        // Turns off the Robolectric shadow of the adapter behind the Bluetooth service, so the
        // manager sees Bluetooth as off.
        shadowOf(((BluetoothManager) h.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        assertFalse(h.manager.isBLEEnabledOnMobile());
        // startBleScan both throws and reports the same error as the second argument of
        // onBleScanStatus.
        assertEquals(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE, error(h.manager::startBleScan));
        MIBException status = (MIBException) h.listener.last("onBleScanStatus")[1];
        assertEquals(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE, status.getName());

        // unlock does not throw here; the failure comes through onCommandProcessed, whose argument
        // 1 is the action, 2 the status and 3 the exception.
        h.vehicle(car).unlock();
        Object[] processed = h.listener.last("onCommandProcessed");
        assertEquals(MIBCommand.CommandStatus.ERROR, processed[2]);
        assertEquals(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE, ((MIBException) processed[3]).getName());
    }

    /**
     * A command without a scan starts it and goes 5 s later; once the app stopped the scan, a
     * command is refused, and the scan cannot be stopped while a command runs.
     */
    @Test
    public void theScanStateDecidesForACommand() throws Exception {
        MibHarness.TestVehicle car = h.addVehicle(MAC);
        // Baseline count, used at the end to show how many ready callbacks followed.
        int ready = h.listener.count("onReadyToSendCommand");
        h.vehicle(car).unlock();
        // The scan was not running, so the unlock itself started it.
        assertTrue(MIBManager.getInBlueLib().isScanning());
        car.trx.advertise();
        h.inblue.await(() -> h.vehicle(car).getProximityState() == MIBVehicle.ProximityState.YES, "in range");
        // At 4900 ms after the command, just under the 5 s delay, the transceiver is still locked;
        // 200 ms more passes the delay and the unlock goes through.
        h.idleFor(4900);
        assertTrue(car.trx.locked);
        h.idleFor(200);
        h.inblue.await(() -> !car.trx.locked, "unlocked");
        // The command has not yet been reported as processed, so stopping the scan is refused.
        assertEquals(MIBError.Name.CANNOT_STOP_BLE_SCAN_COMMAND_IS_PROCESSING, error(h.manager::stopBleScan));
        car.trx.advertise();
        // After a further advertisement the command ends, reported OK as the first
        // onCommandProcessed call.
        h.inblue.await(() -> h.listener.count("onCommandProcessed") == 1, "onCommandProcessed");
        assertEquals(MIBCommand.CommandStatus.OK, h.listener.last("onCommandProcessed")[2]);

        // Waits for the next ready callback after the command, so the stop below happens with no
        // command running.
        h.awaitCall("onReadyToSendCommand", ++ready);
        h.manager.stopBleScan();
        // lock fails at once, with the error already recorded when it returns, and the failed lock
        // does not restart the scan.
        h.vehicle(car).lock();
        Object[] processed = h.listener.last("onCommandProcessed");
        assertEquals(MIBCommand.ActionType.LOCK, processed[1]);
        assertEquals(MIBCommand.CommandStatus.ERROR, processed[2]);
        assertEquals(MIBError.Name.BLE_SCAN_HAS_BEEN_STOPPED_BY_APP, ((MIBException) processed[3]).getName());
        assertFalse(MIBManager.getInBlueLib().isScanning());
        // ready was already raised by one at the await above, so this expects the initial count
        // plus two: one more ready callback by the time the refused lock is reported.
        assertEquals(ready + 1, h.listener.count("onReadyToSendCommand"));
    }
}
