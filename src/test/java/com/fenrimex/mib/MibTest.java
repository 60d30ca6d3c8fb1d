/*
 * Drives the Mib Cordova plugin through Cordova's own PluginManager, built in setUp from the
 * config.xml that ConfigXmlParser reads for a Robolectric AppCompatActivity, and checks each
 * plugin result's text against the backend, platform and vehicles of MibHarness. A dynamic proxy
 * acts as the CordovaWebView: its sendPluginResult appends every result to the results map under
 * its callback id, and the tests read or poll that map. exec hands out the ids Mib1, Mib2 and so
 * on in call order, so the results of different calls never mix. Most tests run setup first,
 * because before it open and ready answer NOT_READY.
 */
package com.fenrimex.mib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MibHarness;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The Cordova plugin as its host runs it: the host's ConfigXmlParser reads the plugin's
 * config.xml from the app's resources, its PluginManager creates Mib by the service name "Mib" and calls execute as the
 * bridge does for cordova.exec, over the real CordovaInterfaceImpl of an AppCompatActivity. The
 * WebView is a test double that records each plugin result by callback id (its context: the
 * activity). Against the MIB
 * backend, platform and vehicle stand-ins of {@link MibHarness}.
 */
@RunWith(RobolectricTestRunner.class)
public class MibTest {

    private MibHarness h;
    /**
     * Calls go through the host's manager, so Mib is looked up by its service name and run exactly
     * as the bridge would run it.
     */
    private PluginManager host;
    /** Per callback id, each result as "OK text" or "ERROR text", then "(kept)" if kept. */
    private final Map<String, List<String>> results = new ConcurrentHashMap<>();
    /**
     * Numbers the callback ids; JUnit 4 builds a new instance for each test method, so the count
     * starts at zero in every test.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        h = new MibHarness();
        // Granting these permissions up front lets setup pass its permission check;
        // withoutSetupTheActionsAnswer later denies READ_PHONE_STATE again to get
        // MISSING_PERMISSIONS.
        shadowOf((Application) h.context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        ConfigXmlParser config = new ConfigXmlParser();
        // Reads the activity's config resource; its preferences and plugin entries then feed both
        // the proxy below and the PluginManager.
        config.parse(activity);
        // Only three methods of the proxy do anything: sendPluginResult records the result, and
        // getPreferences and getContext answer from the parsed config and the activity; every
        // other method returns null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult r = (PluginResult) args[0];
                        // The status is compared by ordinal because getStatus returns an int; for
                        // example OK with message READY and keepCallback true is stored as "OK
                        // READY (kept)". CopyOnWriteArrayList lets plugin threads append while a
                        // test iterates the same list.
                        results.computeIfAbsent((String) args[1], id -> new CopyOnWriteArrayList<>()).add(
                                (r.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ")
                                        + r.getStrMessage() + (r.getKeepCallback() ? " (kept)" : ""));
                    }
                    return method.getName().equals("getPreferences") ? config.getPreferences()
                            : method.getName().equals("getContext") ? activity : null;
                });
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        host = new PluginManager(webView, cordova, config.getPluginEntries());
        host.init();
        // Called after init, this hands the CordovaInterfaceImpl the manager it routes permission
        // and activity results to.
        cordova.onCordovaInit(host);
    }

    @After
    public void tearDown() {
        // Releases the MibHarness created in setUp.
        h.close();
    }

    /** cordova.exec(ok, error, "Mib", action, args): returns the call's callback id. */
    private String exec(String action, Object... args) {
        // The pre-increment makes the first id Mib1; the ids only need to differ from each other
        // within one test.
        String id = "Mib" + ++calls;
        // The arguments travel as a JSON array string, the same form the bridge passes on; List.of
        // rejects null elements, so no argument may be null.
        host.exec("Mib", action, id, new JSONArray(List.of(args)).toString());
        return id;
    }

    private List<String> results(String id) {
        // An id that has no result yet reads as an empty list, so the code that polls it can call
        // contains without a null check.
        return results.getOrDefault(id, List.of());
    }

    private void await(String id, String result) {
        // The match is exact, so the expected text must include the " (kept)" suffix whenever the
        // plugin keeps the callback.
        h.await(() -> results(id).contains(result), id + ": " + result);
    }

    /** setup through to onTAReady, READY and the TA update after it: returns the status callback's id. */
    private String setup() throws Exception {
        return setup(false);
    }

    private String setup(boolean testMode) throws Exception {
        // setup's callback stays open, so onTAReady, READY and every later status message, such as
        // COMMAND_SENT_LOCK, all arrive under this single id.
        String status = exec("setup", h.backend.issueJwt(MibHarness.USER, 3600), MibHarness.USER, testMode);
        await(status, "OK onTAReady (kept)");
        await(status, "OK READY (kept)");
        // Waiting for the TA update that follows READY means each test starts from a settled
        // installation.
        h.awaitTaUpdated();
        return status;
    }

    /** Waits with the transceiver advertising its state all along, as a real one does. */
    private void await(MibHarness.TestVehicle car, BooleanSupplier condition, String what) {
        h.await(() -> {
            // Advertising on every poll keeps the vehicle's proximity, ignition and key states
            // current while the condition is checked.
            car.trx.advertise();
            return condition.getAsBoolean();
        }, what);
    }

    @Test
    public void setupInitializesTheUserInstallsTheTaAndScans() throws Exception {
        // With testMode true, the status callback is expected to report the STAGE platform.
        String status = setup(true);
        List<String> lines = results(status);
        assertTrue(lines.toString(), lines.contains("OK Platform: STAGE (kept)"));
        // indexOf gives -1 when a line is absent, so this check requires the user-init line to be
        // present and to come before onTAReady.
        int userInit = lines.indexOf("OK initializing user... (kept)");
        assertTrue(lines.toString(), userInit >= 0 && userInit < lines.indexOf("OK onTAReady (kept)"));
        assertNotNull(h.backend.installationOf(MibHarness.USER));
        h.await(() -> h.manager.isBleScanStarted(), "BLE scan");
    }

    @Test
    public void readyAnswersAndClosesTheCallback() throws Exception {
        // Called before setup, ready answers ERROR NOT_READY, and with no "(kept)" suffix its
        // callback is closed.
        String before = exec("ready");
        setup();
        String after = exec("ready");
        assertEquals(List.of("ERROR NOT_READY"), results(before));
        assertEquals(List.of("OK READY"), results(after));
    }

    @Test
    public void withoutSetupTheActionsAnswer() {
        shadowOf((Application) h.context).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // With READ_PHONE_STATE denied, setup fails at once and leaves the manager uninitialized.
        assertEquals(List.of("ERROR MISSING_PERMISSIONS"), results(exec("setup", "jwt", MibHarness.USER, false)));
        assertFalse(h.manager.isInitialized());
        // Without setup, open still keeps its callback on NOT_READY, list answers an empty object,
        // and refresh still reports REFRESH_KEYS.
        assertEquals(List.of("ERROR NOT_READY (kept)"), results(exec("open", "00")));
        assertEquals(List.of("OK {}"), results(exec("list")));
        assertEquals(List.of("OK REFRESH_KEYS (kept)"), results(exec("refresh")));
    }

    @Test
    public void openUnlocksThatVehicle() throws Exception {
        setup();
        MibHarness.TestVehicle car = h.addVehicle("11:22:33:44:55:66");
        // An id other than the vehicle's cidpu has no key, so open fails with MISSING_KEY without
        // waiting for proximity.
        assertEquals(List.of("ERROR MISSING_KEY (kept)"), results(exec("open", "00" + car.cidpu)));
        await(car, () -> h.vehicle(car).getProximityState() == MIBVehicle.ProximityState.YES, "in range");
        // open is sent only after the vehicle reports proximity YES.
        String open = exec("open", car.cidpu);
        await(car, () -> results(open).contains("OK Vehicle unlocked (kept)"), "unlocked");
        assertFalse(car.trx.locked);
    }

    @Test
    public void closeLocksOnlyWithIgnitionOffAndTheKeyIn() throws Exception {
        String status = setup();
        MibHarness.TestVehicle car = h.addVehicle("11:22:33:44:55:77");
        // The car starts unlocked with the ignition on, so close must refuse with IGNITION_ON,
        // then with KEY_NOT_DETECTED once the ignition is off, and lock only after the fixed key
        // is detected.
        car.trx.locked = false;
        car.trx.ignition = true;
        await(car, () -> h.vehicle(car).getMibIgnitionState() == MIBVehicle.IgnitionState.ON, "ignition on");
        assertEquals(List.of("ERROR IGNITION_ON (kept)"), results(exec("close", car.cidpu)));
        car.trx.ignition = false;
        await(car, () -> h.vehicle(car).getMibIgnitionState() == MIBVehicle.IgnitionState.OFF, "ignition off");
        assertEquals(List.of("ERROR KEY_NOT_DETECTED (kept)"), results(exec("close", car.cidpu)));
        // the fixed key slot is the transceiver's door sensor (MIBVehicle.getMibFixedKeyState)
        car.trx.doorOpen = true;
        await(car, () -> h.vehicle(car).getMibFixedKeyState() == MIBVehicle.FixedKeyState.DETECTED, "key in");
        String close = exec("close", car.cidpu);
        await(car, () -> results(close).contains("OK Vehicle locked (kept)"), "locked");
        assertTrue(car.trx.locked);
        // Besides the close callback, the status callback from setup also receives the lock
        // command notice.
        assertTrue(results(status).contains("OK COMMAND_SENT_LOCK (kept)"));
    }

    @Test
    public void listGivesTheVehicleTable() throws Exception {
        setup();
        MibHarness.TestVehicle car = h.addVehicle("11:22:33:44:55:88");
        String list = exec("list");
        // Only the first result is read; substring(3) strips "OK " so the rest parses as a JSON
        // object keyed by cidpu.
        String text = results(list).get(0);
        assertTrue(text, text.startsWith("OK "));
        assertTrue(text, new JSONObject(text.substring(3)).has(car.cidpu));
    }

    @Test
    public void refreshLoadsANewKey() throws Exception {
        setup();
        byte[] mk = new byte[32];
        String cidpu = "C1D9" + "00".repeat(30);
        // now is in seconds, so the grant runs from one hour before now to one day after it.
        long now = System.currentTimeMillis() / 1000;
        h.platform.addVehicle(cidpu, mk);
        h.backend.grantKey(MibHarness.USER, "VIN1", cidpu, now - 3600, now + 86400);
        // refresh answers at once, but the key arrives later, so the vehicle lookup is polled.
        assertEquals(List.of("OK REFRESH_KEYS (kept)"), results(exec("refresh")));
        h.await(() -> h.manager.getAllVehicles().lookForVehicleWithCidpu(cidpu) != null, "the new key");
    }
}
