/*
 * Gives every SDK test the same starting point and the same tools. The constructor wipes the SDK's
 * static singletons by reflection and prepares the device and servers. The setup methods take the
 * SDK through init and initializeUser. The wait methods advance Robolectric's main looper while
 * polling conditions on the Recorder's callbacks. Calls must follow this order: constructor, then
 * init, then initializeUser or ready, then addVehicle, with close in @After, because the SDK
 * singletons and the main looper are shared by the whole process.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.jallazo.inblue.sdk.InBlueHarness;
import com.jallazo.inblue.sdk.Vehicle;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.keystore.AndroidKeyStore;
import stubs.mib.MibBackend;
import stubs.platform.PlatformServer;
import stubs.vehicle.VehicleTransceiver;

/**
 * Shared harness of the MIB SDK tests: an app that uses {@code MIBManager.getInstance()} with a
 * {@link Recorder} as its MIBListener, in a Robolectric test, against the MIB backend stand-in
 * ({@link MibBackend}: get-env, app_init, keys, log ingest) and the InBlue platform replacement
 * ({@link PlatformServer}), both on 127.0.0.1, and vehicle transceiver stand-ins. The device is
 * secured, location on, Bluetooth on, network validated, ANDROID_ID set, the Android Keystore
 * stand-in installed; the settings point the MIB backend URL (MIBEnv.BASE_URL_PROPERTY), the log
 * server (MIBRequestPostLogDna.logServerUrl) and the InBlue platform URL at the stand-ins.
 * <pre>
 * h = new MibHarness();            // @Before: fresh SDK statics, stand-ins up, settings set
 * h.init();                        // MIBManager.init(spCode form, prod): onInitLibEnded's error
 * h.initializeUser();              // custom initializeUser (the backend's app_init, user JWT) -> onTAReady
 * h.ready();                       // or both
 * TestVehicle car = h.addVehicle(MAC); // key granted by the backend, loaded by a TA update
 * car.trx.advertise(); h.vehicle(car).unlock(); h.await(() -> !car.trx.locked, "unlocked");
 * h.listener.calls("onCommandProcessed");  // every callback, with its arguments, in arrival order
 * h.close();                       // @After: destroyService, InBlue lib finished, stand-ins down
 * </pre>
 * {@link #await} runs the main looper with its clock going 10 times as fast as real time (so the
 * SDK's delays of a few seconds pass quickly while the network and BLE stand-ins work), but never
 * more than 10 s ahead of real time: the SDK's timeouts on real work (30 s deployment ack, 40 s
 * TA state) still take at least 20 s of real time. Use {@link #idleFor} to let an exact time
 * pass. Not reset here: WorkManager (initialize it before enabling the remote log) and the
 * MIBManager.Configuration knobs (restore what you change).
 */
public class MibHarness {

    public static final String SP_CODE = InBlueHarness.SP_CODE;
    public static final String APP_PUSH_NAME = "MIB_PROD_APP";
    /** The app's user: its JWT comes from the backend. */
    public static final String USER = "user-1";
    /** A token of an app registered on the backend (app-token form of init). */
    public static final String APP_TOKEN = "app-token-1";
    private static final long TIMEOUT_MS = 15000;
    /**
     * Source of the random cidpu and MK bytes, so each added vehicle is new to the platform and
     * the backend.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** How far await's clock may run ahead of real time. */
    private static final long MAX_LEAD_MS = 10000;

    public final InBlueHarness inblue;
    public final Context context;
    public final PlatformServer platform;
    public final MibBackend backend;
    public final Recorder listener = new Recorder();
    public final MIBManager manager;
    /**
     * Real-time start of the harness; await compares the time since then with advanced to cap how
     * far the looper runs ahead.
     */
    private final long started = System.currentTimeMillis();
    /** The looper time await has added. */
    private long advanced;

    /** A vehicle of the test: its transceiver stand-in, cidpu (upper-case hex) and VIN. */
    public static class TestVehicle {
        public final VehicleTransceiver trx;
        public final String cidpu;
        public final String vin;

        TestVehicle(VehicleTransceiver trx, String cidpu, String vin) {
            this.trx = trx;
            this.cidpu = cidpu;
            this.vin = vin;
        }
    }

    /** The app's MIBListener: every callback as {name, arguments...}, in arrival order. */
    public static class Recorder extends MIBListener {
        /**
         * Synchronized, and iterated under its own lock in calls, so recording and reading may
         * happen on different threads.
         */
        private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

        private void add(Object... call) {
            calls.add(call);
        }

        /** The arguments of each call of that callback, in arrival order. */
        public List<Object[]> calls(String name) {
            // Each entry holds the callback name at index 0, which the copy drops, so args[0] is
            // the callback's first parameter. Example: onCommandProcessed(v, a, s, e) is stored as
            // {name, v, a, s, e} and returned as {v, a, s, e}.
            List<Object[]> out = new ArrayList<>();
            synchronized (calls) {
                for (Object[] call : calls) {
                    if (call[0].equals(name)) {
                        Object[] args = new Object[call.length - 1];
                        System.arraycopy(call, 1, args, 0, args.length);
                        out.add(args);
                    }
                }
            }
            return out;
        }

        /**
         * Filters the whole list on every call, so the cost grows with the number of recorded
         * callbacks.
         */
        public int count(String name) {
            return calls(name).size();
        }

        /** The arguments of the last call of that callback, or null. */
        public Object[] last(String name) {
            List<Object[]> all = calls(name);
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }

        /**
         * Each override records its name and arguments unchanged; a callback added to MIBListener
         * needs an override here before tests can see it.
         */
        @Override public void onInitLibEnded(MIBException e) { add("onInitLibEnded", e); }
        @Override public void onBleScanStatus(MIBBleManager.MIBBleScanStatus s, MIBException e) { add("onBleScanStatus", s, e); }
        @Override public void onCommandProcessed(MIBVehicle v, MIBCommand.ActionType a, MIBCommand.CommandStatus s, MIBException e) { add("onCommandProcessed", v, a, s, e); }
        @Override public void onCommandSent(MIBVehicle v, MIBCommand.ActionType a) { add("onCommandSent", v, a); }
        @Override public void onError(MIBException e) { add("onError", e); }
        @Override public void onInitializeUserEnded(String user, MIBException e) { add("onInitializeUserEnded", user, e); }
        @Override public void onKeyTimeRangeAvailable(MIBVehicle v) { add("onKeyTimeRangeAvailable", v); }
        @Override public void onKeyTimeRangeExpired(MIBVehicle v) { add("onKeyTimeRangeExpired", v); }
        @Override public void onReadyToSendCommand() { add("onReadyToSendCommand"); }
        @Override public void onRefreshKeys(MIBTa.KeyRetryStatus s, ArrayList<MIBKey> received, ArrayList<MIBKey> awaited, ArrayList<MIBKey> planned, MIBException e) { add("onRefreshKeys", s, received, awaited, planned, e); }
        @Override public void onLog(MIBLog.Level l, String tag, String message, Throwable e) { add("onLog", l, tag, message, e); }
        @Override public void onTAInstallationEnded(MIBTa.InstallationStatus s, MIBException e) { add("onTAInstallationEnded", s, e); }
        @Override public void onTAInstalling(int progress) { add("onTAInstalling", progress); }
        @Override public void onTAReady() { add("onTAReady"); }
        @Override public void onVehicleTimeSynchronizationEnded(MIBVehicle v, MIBVehicleTimeSynchroManager.State s, MIBException e, boolean mandatory) { add("onVehicleTimeSynchronizationEnded", v, s, e, mandatory); }
        @Override public void onVehicleTimeSynchronizing(MIBVehicle v, int progress, MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState s, boolean mandatory) { add("onVehicleTimeSynchronizing", v, progress, s, mandatory); }
        @Override public void onVehicleAdded(MIBVehicle v, MIBVehicleTable all) { add("onVehicleAdded", v, all); }
        @Override public void onVehicleRemoved(MIBVehicle v, MIBVehicleTable all) { add("onVehicleRemoved", v, all); }
        @Override public void onVehicleUpdated(MIBVehicle v, MIBVehiclePropertyTable fields, MIBVehicleTable all) { add("onVehicleUpdated", v, fields, all); }
        @Override public void onUpdate(List<MIBVehicle> vehicles) { add("onUpdate", vehicles); }
    }

    /**
     * Resets the SDK's process-wide state left by an earlier test, prepares the device, starts the
     * stand-ins (the backend knows the app APP_TOKEN) and points the SDK at them.
     */
    public MibHarness() throws Exception {
        inblue = new InBlueHarness();
        context = inblue.context;
        platform = inblue.platform;
        // MIBManager, MIBEnv, MIBTa, SharedSettings and SecurityHelper keep static state; clearing
        // it makes the getInstance call below build a new manager rather than reuse the previous
        // test's.
        Field field = MIBManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        field = MIBEnv.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        MIBTa.releaseInstance();
        for (String name : new String[]{"instance", "plainPrefs", "securePrefs"}) {
            field = SharedSettings.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // migrationPending goes back to true together with the cleared preference objects, so each
        // test starts SharedSettings from the same state.
        field = SharedSettings.class.getDeclaredField("migrationPending");
        field.setAccessible(true);
        field.set(null, true);
        field = SecurityHelper.class.getDeclaredField("keyStore");
        field.setAccessible(true);
        field.set(null, null);
        // Installed after SecurityHelper's keyStore field has been cleared, so no earlier keystore
        // object is kept.
        AndroidKeyStore.install();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Robolectric shadows set the device conditions listed in the class comment: secure lock
        // screen, location enabled and a validated active network.
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(context.getSystemService(LocationManager.class)).setLocationEnabled(true);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        backend = new MibBackend(MIBRequestPostLogDna.INGESTION_KEY, platform);
        backend.registerApp(APP_TOKEN, SP_CODE, APP_PUSH_NAME, "PROD");
        // Set before MIBManager.getInstance, so the new manager is created with the backend URL
        // already in place; close clears the property again.
        System.setProperty(MIBEnv.BASE_URL_PROPERTY, backend.url(""));
        MIBRequestPostLogDna.logServerUrl = backend.url("/logs/ingest");
        manager = MIBManager.getInstance();
    }

    /**
     * Runs the main looper, its clock 10 times as fast as real time but at most MAX_LEAD_MS ahead
     * of it, until the condition holds; fails after 15 s.
     */
    public void await(BooleanSupplier condition, String what) {
        inblue.await(condition, what, TIMEOUT_MS, () -> {
            // Each poll advances the looper by at most 50 ms, less when needed to keep advanced
            // within MAX_LEAD_MS of the real time elapsed since started, and never by a negative
            // amount. Example: 3 s after start with advanced at 12950, the limit is
            // 10000+3000-12950 = 50, so the step is 50 ms. At 13000 the step is 0 and the looper
            // waits for real time to catch up.
            long step = Math.max(0, Math.min(50, MAX_LEAD_MS + System.currentTimeMillis() - started - advanced));
            advanced += step;
            idleFor(step);
        });
    }

    /** Lets that much main-looper time pass, running what falls due. */
    public void idleFor(long ms) {
        // Every advance of looper time in the harness goes through here, running the tasks that
        // fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets that much main-looper time pass, the car's transceiver advertising its state every
     * second; time stands still while the phone has a link with it.
     */
    public void pass(TestVehicle car, long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 1000) {
            // Each second the transceiver advertises. After 20 ms of real time, this waits until
            // no link is open, then moves the clock one second, so a link in progress always
            // completes in real time. ms is rounded up to whole seconds: 2500 gives three
            // iterations.
            car.trx.advertise();
            Thread.sleep(20);
            inblue.await(() -> noLink(car), "the end of the link");
            idleFor(1000);
        }
    }

    /**
     * A vehicle absent from the InBlue list counts as having no link; the cidpu comparison ignores
     * case because TestVehicle keeps the cidpu in upper case.
     */
    private static boolean noLink(TestVehicle car) {
        for (Vehicle v : MIBManager.getInBlueLib().getVehicleViewList()) {
            if (v.getCidpu().equalsIgnoreCase(car.cidpu)) {
                Vehicle.CommunicationStatus status = v.getCommunicationStatus();
                return status != Vehicle.CommunicationStatus.CONNECTING && status != Vehicle.CommunicationStatus.CONNECTED
                        && status != Vehicle.CommunicationStatus.DISCONNECTING;
            }
        }
        return true;
    }

    /** Waits for the n-th call (1 = first) of that callback and returns its arguments. */
    public Object[] awaitCall(String name, int n) {
        // n is 1-based and counts all calls since the harness was built, so callers pass the
        // previous count plus one to wait for a new call.
        await(() -> listener.count(name) >= n, name + " #" + n);
        return listener.calls(name).get(n - 1);
    }

    /** MIBManager.init in the spCode form (prod, VERBOSE, no log file, no remote log); returns onInitLibEnded's error. */
    public MIBException init() throws Exception {
        // The count taken before the call lets this wait for the new onInitLibEnded rather than an
        // earlier one.
        int before = listener.count("onInitLibEnded");
        manager.init(listener, context, SP_CODE, APP_PUSH_NAME, MIBEnv.MIBEnvironment.prod, MIBLog.Level.VERBOSE, false, false);
        // null means init succeeded, which ready asserts.
        return (MIBException) awaitCall("onInitLibEnded", before + 1)[0];
    }

    /**
     * The custom initializeUser as an app does it: the backend's app_init with the user's JWT,
     * trace ids, TA installation forced; waits for onTAReady and the TA update that follows.
     */
    public void initializeUser() throws Exception {
        int before = listener.count("onTAReady");
        // The JWT is issued by the backend with a lifetime of 3600, the form it accepts.
        JSONObject body = new JSONObject().put("keyUser", USER).put("token", backend.issueJwt(USER, 3600));
        manager.initializeUser(backend.url("/api/app_init"), Map.of("Accept", "application/json",
                "Content-Type", "application/json"), body, USER, true, true, 30);
        awaitCall("onTAReady", before + 1);
        // Returns only after the TA update that follows onTAReady has ended, so tests start with
        // no update in progress.
        awaitTaUpdated();
    }

    /** Waits for the TA update the SDK starts 2 s after the TA got ready to end. */
    public void awaitTaUpdated() throws Exception {
        // updateInProgress is private to MIBTa and is read by reflection on each poll.
        Field updating = MIBTa.class.getDeclaredField("updateInProgress");
        updating.setAccessible(true);
        long from = SystemClock.uptimeMillis();
        await(() -> {
            try {
                // 2500 ms of looper uptime exceed the 2 s delay before the update starts, so a
                // false flag after that means the update has ended rather than not yet begun.
                return SystemClock.uptimeMillis() > from + 2500 && !updating.getBoolean(MIBTa.getInstance());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, "the TA update after READY");
    }

    /** init, then initializeUser: the TA is ready. */
    public void ready() throws Exception {
        assertNull(init());
        initializeUser();
    }

    /**
     * A vehicle with a fresh cidpu and MK, known to the platform, for which the backend grants
     * USER a key valid from an hour ago for a day; TA updates (as the SDK's own) load it, and this
     * waits for it in getAllVehicles. The transceiver's clock is set to now.
     */
    public TestVehicle addVehicle(String mac) throws Exception {
        byte[] cidpu = new byte[32];
        byte[] mk = new byte[32];
        RANDOM.nextBytes(cidpu);
        RANDOM.nextBytes(mk);
        String hex = InBlueHarness.hex(cidpu);
        long now = System.currentTimeMillis() / 1000;
        platform.addVehicle(hex, mk);
        // The VIN is built from the first 14 hex digits of the random cidpu, so it changes with
        // every added vehicle.
        String vin = "VIN" + hex.substring(0, 14);
        backend.grantKey(USER, vin, hex, now - 3600, now + 86400);
        long[] next = {0};
        // The poll repeats updateTA at most every 500 ms of real time until getAllVehicles holds
        // the new cidpu.
        await(() -> {
            if (System.currentTimeMillis() > next[0]) {
                MIBTa.getInstance().updateTA();
                next[0] = System.currentTimeMillis() + 500;
            }
            return manager.getAllVehicles().lookForVehicleWithCidpu(hex) != null;
        }, "vehicle " + hex);
        // The transceiver is given the same MK and cidpu as the platform, with the current time in
        // seconds as its clock.
        return new TestVehicle(new VehicleTransceiver(context, mac, mk, cidpu, 4, now), hex, vin);
    }

    /** The SDK's vehicle for that test vehicle, or null. */
    public MIBVehicle vehicle(TestVehicle car) {
        // Looked up anew on each call, because the table can replace a vehicle object, as when a
        // key changes and the vehicle is removed and added again.
        return manager.getAllVehicles().lookForVehicleWithCidpu(car.cidpu);
    }

    /** destroyService, the InBlue lib finished, the stand-ins stopped, the settings cleared. */
    public void close() {
        // The SDK is stopped before the InBlue lib is finished, and the looper is drained before
        // the backend stops, so pending tasks still run against live servers.
        MIBManager.destroyService(null);
        // Skipped when the InBlue lib never became ready.
        if (MIBManager.isInblueLibReady()) {
            MIBManager.getInBlueLib().finish(context);
        }
        shadowOf(Looper.getMainLooper()).idle();
        backend.stop();
        inblue.close();
        // Cleared so the next harness sets its own backend URL.
        System.clearProperty(MIBEnv.BASE_URL_PROPERTY);
    }
}
