/*
 * Tests the user-initialization path of MIBManager, each test with a fresh MibHarness. A custom
 * request the backend accepts leads to TA installation and command readiness. A refused request
 * ends in a 401 and installs nothing. retryInitializeUser replays the last custom request. Each
 * test reads the recorded listener callbacks and compares the manager's installation and session
 * ids with what the backend stored for USER.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * M2: initializeUser -> TA installation, retryInitializeUser (the plain form: MIBManagerKeysTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MIBManagerUserTest {

    private MibHarness h;

    @Before
    public void setUp() throws Exception {
        // Built anew for every test because its constructor clears the SDK singletons, so no test
        // sees another test's user or TA.
        h = new MibHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The custom form: the backend deploys a TA to this phone; installation progress, SUCCESS, TA ready, commands ready. */
    @Test
    public void customInitializeUserInstallsTheTa() throws Exception {
        h.ready();
        assertArrayEquals(new Object[]{MibHarness.USER, null}, h.listener.last("onInitializeUserEnded"));
        List<Object[]> progress = h.listener.calls("onTAInstalling");
        // The last progress report must be 100, and the loop below requires each report to be
        // strictly greater than the one before, so a repeated or falling value fails the test.
        assertEquals(100, progress.get(progress.size() - 1)[0]);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue((int) progress.get(i)[0] > (int) progress.get(i - 1)[0]);
        }
        assertArrayEquals(new Object[]{MIBTa.InstallationStatus.SUCCESS, null}, h.listener.last("onTAInstallationEnded"));
        assertEquals(1, h.listener.count("onTAReady"));
        assertEquals(1, h.listener.count("onReadyToSendCommand"));
        assertTrue(h.manager.isTAInstalled());
        // The ids the manager holds must equal what the backend recorded for USER during app_init.
        assertEquals(h.manager.getIbAppInstallationId(), h.backend.installationOf(MibHarness.USER));
        assertEquals(h.manager.getSessionId(), h.backend.traceIdsOf(MibHarness.USER).getString("sessionId"));
    }

    /** A refused user init is reported and installs nothing: a JWT the backend does not take; the plain form without client credentials. */
    @Test
    public void refusedInitializeUserInstallsNoTa() throws Exception {
        assertNull(h.init());
        // A lifetime of -60 here, against 3600 in MibHarness.initializeUser, yields a token the
        // backend refuses with HTTP 401.
        JSONObject body = new JSONObject().put("keyUser", MibHarness.USER).put("token", h.backend.issueJwt(MibHarness.USER, -60));
        h.manager.initializeUser(h.backend.url("/api/app_init"), Map.of(), body, MibHarness.USER, true, true, 30);
        Object[] ended = h.awaitCall("onInitializeUserEnded", 1);
        assertEquals(MibHarness.USER, ended[0]);
        assertEquals(401, ((MIBExceptionApi) ended[1]).getHttpCode());

        // The plain form, with no client credentials set up, is refused with 401 as well; it is
        // the second onInitializeUserEnded, hence the 2.
        h.manager.initializeUser(MibHarness.USER, true);
        assertEquals(401, ((MIBExceptionApi) h.awaitCall("onInitializeUserEnded", 2)[1]).getHttpCode());
        // Five seconds of looper time give any delayed installation the chance to start, so the
        // zero counts below mean something.
        h.idleFor(5000);
        assertEquals(0, h.listener.count("onTAInstalling"));
        assertFalse(h.manager.isTAInstalled());
        assertNull(h.backend.installationOf(MibHarness.USER));
    }

    /** retryInitializeUser sends the last custom request again (its URL, headers and body). */
    @Test
    public void retryInitializeUserRepeatsTheLastRequest() throws Exception {
        h.ready();
        String installation = h.backend.installationOf(MibHarness.USER);
        h.manager.retryInitializeUser();
        assertArrayEquals(new Object[]{MibHarness.USER, null}, h.awaitCall("onInitializeUserEnded", 2));
        // The installation id is unchanged and onTAReady stays at one, so the replay does not
        // install the TA again.
        assertEquals(installation, h.backend.installationOf(MibHarness.USER));
        assertEquals(1, h.listener.count("onTAReady"));
    }
}
