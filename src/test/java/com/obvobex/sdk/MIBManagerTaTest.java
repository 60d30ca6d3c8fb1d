/*
 * Covers TA maintenance: deleting the TA, deploying a new one with reinitializeTA, and reading
 * whether a TA is installed and its version. It also checks that TA maintenance fails or reports
 * nothing when the SDK is not initialized. After the resets, the scan started earlier must keep
 * running, and scan control and vehicle commands must work again.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * M4: TA maintenance: deleteTa, reinitializeTA, isTAInstalled, getTAVersion.
 */
@RunWith(RobolectricTestRunner.class)
public class MIBManagerTaTest {

    private MibHarness h;

    @Before
    public void setUp() throws Exception {
        h = new MibHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * deleteTa removes the TA under a new app installation id; reinitializeTA deploys a new TA to
     * it through the backend, and the InBlue SDK runs again: the scan runs on, scan control and
     * commands work.
     */
    @Test
    public void deleteTaThenReinitializeTa() throws Exception {
        h.ready();
        h.manager.startBleScan();
        // The number of scan status calls so far; the check after the resets looks only at later
        // calls.
        int statuses = h.listener.count("onBleScanStatus");
        assertNotNull(h.manager.getTAVersion());
        String first = h.manager.getIbAppInstallationId();

        h.manager.deleteTa();
        assertFalse(h.manager.isTAInstalled());
        // The installation id changes at deletion, and after reinitializeTA it still differs from
        // the first and matches what the backend holds for the user.
        assertNotEquals(first, h.manager.getIbAppInstallationId());

        h.manager.reinitializeTA();
        // reinitializeTA ends with a second onTAReady.
        h.awaitCall("onTAReady", 2);
        assertTrue(h.manager.isTAInstalled());
        assertNotEquals(first, h.manager.getIbAppInstallationId());
        assertEquals(h.manager.getIbAppInstallationId(), h.backend.installationOf(MibHarness.USER));

        // the scan started before the resets runs on, never reported stopped
        h.idleFor(1000);
        assertTrue(MIBManager.getInBlueLib().isScanning());
        // Skipping the calls made before the resets, none of the later ones reports STOPPED.
        assertTrue(h.listener.calls("onBleScanStatus").stream().skip(statuses).noneMatch(c -> c[0] == MIBBleManager.MIBBleScanStatus.STOPPED));

        h.manager.stopBleScan();
        assertFalse(MIBManager.getInBlueLib().isScanning());
        h.idleFor(1000);
        assertEquals(MIBBleManager.MIBBleScanStatus.STOPPED, h.listener.last("onBleScanStatus")[0]);
        MibHarness.TestVehicle car = h.addVehicle("AA:BB:CC:DD:EE:01");
        h.vehicle(car).lock();
        // With the scan stopped by the app, the lock is the first processed command and carries
        // BLE_SCAN_HAS_BEEN_STOPPED_BY_APP as argument 3.
        assertEquals(MIBError.Name.BLE_SCAN_HAS_BEEN_STOPPED_BY_APP, ((MIBException) h.awaitCall("onCommandProcessed", 1)[3]).getName());
        h.manager.startBleScan();
        h.idleFor(1000);
        assertEquals(MIBBleManager.MIBBleScanStatus.STARTED, h.listener.last("onBleScanStatus")[0]);
        // Once the scan has restarted, an advertisement brings the vehicle in range, and only then
        // can the unlock reach the transceiver.
        car.trx.advertise();
        h.inblue.await(() -> h.vehicle(car).getProximityState() == MIBVehicle.ProximityState.YES, "in range");
        h.vehicle(car).unlock();
        h.inblue.await(() -> !car.trx.locked, "unlocked");
    }

    @Test
    public void taMaintenanceNeedsAnInitializedSdk() {
        // Without init, isTAInstalled gives false and getTAVersion gives null instead of throwing;
        // only reinitializeTA throws MIB_SDK_NOT_INITIALIZED.
        assertFalse(h.manager.isTAInstalled());
        assertNull(h.manager.getTAVersion());
        try {
            h.manager.reinitializeTA();
            fail();
        } catch (MIBException e) {
            assertEquals(MIBError.Name.MIB_SDK_NOT_INITIALIZED, e.getName());
        }
    }
}
