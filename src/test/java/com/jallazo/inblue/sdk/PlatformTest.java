/*
 * Robolectric tests that drive the library through an InBlueHarness and check how it works with
 * the platform. They cover deploying the TA until the library waits for a PIN, loading issued
 * virtual keys, uploading remote diagnostics after a vehicle command, and passing on the
 * platform's HTTP refusals. Most tests call ready, register a vehicle and issue it a key on the
 * platform side, then ask the library to fetch the key. The last test skips the library and calls
 * SecurePlatformManager directly, so its failures arrive as IBApiException errors on RxJava
 * streams.
 */
package com.jallazo.inblue.sdk;

import static com.jallazo.inblue.sdk.InBlueLib.State.PIN_CODE_NOT_SET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallazo.inblue.sdk.lib.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.serverManager.platform.IBApiException;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.virtualkeymanager.TaOperation;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.obvobex.secure.sdk.SecureCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The platform's jobs as an app drives them through {@code new InBlueLib(listener)}, against the
 * platform replacement, and the platform client's handling of the platform's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    /**
     * Built again in setUp for every test and closed in tearDown, so no test sees another test's
     * vehicles, keys or listener records.
     */
    private InBlueHarness h;

    @Before
    public void setUp() throws Exception {
        h = new InBlueHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Registers a vehicle with a 32-byte cidpu that is all zeros except a first byte of 1, so
     * every call uses the same cidpu. It then has the platform issue this installation a key with
     * every right, starting an hour ago and ending a day from now, with its TSR ending a day from
     * now too. The key is therefore active at once, and the returned hex lets callers find the
     * vehicle in onUpdate.
     */
    private String issueKey() throws Exception {
        byte[] cidpu = new byte[32];
        cidpu[0] = 1;
        String hex = InBlueHarness.hex(cidpu);
        // The key dates are in seconds: currentTimeMillis is divided by 1000, so now - 3600 is one
        // hour earlier and now + 86400 one day later.
        long now = System.currentTimeMillis() / 1000;
        h.platform.addVehicle(hex, new byte[32]);
        h.platform.issueKey(h.appInstallationId(), hex, now - 3600, now + 86400, now + 86400, InBlueHarness.ALL_RIGHTS);
        return hex;
    }

    @Test
    public void taDeploymentEndsWaitingForThePin() throws Exception {
        // The test expects init to return null before it reads the identification data, which must
        // hold a "token" field.
        assertNull(h.init());
        String identification = h.lib.getIdentificationData();
        assertTrue(JsonParser.parseString(identification).getAsJsonObject().has("token"));
        // The platform answers the identification JSON with a deployment token, and handing that
        // back as {"token": ...} starts the TA deployment whose states are checked next.
        String token = h.platform.requestDeployment(identification, false);
        h.lib.setIdentificationData("{\"token\":\"" + token + "\"}");
        h.awaitState(PIN_CODE_NOT_SET);
        // Only the last five states are compared, so states reported during init do not matter,
        // but these five must come in exactly this order.
        assertEquals(Arrays.asList(InBlueLib.State.TA_READY_FOR_INSTALLATION, InBlueLib.State.TA_INSTALLING,
                InBlueLib.State.TA_FINALIZING, InBlueLib.State.TA_PERSONALIZING, PIN_CODE_NOT_SET),
                h.listener.states.subList(h.listener.states.size() - 5, h.listener.states.size()));
        // the personalization operation set the PIN and PUK counters
        assertEquals(3, h.lib.getPinCodeRemainingNumber());
        assertEquals(10, h.lib.getPukCodeRemainingNumber());
        // waiting for the user's PIN is no installation timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(PIN_CODE_NOT_SET, h.lib.getCurrentState());
    }

    @Test
    public void refreshVirtualKeysLoadsIssuedKeysOrReportsNoneNeeded() throws Exception {
        // The key is issued only after ready, so the first refresh finds a new key and must report
        // both the start and the finish of a storage update.
        h.ready();
        String cidpu = issueKey();
        h.lib.refreshVirtualKeys();
        h.await(() -> h.vehicle(cidpu) != null, "the vehicle in onUpdate");
        assertTrue(h.listener.keyStatuses.containsAll(Arrays.asList(InBlueLib.KeyStatus.START_VKEY_STORAGE_UPDATE,
                InBlueLib.KeyStatus.FINISH_VKEY_STORAGE_UPDATE)));
        assertFalse(h.listener.keyStatuses.contains(InBlueLib.KeyStatus.NO_VKEY_STORAGE_UPDATE_NEEDED));
        // A second refresh with nothing newly issued must report NO_VKEY_STORAGE_UPDATE_NEEDED
        // rather than run the update again.
        h.lib.refreshVirtualKeys();
        h.await(() -> h.listener.keyStatuses.contains(InBlueLib.KeyStatus.NO_VKEY_STORAGE_UPDATE_NEEDED), "no update needed");
    }

    @Test
    public void remoteDiagnosticsReachThePlatform() throws Exception {
        h.ready();
        // Scanning starts before the vehicle advertises so the advertisement is seen, and the
        // unlock waits for IN_RANGE because it needs the vehicle reachable.
        h.lib.startScan();
        InBlueHarness.TestVehicle car = h.addVehicle("00:11:22:33:44:55", 4, InBlueHarness.ALL_RIGHTS);
        car.trx.advertise();
        h.await(() -> h.vehicle(car).getCommunicationStatus() == Vehicle.CommunicationStatus.IN_RANGE, "in range");
        h.lib.unlock(h.vehicle(car));
        String appInstallationId = h.appInstallationId();
        // The upload follows the unlock asynchronously, so the test polls the diagnostics the
        // platform holds for this installation before it reads the first one.
        h.await(() -> !h.platform.getDiagnostics(appInstallationId).isEmpty(), "a remote diagnostic upload");
        JsonObject trx = JsonParser.parseString(h.platform.getDiagnostics(appInstallationId).get(0))
                .getAsJsonObject().getAsJsonObject("trxInfos");
        // The cidpu is compared ignoring case, so a difference in hex letter case between the test
        // and the upload does not fail the test.
        assertTrue(car.cidpu.equalsIgnoreCase(trx.get("cidpu").getAsString()));
        assertFalse(trx.get("rawData").getAsString().isEmpty());
    }

    @Test
    public void platformRefusalsReachTheCallerWithTheServerMessage() throws Exception {
        h.ready();
        issueKey();
        // A second client for the same installation, built on the harness context, the development
        // environment and a TeeManager with the harness SP code.
        SecurePlatformManager client = new SecurePlatformManager(h.context, InBlueLibEnvironment.DEVELOPMENT,
                new TeeManager(h.context, InBlueHarness.SP_CODE, h.appInstallationId()));
        // blockingFirst waits for the first TA operation the platform returns, because the status
        // sent next must answer a real operation id.
        TaOperationFromPlatform operation = client.getNextTaOperation().blockingFirst();
        // The status keeps the operation's id and DGI message but carries "\"stale\"" as its third
        // argument, and the platform refuses it with HTTP 412 and "Resource not up-to-date" within
        // five seconds. Any error other than IBApiException fails the cast inside the predicate.
        client.sendTaOperationStatus(new Pair<>(TaOperation.create(operation.getId(), operation.getDgiMessage(), "\"stale\""), 0))
                .test().awaitDone(5, TimeUnit.SECONDS)
                .assertError(e -> ((IBApiException) e).getHttpCode() == 412 && e.getMessage().contains("Resource not up-to-date"));
        // a TA whose signing secret the platform did not issue
        SecureCore.getInstance().applyTaOperation(client.getSession().getId(), "03020020" + InBlueHarness.hex(new byte[32]));
        client.getNextTaOperation().test().awaitDone(5, TimeUnit.SECONDS)
                .assertError(e -> ((IBApiException) e).getHttpCode() == 401 && e.getMessage().contains("Invalid signature"));
    }
}
