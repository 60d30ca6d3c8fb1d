/*
 * Checks the values the manager reports after one init in the spCode form with an undefined
 * environment, how an error reaches the listener with its name and explanation, and the remote log
 * delay settings. Each test builds a fresh MibHarness and closes it afterwards.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.provider.Settings;

import com.jallazo.inblue.sdk.InBlueLib;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * M12: information getters, error names and explanations, Configuration knobs.
 */
@RunWith(RobolectricTestRunner.class)
public class MIBManagerInfoTest {

    private MibHarness h;

    @Before
    public void setUp() throws Exception {
        h = new MibHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void gettersErrorsAndKnobs() throws Exception {
        // undefined environment: the app push name tells the platform
        h.manager.init(h.listener, h.context, MibHarness.SP_CODE, "MIB_Stage_APP", MIBEnv.MIBEnvironment.undefined, MIBLog.Level.VERBOSE, false, false);
        assertNull(h.awaitCall("onInitLibEnded", 1)[0]);
        assertEquals("STAGE", h.manager.getPlatformId());
        assertEquals(h.backend.url(""), h.manager.getEnvUrl());
        assertEquals(MibHarness.SP_CODE, h.manager.getSpCode());
        // The expected SDK version is a fixed string, so it must change whenever the SDK version
        // does.
        assertEquals("4.11.8-store", h.manager.getMibSDKVersion());
        // The id unique to the app on this device is the ANDROID_ID secure setting.
        assertEquals(Settings.Secure.getString(h.context.getContentResolver(), Settings.Secure.ANDROID_ID),
                h.manager.getUniqueAppOnDeviceId(h.context));
        assertEquals(MIBManager.getInBlueLib().getAppInstallationId(), h.manager.getIbAppInstallationId());
        assertEquals(InBlueLib.getVersion(), MIBManager.getInblueSDKVersion());

        // an error reaches the listener with its name and explanation
        h.manager.initializeUser(h.backend.url("/api/app_init"), Map.of(), new JSONObject(), null, true, false, 30);
        MIBException error = (MIBException) h.awaitCall("onInitializeUserEnded", 1)[1];
        assertEquals(MIBError.Name.KEY_USER_NULL, error.getName());
        assertEquals("KEY_USER_NULL: The key user is null.", error.getMessage());

        // the remote log delays, 5 s until set, each in its own setting
        assertEquals(5000L, MIBManager.Configuration.getDelayRemoteLogBackground());
        MIBManager.Configuration.setDelayRemoteLogBackground(7000);
        MIBManager.Configuration.setDelayRemoteLogForeground(2500);
        // The background value was read before any setter ran, so the first read showed the 5000
        // ms default; setting the foreground delay leaves the background value at 7000.
        assertEquals(7000L, MIBManager.Configuration.getDelayRemoteLogBackground());
        assertEquals(2500L, MIBManager.Configuration.getDelayRemoteLogForeground());
    }
}
