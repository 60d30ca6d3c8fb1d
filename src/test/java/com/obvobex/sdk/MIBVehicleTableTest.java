/*
 * Checks that MIBManager's vehicle table follows the keys the TA loads and the vehicle's BLE
 * state, and that the keys observer reports a key's start or expiry only once. Each test starts
 * from a ready SDK and adds a keyed vehicle. It then changes that vehicle's key on the backend and
 * drives TA updates until the new key appears, observing the remove and add that follow.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * M7: the vehicle table follows the InBlue vehicle list (onUpdate, onVehicleAdded, onVehicleRemoved,
 * onVehicleUpdated), and the keys observer tells when a key's time range begins or ends.
 */
@RunWith(RobolectricTestRunner.class)
public class MIBVehicleTableTest {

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

    /** Runs TA updates, as the SDK's own, until the condition holds. */
    private void updateKeysUntil(BooleanSupplier condition, String what) {
        // Held in an array so the lambda can update it; updateTA is called at most every 500 ms of
        // real time while the condition is polled.
        long[] next = {0};
        h.await(() -> {
            if (System.currentTimeMillis() > next[0]) {
                MIBTa.getInstance().updateTA();
                next[0] = System.currentTimeMillis() + 500;
            }
            return condition.getAsBoolean();
        }, what);
    }

    private String cidpu(Object[] call) {
        return ((MIBVehicle) call[0]).getTransceiverID();
    }

    @Test
    public void theTableFollowsTheKeysAndTheVehicle() throws Exception {
        MibHarness.TestVehicle car = h.addVehicle(MAC);
        Object[] added = h.awaitCall("onVehicleAdded", 1);
        assertEquals(car.cidpu, cidpu(added));
        assertTrue(((MIBVehicleTable) added[1]).containsKey(car.cidpu));
        List<MIBVehicle> update = (List<MIBVehicle>) h.listener.last("onUpdate")[0];
        assertEquals(car.cidpu, update.get(0).getTransceiverID());
        // the keys observer: the key's time range has begun, told once
        h.idleFor(5000);
        assertEquals(car.cidpu, cidpu(h.awaitCall("onKeyTimeRangeAvailable", 1)));
        h.idleFor(5000);
        assertEquals(1, h.listener.count("onKeyTimeRangeAvailable"));

        h.manager.startBleScan();
        car.trx.advertise();
        h.inblue.await(() -> h.listener.count("onVehicleUpdated") >= 2, "in range and its state");
        // The first onVehicleUpdated carries proximity YES; the state advertised afterwards gives
        // at least one more update.
        assertEquals(MIBVehicle.ProximityState.YES, ((MIBVehiclePropertyTable) h.listener.calls("onVehicleUpdated").get(0)[1]).get(MIBVehicle.Property.proximity));
        car.trx.locked = false;
        car.trx.advertise();
        h.inblue.await(() -> h.listener.calls("onVehicleUpdated").stream().anyMatch(
                u -> ((MIBVehiclePropertyTable) u[1]).get(MIBVehicle.Property.locked) == MIBVehicle.LockState.UNLOCKED), "unlocked");

        long now = System.currentTimeMillis() / 1000;
        // A second key, valid from a minute ago to two hours ahead, replaces the one from
        // addVehicle: the table removes the vehicle and adds it again.
        h.backend.grantKey(MibHarness.USER, car.vin, car.cidpu, now - 60, now + 7200);
        updateKeysUntil(() -> h.listener.count("onVehicleAdded") == 2, "the new key");
        Object[] removed = h.awaitCall("onVehicleRemoved", 1);
        assertEquals(car.cidpu, cidpu(removed));
        Object[] readded = h.awaitCall("onVehicleAdded", 2);
        // The backend takes seconds while Date takes milliseconds, hence the factor of 1000 when
        // comparing the new end date.
        assertEquals(new Date((now + 7200) * 1000), ((MIBVehicle) readded[0]).getMibKey().getEndDate());
    }

    /** A key whose end has passed: told once, then the TA is updated. */
    @Test
    public void anExpiredKeyIsToldOnce() throws Exception {
        MibHarness.TestVehicle car = h.addVehicle(MAC);
        long now = System.currentTimeMillis() / 1000;
        // This key ended a minute ago, so the vehicle added again reports its key as expired.
        h.backend.grantKey(MibHarness.USER, car.vin, car.cidpu, now - 7200, now - 60);
        updateKeysUntil(() -> h.listener.count("onVehicleAdded") == 2, "the new key");
        assertTrue(h.vehicle(car).isKeyExpired());
        h.idleFor(5000);
        assertEquals(car.cidpu, cidpu(h.awaitCall("onKeyTimeRangeExpired", 1)));
        h.idleFor(5000);
        assertEquals(1, h.listener.count("onKeyTimeRangeExpired"));
        // After the expiry report the SDK starts a TA update; this waits for it to finish.
        h.awaitTaUpdated();
    }
}
