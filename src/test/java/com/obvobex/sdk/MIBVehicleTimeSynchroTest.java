/*
 * Exercises vehicle time synchronization. A transceiver whose clock is unset asks for its time,
 * commands to it fail, and the SDK synchronizes it through the InBlue layer while reporting
 * progress and an end state. The mock mode, enabled with enableMockTimeSynchronization, simulates
 * that run with or without a forced error. Tests read the progress values and end arguments from
 * the recorded callbacks. One test sets the retry count to 1, and tearDown restores it to 4.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallazo.inblue.sdk.InBlueHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.vehicle.VehicleTransceiver;

/**
 * M8: the vehicle time synchronization (onVehicleTimeSynchronizing,
 * onVehicleTimeSynchronizationEnded) through the InBlue layer, and the SDK's mock of it.
 */
@RunWith(RobolectricTestRunner.class)
public class MIBVehicleTimeSynchroTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private MibHarness h;
    private MibHarness.TestVehicle car;

    @Before
    public void setUp() throws Exception {
        h = new MibHarness();
        h.ready();
    }

    @After
    public void tearDown() throws Exception {
        MIBManager.Configuration.setCommandVehicleMaxRetry(4);
        h.close();
    }

    /**
     * Starts scanning, advertises once and waits for proximity YES; car must already be assigned.
     */
    private void inRange() throws MIBException {
        h.manager.startBleScan();
        car.trx.advertise();
        h.inblue.await(() -> h.vehicle(car).getProximityState() == MIBVehicle.ProximityState.YES, "in range");
    }

    /**
     * Collects only the progress percentages of onVehicleTimeSynchronizing, in arrival order.
     */
    private List<Integer> progress() {
        List<Integer> progress = new ArrayList<>();
        for (Object[] call : h.listener.calls("onVehicleTimeSynchronizing")) {
            progress.add((Integer) call[1]);
        }
        return progress;
    }

    /**
     * Reduces the first onVehicleTimeSynchronizationEnded to {state, error name, mandatory}.
     */
    private Object[] ended() {
        Object[] call = h.awaitCall("onVehicleTimeSynchronizationEnded", 1);
        return new Object[]{call[1], call[2] == null ? null : ((MIBException) call[2]).getName(), call[3]};
    }

    /**
     * A transceiver whose clock was never set asks for its time and carries out no command; once
     * the command has ended the SDK synchronizes it through the InBlue layer. Then, in the second
     * after that end, the mock awaiting synchronization: another vehicle's command is synchronized
     * first, once the 5 s after the previous end are over, then sent.
     */
    @Test
    public void aVehicleAskingForItsTimeIsSynchronizedAfterTheCommand() throws Exception {
        // The vehicle is built here instead of with addVehicle because its transceiver is created
        // with a clock of 0 rather than the current time.
        byte[] cidpu = new byte[32];
        byte[] mk = new byte[32];
        new SecureRandom().nextBytes(cidpu);
        new SecureRandom().nextBytes(mk);
        String hex = InBlueHarness.hex(cidpu);
        long now = System.currentTimeMillis() / 1000;
        h.platform.addVehicle(hex, mk);
        h.backend.grantKey(MibHarness.USER, "VIN1", hex, now - 3600, now + 86400);
        long[] next = {0};
        // The same polling as addVehicle: updateTA at most every 500 ms of real time until the
        // key's vehicle appears.
        h.await(() -> {
            if (System.currentTimeMillis() > next[0]) {
                MIBTa.getInstance().updateTA();
                next[0] = System.currentTimeMillis() + 500;
            }
            return h.manager.getAllVehicles().lookForVehicleWithCidpu(hex) != null;
        }, "vehicle");
        car = new MibHarness.TestVehicle(new VehicleTransceiver(h.context, MAC, mk, cidpu, 4, 0), hex, "VIN1");
        inRange();
        h.inblue.await(() -> h.vehicle(car).hasSynchronizationAwaited(), "time asked");
        MibHarness.TestVehicle other = h.addVehicle("AA:BB:CC:DD:EE:02");
        other.trx.advertise();
        h.inblue.await(() -> h.vehicle(other).getProximityState() == MIBVehicle.ProximityState.YES, "in range");

        // With a single try, the unlock ends in ERROR at its first timeout and the car stays
        // locked; only then can the synchronization run.
        MIBManager.Configuration.setCommandVehicleMaxRetry(1);
        h.vehicle(car).unlock();
        h.pass(car, 10000);
        assertEquals(MIBCommand.CommandStatus.ERROR, h.awaitCall("onCommandProcessed", 1)[2]);
        assertTrue(car.trx.locked);
        // Allows up to 30 s for the synchronization to end.
        for (int t = 0; t < 30 && h.listener.count("onVehicleTimeSynchronizationEnded") == 0; t++) {
            h.pass(car, 1000);
        }
        // Only the first ten progress values are compared; this run starts at 10, whereas the mock
        // run below starts at 0.
        assertEquals(Arrays.asList(10, 20, 30, 40, 50, 60, 70, 80, 85, 90), progress().subList(0, 10));
        // The mandatory flag is false here, on progress and on the end, because the command had
        // already ended; in the mock tests below it is true.
        assertEquals(false, h.listener.calls("onVehicleTimeSynchronizing").get(0)[3]);
        assertEquals(false, ended()[2]);

        MIBManager.Configuration.setCommandVehicleMaxRetry(4);
        h.manager.enableMockTimeSynchronization(true, true, null);
        h.vehicle(other).unlock();
        h.pass(other, 4000);
        h.inblue.idleFor(5000); // the 5 s after an end are real time
        // Ten more seconds of advertising let the mock synchronize the other vehicle and then send
        // its unlock.
        h.pass(other, 10000);
        assertEquals(MIBVehicleTimeSynchroManager.State.DONE, h.listener.last("onVehicleTimeSynchronizationEnded")[1]);
        h.inblue.await(() -> !other.trx.locked, "unlocked after the synchronization");
    }

    /**
     * Mock mode, transceivers desynchronized: a command is refused, which makes the synchronization
     * mandatory; the simulated one runs, then the command goes to the vehicle.
     */
    @Test
    public void theMockSynchronizesBeforeTheCommand() throws Exception {
        h.manager.enableMockTimeSynchronization(true, true, null);
        car = h.addVehicle(MAC);
        inRange();
        h.vehicle(car).unlock();
        h.pass(car, 2000);
        assertTrue(car.trx.locked);
        // Elements 1 to 3 of the first progress call: 0 percent, TRX_ASK_FOR_SYNCHRONIZATION and
        // mandatory true; element 0, the vehicle, is left out.
        assertArrayEquals(new Object[]{0, MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION, true},
                Arrays.copyOfRange(h.awaitCall("onVehicleTimeSynchronizing", 1), 1, 4));
        h.pass(car, 5000);
        // A complete run reports every step from 0 to 100, with 85 between 80 and 90.
        assertEquals(Arrays.asList(0, 10, 20, 30, 40, 50, 60, 70, 80, 85, 90, 100), progress());
        assertArrayEquals(new Object[]{MIBVehicleTimeSynchroManager.State.DONE, null, true}, ended());

        h.inblue.await(() -> !car.trx.locked, "unlocked after the synchronization");
        car.trx.advertise();
        // The unlock waited for the synchronization; the car's advertised new state ends it OK as
        // the only result.
        h.inblue.await(() -> h.listener.count("onCommandProcessed") == 1, "onCommandProcessed");
        assertEquals(MIBCommand.CommandStatus.OK, h.listener.last("onCommandProcessed")[2]);
    }

    /** Mock mode with a forced error: the synchronization fails, and so does the command waiting for it. */
    @Test
    public void aFailedMockSynchronizationFailsTheCommand() throws Exception {
        h.manager.enableMockTimeSynchronization(true, true, MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_ERROR);
        car = h.addVehicle(MAC);
        inRange();
        int ready = h.listener.count("onReadyToSendCommand");
        h.vehicle(car).unlock();
        // Eight seconds let the forced error end the synchronization and make the waiting command
        // fail with TRX_DESYNCHRONIZED.
        h.pass(car, 8000);
        assertArrayEquals(new Object[]{MIBVehicleTimeSynchroManager.State.FAILED, MIBError.Name.VEHICLE_TIME_SYNCHRO_ERROR, true}, ended());
        Object[] processed = h.awaitCall("onCommandProcessed", 1);
        assertEquals(MIBCommand.CommandStatus.ERROR, processed[2]);
        assertEquals(MIBError.Name.TRX_DESYNCHRONIZED, ((MIBException) processed[3]).getName());
        assertTrue(car.trx.locked);
        // The failed command still leads to exactly one more onReadyToSendCommand.
        assertEquals(ready + 1, h.listener.count("onReadyToSendCommand"));
        assertFalse(h.listener.calls("onVehicleTimeSynchronizing").isEmpty());
    }
}
