/*
 * Checks how the InBlue SDK reacts to input that does not come from the app's own calls: an
 * operations push from the platform, connectivity broadcasts, and writes to its debug log file.
 * setNetwork replaces the shadow ConnectivityManager's networks and sends CONNECTIVITY_ACTION to
 * simulate going offline or online. grantKey issues a key on the platform without the app asking
 * for it, so the only way the key can reach the SDK is through a push, a poll or a restart. One
 * test reaches into the bound service by reflection to backdate its last operations request.
 */
package com.jallazo.inblue.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jallazo.inblue.sdk.lib.InBlueLibCommon;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.service.InBlueService;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

/**
 * What reaches the SDK from outside the app's calls: platform pushes, network changes; and its log.
 */
@RunWith(RobolectricTestRunner.class)
public class InBlueLibEventsTest {

    /**
     * 64 hex digits; grantKey registers this vehicle id and the tests look it up by the same id.
     */
    private static final String CIDPU = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
    private static final byte[] MK = new byte[32];

    private InBlueHarness h;

    @Before
    public void setUp() throws Exception {
        h = new InBlueHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private void grantKey() throws Exception {
        // Times are in seconds, so the key is valid from now until one hour later.
        long now = System.currentTimeMillis() / 1000;
        h.platform.addVehicle(CIDPU, MK);
        h.platform.issueKey(h.appInstallationId(), CIDPU, now, now + 3600, now + 3600, InBlueHarness.ALL_RIGHTS);
    }

    @Test
    public void operationsPushBringsTheNewKey() throws Exception {
        h.ready();
        grantKey();
        // The key is granted before the push, so the push alone must make the SDK fetch the key
        // and report it in onUpdate.
        h.platform.notifyOperations(h.appInstallationId());
        h.await(() -> h.vehicle(CIDPU) != null, "the pushed key in onUpdate");
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) h.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing first leaves exactly one network: a mobile one, connected or not, which is also
        // set as the active network.
        shadowOf(manager).clearAllNetworks();
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, connected);
        shadowOf(manager).addNetwork(ShadowNetwork.newInstance(0), mobile);
        shadowOf(manager).setActiveNetworkInfo(mobile);
        // The SDK learns of the change only through this broadcast; changing the shadow's state
        // sends no event by itself.
        h.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void reconnectionRetriesTheInstallationThatFailedOffline() throws Exception {
        setNetwork(false);
        // Because the device is offline before init, init fails with PUSH_ID_ERROR.
        Throwable error = h.init();
        assertEquals(InBlueLibError.PUSH_ID_ERROR, ((InBlueLib.IBException) error).getInblueError());
        // resetTa starts the SDK again, which gives the second onInit; reconnecting must then
        // trigger a third onInit, whose null error marks success.
        h.lib.resetTa();
        h.await(() -> h.listener.inits.size() == 2, "the onInit of the start after the reset");
        setNetwork(true);
        h.await(() -> h.listener.inits.size() == 3, "the retried onInit");
        assertNull(h.listener.inits.get(2));
        h.deploy(false);
    }

    @Test
    public void reconnectionPollsTheOperationsAtMostOnceAMinute() throws Exception {
        h.ready();
        grantKey();
        // A reconnect within a minute of the last operations request fetches nothing, so the
        // freshly granted key is still absent after a second of idling.
        setNetwork(true);
        h.idleFor(1000);
        assertNull(h.vehicle(CIDPU));

        // Reflection follows InBlueLibCommon's mService binder to the service so its
        // lastRequestTime can be moved back 61 s, past the one-minute limit, without waiting a
        // real minute.
        Field binder = InBlueLibCommon.class.getDeclaredField("mService");
        binder.setAccessible(true);
        InBlueService service = ((InBlueService.ServiceBinder) binder.get(h.lib)).getService();
        Field last = InBlueService.class.getDeclaredField("lastRequestTime");
        last.setAccessible(true);
        ((Date) last.get(service)).setTime(System.currentTimeMillis() - 61000);
        setNetwork(true);
        h.await(() -> h.vehicle(CIDPU) != null, "the polled key in onUpdate");
    }

    private int networkReceivers() {
        // Counts the receivers registered on the application for CONNECTIVITY_ACTION.
        return shadowOf((Application) h.context).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size();
    }

    @Test
    public void theServiceKeepsOneNetworkReceiverAndReleasesItWhenDestroyed() throws Exception {
        h.init();
        h.lib.resetTa();
        h.await(() -> h.listener.inits.size() == 2, "the onInit of the start after the reset");
        // A restart after the reset still leaves exactly one receiver registered, and finish
        // removes it.
        assertEquals(1, networkReceivers());
        h.finish();
        assertEquals(0, networkReceivers());
    }

    private static String read(File file) {
        try {
            // A missing file or a failed read both count as empty text, so the polls and contains
            // checks never throw.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void debugLogIsWrittenOnceToTheLogFileUntilConfiguredOff() throws Exception {
        File file = new File(h.context.getExternalFilesDir(null), LogManager.FILE_NAME);
        // Two start cycles: if each start added its own log writer, the same line would be written
        // twice.
        for (int start = 1; start <= 2; start++) { // a restart initialises the log again
            h.finish();
            h.lib.init(h.context, InBlueHarness.SP_CODE, InBlueLib.Environment.DEVELOPMENT, true);
            // start is copied into an effectively final local for the lambda; after each cycle the
            // listener's onInit count equals the cycle number.
            int inits = start;
            h.await(() -> h.listener.inits.size() == inits, "onInit");
        }
        LogManager.w("Test", "first line");
        h.await(() -> read(file).contains("first line"), "the first line in the log file");
        Thread.sleep(600); // a second writer would have written it too by now
        assertEquals(read(file).indexOf("first line"), read(file).lastIndexOf("first line"));
        // clearLog deletes the file, so the next check starts from no file at all.
        LogManager.clearLog();
        assertFalse(file.exists());

        // After this configuration call a warning must no longer reach the file, even after 1100
        // ms, which is longer than the 600 ms allowed above.
        h.lib.setLogConfiguration(true, false, false, true, false);
        LogManager.w("Test", "second line");
        Thread.sleep(1100);
        assertFalse(read(file).contains("second line"));
    }
}
