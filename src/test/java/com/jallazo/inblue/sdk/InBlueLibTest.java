/*
 * Drives InBlueLib's life cycle as an app would, with a fresh InBlueHarness for each test: init
 * and finish, restarts, the stored SDK state, uninstallTa and resetTa, and the information
 * getters. Keys reach the SDK either through addVehicle or by being issued directly on the
 * platform, and in the second case the SDK must pick them up at its next start. Wiped or reset
 * installations are checked through assertStartsAfresh: no TA, no keys and a new installation id.
 */
package com.jallazo.inblue.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonParser;
import com.jallazo.inblue.sdk.lib.TrustedAppState;
import com.jallazo.inblue.sdk.service.InBlueService;
import com.jallazo.inblue.sdk.utils.PersistentStore;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's life cycle and information as an app drives them through {@code new InBlueLib(listener)}.
 */
@RunWith(RobolectricTestRunner.class)
public class InBlueLibTest {

    private InBlueHarness h;

    @Before
    public void setUp() throws Exception {
        h = new InBlueHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void initBindsTheServiceAndFinishUnbindsIt() throws Exception {
        // init returns null on success; reaching the TA_NOT_DEPLOYED state shows the service has
        // been bound.
        assertNull(h.init());
        h.awaitState(InBlueLib.State.TA_NOT_DEPLOYED);
        assertTrue(h.lib.isInitialized());
        h.lib.finish(h.context);
        assertFalse(h.lib.isInitialized());
    }

    @Test
    public void initWithoutEnvironmentStartsTheService() throws Exception {
        // this init does not open the store before binding: the service does
        h.lib.init(h.context, InBlueHarness.SP_CODE);
        h.await(() -> !h.listener.inits.isEmpty(), "onInit");
        assertNull(h.listener.inits.get(0));
        // With no environment argument, the platform reported is PROD.
        assertEquals("PROD", h.lib.getAbout().getEnvironment().getPlatform());
    }

    @Test
    public void initKeepsAReadyInstallationAndWipesAnInconsistentOne() throws Exception {
        h.ready();
        InBlueHarness.TestVehicle car = h.addVehicle("00:11:22:33:44:55", 4, InBlueHarness.ALL_RIGHTS);
        // a key granted without a push is fetched at the next start
        String second = "AB" + car.cidpu.substring(2);
        long now = System.currentTimeMillis() / 1000;
        h.platform.addVehicle(second, car.mk);
        h.platform.issueKey(h.appInstallationId(), second, now, now + 3600, now + 3600, InBlueHarness.ALL_RIGHTS);
        assertNull(h.restart());
        // After the restart both the earlier key and the one fetched at start are present, and the
        // state stays READY.
        h.await(() -> h.vehicle(second) != null && h.vehicle(car) != null, "both keys");
        assertEquals(InBlueLib.State.READY, h.lib.getCurrentState());

        // stopped while personalizing: the next start begins from nothing
        String id = h.appInstallationId();
        h.finish();
        // Storing TA_PERSONALIZING's code as the SDK state while the SDK is stopped makes the next
        // init find an inconsistent installation.
        PersistentStore.putInt(InBlueService.sdkStateKey, TrustedAppState.TA_PERSONALIZING.getCode());
        assertStartsAfresh(id);
    }

    @Test
    public void listingTheKeysBeforeTheTaIsInstalledEndsEmpty() {
        // No TA has been installed yet, so the key listing must complete within five seconds
        // without emitting anything.
        new TeeManager(h.context, InBlueHarness.SP_CODE, "").listAllKeys().test()
                .awaitDone(5, TimeUnit.SECONDS).assertComplete().assertNoValues();
    }

    @Test
    public void informationGetters() throws Exception {
        // ANDROID_ID is set before ready so that getDeviceId and About both report it.
        Settings.Secure.putString(h.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        h.ready();
        InBlueHarness.TestVehicle car = h.addVehicle("00:11:22:33:44:55", 4, InBlueHarness.ALL_RIGHTS);
        // The push token is taken from the token field of the identification data JSON, then
        // compared with About and getNotificationInfo.
        String pushId = JsonParser.parseString(h.lib.getIdentificationData()).getAsJsonObject().get("token").getAsString();

        About about = h.lib.getAbout();
        assertEquals("1.0.0", about.getTaVersion());
        assertEquals(InBlueLib.getVersion(), about.getVersion());
        assertEquals("DEVELOPMENT", about.getEnvironment().getPlatform());
        assertEquals(InBlueHarness.SP_CODE, about.getEnvironment().getSpCode());
        assertEquals("a1b2c3d4", about.getSmartphoneInfo().getDeviceId());
        assertEquals(h.appInstallationId(), about.getApplicationInfo().getAppInstallationId());
        assertEquals(pushId, about.getApplicationInfo().getTokenNotification());
        assertEquals("READY", about.getApplicationInfo().getSdkState());
        // The cidpu from the key list is upper-cased before it is compared with the one the
        // harness made.
        assertEquals(car.cidpu, about.getKeyList().get(0).getCidpu().toUpperCase());

        assertEquals("a1b2c3d4", h.lib.getDeviceId());
        assertEquals("1.0.0", h.lib.getTaVersion());
        assertEquals(Integer.valueOf(16), h.lib.getMaxNumberOfKeys());
        assertEquals("GCM", h.lib.getNotificationInfo().getSystem());
        assertEquals(pushId, h.lib.getNotificationInfo().getToken());
        assertTrue(h.lib.isDeploymentCompleted());
        assertNull(h.lib.getLastTaInstallationError());
    }

    @Test
    public void uninstallTaWipesTheInstallation() throws Exception {
        h.ready();
        h.addVehicle("00:11:22:33:44:55", 4, InBlueHarness.ALL_RIGHTS);
        String id = h.appInstallationId();
        h.finish();
        // uninstallTa is static and is called while the SDK is finished; the next init must then
        // start from nothing.
        InBlueLib.uninstallTa(h.context);
        assertStartsAfresh(id);
    }

    @Test
    public void resetTaStartsTheSdkAfresh() throws Exception {
        h.ready();
        InBlueHarness.TestVehicle v1 = h.addVehicle("00:11:22:33:44:55", 4, InBlueHarness.ALL_RIGHTS);
        InBlueHarness.TestVehicle v2 = h.addVehicle("00:11:22:33:44:56", 4, InBlueHarness.ALL_RIGHTS);
        h.lib.startScan();
        // Both transceivers advertise on each poll until both vehicles report IN_RANGE, so resetTa
        // runs against a live vehicle manager.
        h.await(() -> {
            v1.trx.advertise();
            v2.trx.advertise();
            return h.vehicle(v1).getCommunicationStatus() == Vehicle.CommunicationStatus.IN_RANGE
                    && h.vehicle(v2).getCommunicationStatus() == Vehicle.CommunicationStatus.IN_RANGE;
        }, "both in range");
        String id = h.appInstallationId();
        h.lib.resetTa();
        h.awaitState(InBlueLib.State.TA_NOT_DEPLOYED);
        assertNotEquals(id, h.appInstallationId());
        // nothing of the replaced vehicle manager reaches the app, however far the clock runs
        int updates = h.listener.updates.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        h.idleFor(300);
        assertTrue(h.listener.updates.subList(updates, h.listener.updates.size()).stream().allMatch(List::isEmpty));
        // A restart after the reset still finds no completed deployment.
        assertNull(h.restart());
        assertFalse(h.lib.isDeploymentCompleted());
        h.deploy(false);
    }

    /** The next start finds no TA, no key and a new installation id. */
    private void assertStartsAfresh(String previousId) throws Exception {
        assertNull(h.init());
        h.awaitState(InBlueLib.State.TA_NOT_DEPLOYED);
        assertFalse(h.lib.isDeploymentCompleted());
        assertTrue(h.lib.getVehicleViewList().isEmpty());
        // A different id shows the old installation was dropped rather than resumed.
        assertNotEquals(previousId, h.appInstallationId());
    }
}
