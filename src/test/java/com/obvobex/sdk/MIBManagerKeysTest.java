/*
 * Covers refreshKeys and the result it reports through onRefreshKeys. A key the backend granted
 * for a vehicle known to the platform ends up received, and the vehicle becomes known to the
 * manager. A refresh without a network reports that and does not block the next one, while a
 * second refresh started during a running one is refused. A refresh with no TA installs one first.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * M3: refreshKeys -> onRefreshKeys, with the keys awaiting installation from the MIB backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MIBManagerKeysTest {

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
     * App-token form, plain initializeUser: a key the backend granted is awaited, the TA update
     * loads it, then it is received.
     */
    @Test
    public void refreshKeysLoadsTheAwaitedKeys() throws Exception {
        h.manager.init(h.listener, h.context, MibHarness.APP_TOKEN, MIBEnv.MIBEnvironment.prod, MIBLog.Level.VERBOSE, false);
        assertNull(h.awaitCall("onInitLibEnded", 1)[0]);
        h.manager.initializeUser(MibHarness.USER, true);
        // The user init ends with onTAReady and onInitializeUserEnded carrying the user and no
        // error; awaitTaUpdated then waits for the TA update that follows.
        h.awaitCall("onTAReady", 1);
        assertArrayEquals(new Object[]{MibHarness.USER, null}, h.listener.last("onInitializeUserEnded"));
        h.awaitTaUpdated();
        String cidpu = "A1B2C3D4E5F60718293A4B5C6D7E8F90A1B2C3D4E5F60718293A4B5C6D7E8F90";
        // In seconds, so the granted key is valid from one minute ago until one hour ahead.
        long now = System.currentTimeMillis() / 1000;
        // The vehicle's cidpu is registered on the platform before the backend grants the key for
        // VIN1.
        h.platform.addVehicle(cidpu, new byte[32]);
        String keyId = h.backend.grantKey(MibHarness.USER, "VIN1", cidpu, now - 60, now + 3600);

        // true means a refresh has started. The result arrives through onRefreshKeys as the status
        // at argument 0, the received keys at 1, an empty list at 2 and a null error at 4.
        assertTrue(h.manager.refreshKeys());
        Object[] refresh = h.awaitCall("onRefreshKeys", 1);
        assertEquals(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, refresh[0]);
        MIBKey received = ((List<MIBKey>) refresh[1]).get(0);
        assertEquals(keyId, received.getId());
        assertEquals("VIN1", received.getApiVehicleId());
        assertTrue(((List<?>) refresh[2]).isEmpty());
        assertNull(refresh[4]);
        // The received key adds its vehicle to the manager's list, where it can be found by cidpu.
        assertNotNull(h.manager.getAllVehicles().lookForVehicleWithCidpu(cidpu));
    }

    /** One refresh at a time; one that ends for want of a network does not block the next. */
    @Test
    public void refreshKeysOneAtATimeAndAfterNoNetwork() throws Exception {
        h.ready();
        ConnectivityManager connectivity = h.context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the refresh still starts and then ends with NO_NETWORK.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(h.manager.refreshKeys());
        assertEquals(MIBTa.KeyRetryStatus.NO_NETWORK, h.awaitCall("onRefreshKeys", 1)[0]);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The first call starts a refresh; the second, made while it runs, returns false and adds
        // no callback, so the total stays at 2.
        assertTrue(h.manager.refreshKeys());
        assertFalse(h.manager.refreshKeys());
        assertEquals(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, h.awaitCall("onRefreshKeys", 2)[0]);
        assertEquals(2, h.listener.count("onRefreshKeys"));
    }

    /** spCode form without a TA: the refresh installs one (a RETRY of the user init, then SUCCESS). */
    @Test
    public void refreshKeysWithoutTaInstallsOne() throws Exception {
        h.ready();
        h.manager.deleteTa();
        assertFalse(h.manager.isTAInstalled());
        assertTrue(h.manager.refreshKeys());
        // The refresh reinstalls the TA, giving a second onTAReady and adding the RETRY and
        // SUCCESS entries at indices 1 and 2 of onTAInstallationEnded.
        h.awaitCall("onTAReady", 2);
        assertEquals(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, h.awaitCall("onRefreshKeys", 1)[0]);
        List<Object[]> ended = h.listener.calls("onTAInstallationEnded");
        assertEquals(3, ended.size());
        assertEquals(MIBTa.InstallationStatus.RETRY, ended.get(1)[0]);
        assertEquals(MIBTa.InstallationStatus.SUCCESS, ended.get(2)[0]);
        assertTrue(h.manager.isTAInstalled());
    }
}
