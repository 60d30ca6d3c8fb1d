/*
 * Covers manager init in both forms and what follows it. The cases are a successful spCode init
 * with retryInit and a later second init, an app-token init whose environment comes from the
 * backend, destroyService, and the checks init makes before it starts. Each test builds a fresh
 * MibHarness and closes it. Outcomes are read from onInitLibEnded, whose first argument is null on
 * success or the exception otherwise.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * M1: MIBManager.init (spCode and app-token forms), onInitLibEnded, retryInit, destroyService.
 */
@RunWith(RobolectricTestRunner.class)
public class MIBManagerInitTest {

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
    public void initBySpCodeThenRetryInit() throws Exception {
        // Null here means the init succeeded; on prod the spCode form reports platform PROD and
        // the fake backend's root URL.
        assertNull(h.init());
        assertTrue(h.manager.isInitialized());
        assertEquals(MibHarness.SP_CODE, h.manager.getSpCode());
        assertEquals("PROD", h.manager.getPlatformId());
        assertEquals(h.backend.url(""), h.manager.getEnvUrl());

        // retryInit answers with a second onInitLibEnded, so the wait asks for call number 2.
        h.manager.retryInit();
        assertNull(h.awaitCall("onInitLibEnded", 2)[0]);
        assertTrue(h.manager.isInitialized());

        // with the TA deleted a second init is ignored; once it is back, one is light
        h.manager.deleteTa();
        h.manager.init(h.listener, h.context, MibHarness.SP_CODE, MibHarness.APP_PUSH_NAME, MIBEnv.MIBEnvironment.prod, MIBLog.Level.VERBOSE, false, false);
        assertEquals(2, h.listener.count("onInitLibEnded"));
        // initializeUser brings the TA back, after which the same init succeeds again.
        h.initializeUser();
        assertNull(h.init());
    }

    /** The app token's environment comes from the backend's get-env; an unknown token fails there, and retryInit asks again. */
    @Test
    public void initByAppTokenThroughGetEnv() throws Exception {
        h.manager.init(h.listener, h.context, "late-token", MIBEnv.MIBEnvironment.prod, MIBLog.Level.VERBOSE, false);
        // late-token is not registered yet, so get-env refuses it with HTTP 401 and the SDK stays
        // uninitialized.
        MIBException refused = (MIBException) h.awaitCall("onInitLibEnded", 1)[0];
        assertEquals(401, ((MIBExceptionApi) refused).getHttpCode());
        assertFalse(h.manager.isInitialized());

        // Registered with spCode SPX and platform STAGE, which the retried init must then report.
        h.backend.registerApp("late-token", "SPX", "MIB_STAGE_OTHER", "STAGE");
        h.manager.retryInit();
        assertNull(h.awaitCall("onInitLibEnded", 2)[0]);
        assertEquals("SPX", h.manager.getSpCode());
        assertEquals("STAGE", h.manager.getPlatformId());
        assertEquals(h.backend.url(""), h.manager.getEnvUrl());
    }

    @Test
    public void destroyServiceStopsTheSdk() throws Exception {
        assertNull(h.init());
        boolean[] ran = {false};
        // The callback has already run by the time destroyService returns.
        MIBManager.destroyService(() -> ran[0] = true);
        assertTrue(ran[0]);
        assertFalse(h.manager.isInitialized());
        // After the destroy, refreshKeys returns false and makes no onRefreshKeys call, and
        // retryInit throws because no init is left to repeat.
        assertFalse(h.manager.refreshKeys());
        assertEquals(0, h.listener.count("onRefreshKeys"));
        try {
            h.manager.retryInit();
            fail();
        } catch (MIBException e) {
            assertEquals(MIBError.Name.CALL_INIT_MIB_BEFORE, e.getName());
        }
    }

    @Test
    public void initRefusesMissingParametersAndUnsafeDevices() throws Exception {
        // Each check throws synchronously from init rather than reporting through onInitLibEnded:
        // an empty spCode, a null push name, a device without a secure lock screen, and an
        // undefined environment whose push name names no platform.
        assertInitFails(MIBError.Name.SPCODE_EMPTY, "", MibHarness.APP_PUSH_NAME, MIBEnv.MIBEnvironment.prod);
        assertInitFails(MIBError.Name.APP_PUSH_NAME_EMPTY, MibHarness.SP_CODE, null, MIBEnv.MIBEnvironment.prod);
        shadowOf(h.context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        assertInitFails(MIBError.Name.DEVICE_HAS_NO_AUTHENTICATION, MibHarness.SP_CODE, MibHarness.APP_PUSH_NAME, MIBEnv.MIBEnvironment.prod);
        // The keyguard shadow goes back to secure, so only the environment check can fail the last
        // case.
        shadowOf(h.context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // undefined: the app push name must tell the platform
        assertInitFails(MIBError.Name.CANNOT_DETERMINE_IF_ENV_IS_PROD_OR_NOT, MibHarness.SP_CODE, "MIB_APP", MIBEnv.MIBEnvironment.undefined);
        assertFalse(h.manager.isInitialized());
    }

    /**
     * Fails with the expected error's name if init returns without throwing; otherwise compares
     * the name that was thrown.
     */
    private void assertInitFails(MIBError.Name expected, String spCode, String appPushName, MIBEnv.MIBEnvironment env) {
        try {
            h.manager.init(h.listener, h.context, spCode, appPushName, env, MIBLog.Level.VERBOSE, false, false);
            fail(expected.name());
        } catch (MIBException e) {
            assertEquals(expected, e.getName());
        }
    }
}
