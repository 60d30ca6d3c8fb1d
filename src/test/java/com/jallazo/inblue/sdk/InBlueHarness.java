/*
 * Each SDK test builds one harness in @Before and closes it in @After. The Recorder lists are the
 * state the tests poll. Every higher-level step starts one SDK or platform action and then blocks
 * in await until a condition holds: init and restart wait on onInit, deploy and ready wait on the
 * SDK state, and addVehicle waits on onUpdate. The constructor must run before any lib call,
 * because it clears leftover statics and sets the platform URL property. close has to run
 * afterwards so the next harness starts with that property unset.
 */
package com.jallazo.inblue.sdk;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallazo.inblue.sdk.installationmanager.InstallationManager;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.jallazo.inblue.sdk.utils.PersistentStore;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.platform.PlatformServer;
import stubs.vehicle.VehicleTransceiver;

/**
 * Shared harness of the InBlue SDK tests: an app that uses {@code new InBlueLib(listener)} in a
 * Robolectric test, against the platform replacement ({@link PlatformServer} on 127.0.0.1, which
 * pushes through the FCM stand-in) and vehicle transceiver stand-ins. Robolectric binds the real
 * InBlueService (robolectric.bindRealServices) and runs its main looper only when
 * {@link #await} idles it.
 * <pre>
 * h = new InBlueHarness();                  // @Before: fresh SDK statics, platform up, client pointed at it
 * h.init();                                 // lib.init(context, SP_CODE, DEVELOPMENT): onInit's throwable
 * h.deploy(false);                          // TA deployment -> PIN_CODE_NOT_SET
 * h.ready();                                // or all of it: init, deploy, setPinCode(PIN) -> READY
 * h.finish(); h.restart();                 // lib.finish (service destroyed); finish + init again
 * TestVehicle car = h.addVehicle(MAC, 4, ALL_RIGHTS); // platform key, refreshVirtualKeys, in onUpdate
 * car.trx.advertise(); h.lib.unlock(h.vehicle(car)); h.await(() -> !car.trx.locked, "unlocked");
 * h.close();                                // @After: finish, platform down
 * </pre>
 * Callbacks come on the SDK's callback thread; {@link #listener} records them all.
 */
public class InBlueHarness {

    /** Service provider code: its vehicles advertise OEM id 0 (the scan filter is this code). */
    public static final String SP_CODE = "MIB";
    public static final String PIN = "123456";
    /** SecureCore rights: start, trunk, driver door, other doors, remote diagnostic. */
    public static final int ALL_RIGHTS = 0x80 | 0x40 | 0x20 | 0x10 | 0x08;
    /**
     * Wall-clock limit for await's default, measured with System.currentTimeMillis, not the looper
     * clock.
     */
    private static final long TIMEOUT_MS = 10000;
    /**
     * Random cidpu and MK give every added vehicle distinct identifiers within a test and across
     * tests.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public final Context context = RuntimeEnvironment.getApplication();
    public final Recorder listener = new Recorder();
    /**
     * Only built here; nothing reaches the SDK until init is called.
     */
    public final InBlueLib lib = new InBlueLib(listener);
    public final PlatformServer platform;

    /** A vehicle of the test: its transceiver stand-in, cidpu (upper-case hex) and master key. */
    public static class TestVehicle {
        public final VehicleTransceiver trx;
        public final String cidpu;
        public final byte[] mk;

        TestVehicle(VehicleTransceiver trx, String cidpu, byte[] mk) {
            this.trx = trx;
            this.cidpu = cidpu;
            this.mk = mk;
        }
    }

    /** The app's listener: every callback, in arrival order (onInit's null means success). */
    public static class Recorder implements InBlueLibListener {
        /**
         * The SDK's callback thread adds to these lists while the test thread reads them in await.
         * Copy-on-write lists never throw ConcurrentModificationException in that case.
         */
        public final List<Throwable> inits = new CopyOnWriteArrayList<>();
        public final List<InBlueLib.State> states = new CopyOnWriteArrayList<>();
        public final List<InBlueLib.Error> errors = new CopyOnWriteArrayList<>();
        public final List<InBlueLib.KeyStatus> keyStatuses = new CopyOnWriteArrayList<>();
        /**
         * Each onUpdate list is kept whole; vehicle() looks only at the last one.
         */
        public final List<List<? extends Vehicle>> updates = new CopyOnWriteArrayList<>();
        public final List<Vehicle> pinRequests = new CopyOnWriteArrayList<>();

        public void onInit(Throwable throwable) {
            inits.add(throwable);
        }

        public void onStateHasChanged(InBlueLib.State state) {
            states.add(state);
        }

        public void onError(InBlueLib.Error error) {
            errors.add(error);
        }

        public void onKeyLoading(InBlueLib.KeyStatus status) {
            keyStatuses.add(status);
        }

        public void onUpdate(List<? extends Vehicle> vehicles) {
            updates.add(vehicles);
        }

        public void onPinCodeRequested(Vehicle vehicle) {
            pinRequests.add(vehicle);
        }
    }

    /**
     * Resets the SDK's process-wide state left by an earlier test (Robolectric keeps static fields
     * between tests), enables Bluetooth, starts the platform replacement and points the client at it.
     */
    public InBlueHarness() throws Exception {
        // These reflective writes must come before InBlueLib touches the classes. A renamed field
        // makes setStatic throw NoSuchFieldException, failing the test at setup.
        setStatic(PersistentStore.class, "preferences", null);
        setStatic(PersistentStore.class, "editor", null);
        setStatic(PushManager.class, "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(InstallationManager.class, "lastError", null);
        LogManager.isLogEnabled = false;
        LogManager.bufferEnabled = false;
        // Set before init, so the bind that init performs reaches the real service.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        platform = new PlatformServer();
        // Set only once the server is up, because url() gives its address; close clears it again.
        System.setProperty(SecurePlatformManager.BASE_URL_PROPERTY, platform.url());
    }

    /**
     * Passes null as the instance because the field is static. setAccessible is needed because the
     * fields written here are not public.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public void await(BooleanSupplier condition, String what) {
        await(condition, what, TIMEOUT_MS, () -> { });
    }

    /** Idles the main looper until the condition holds, running betweenTries after each miss. */
    public void await(BooleanSupplier condition, String what, long timeoutMs, Runnable betweenTries) {
        // The deadline is wall-clock, so the SDK's background threads get real time to progress
        // between checks.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs the work queued on the main looper, such as service binding and callbacks
            // posted there, before each check, so that effects just posted can be seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so a condition that becomes true on the
            // last try still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs only after a miss; the default is a no-op.
            betweenTries.run();
        }
    }

    /** Idles the main looper for that long: for checks that something does not happen. */
    public void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // This goes through await with its 10 s limit. For ms at or above about 10000, the timeout
        // wins and the call throws "Timed out waiting for N ms".
        await(() -> System.currentTimeMillis() > end, ms + " ms");
    }

    public void awaitState(InBlueLib.State state) {
        // isInitialized is checked first, so getCurrentState is never asked before init has
        // completed.
        await(() -> lib.isInitialized() && lib.getCurrentState() == state, "state " + state);
    }

    /** lib.init on the DEVELOPMENT environment; waits for onInit and returns its throwable. */
    public Throwable init() throws Exception {
        // The onInit count is taken before the call, so an onInit from an earlier start cannot
        // satisfy the wait. After one start the list has 1 entry, so this waits for a second and
        // returns index 1.
        int before = listener.inits.size();
        lib.init(context, SP_CODE, InBlueLib.Environment.DEVELOPMENT);
        await(() -> listener.inits.size() > before && lib.isInitialized(), "onInit");
        return listener.inits.get(before);
    }

    /** lib.finish; the unbound service is destroyed. */
    public void finish() {
        lib.finish(context);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app restart: finish, then init again (a new service). */
    public Throwable restart() throws Exception {
        finish();
        return init();
    }

    /**
     * The service provider asks the platform for a deployment with the identification data; the
     * platform token reaches the SDK by push, or through setIdentificationData. Waits for
     * PIN_CODE_NOT_SET.
     */
    public void deploy(boolean byPush) {
        // The platform receives the installation's identification data and returns a token. With
        // byPush it also pushes that token to the SDK.
        String token = platform.requestDeployment(lib.getIdentificationData(), byPush);
        if (!byPush) {
            // Without a push, the token is handed over as a one-field JSON object.
            lib.setIdentificationData("{\"token\":\"" + token + "\"}");
        }
        awaitState(InBlueLib.State.PIN_CODE_NOT_SET);
    }

    /** Init, deployment and the first PIN: READY. */
    public void ready() throws Exception {
        assertNull(init());
        deploy(false);
        // The PIN has to be set before the state can reach READY.
        lib.setPinCode("000000", PIN);
        awaitState(InBlueLib.State.READY);
    }

    public String appInstallationId() throws Exception {
        return lib.getAppInstallationId();
    }

    /**
     * A vehicle with a fresh cidpu and MK, known to the platform, which issues this installation a
     * key valid from an hour ago for a day; refreshVirtualKeys brings it in, and this waits for the
     * onUpdate listing it. The transceiver's clock is set to now.
     */
    public TestVehicle addVehicle(String mac, int version, int rights) throws Exception {
        byte[] cidpu = new byte[32];
        byte[] mk = new byte[32];
        RANDOM.nextBytes(cidpu);
        RANDOM.nextBytes(mk);
        String hex = hex(cidpu);
        // Epoch seconds. With now = 1000000 the key runs from 996400; the two later arguments are
        // both 1086400.
        long now = System.currentTimeMillis() / 1000;
        platform.addVehicle(hex, mk);
        platform.issueKey(appInstallationId(), hex, now - 3600, now + 86400, now + 86400, rights);
        // The new key only appears after this refresh, which is why the wait below is on onUpdate.
        lib.refreshVirtualKeys();
        await(() -> vehicle(hex) != null, "vehicle " + hex + " in onUpdate");
        // The transceiver gets the same cidpu and MK the platform holds, with its clock set to the
        // same now.
        return new TestVehicle(new VehicleTransceiver(context, mac, mk, cidpu, version, now), hex, mk);
    }

    /** The vehicle with that cidpu in the last onUpdate, or null. */
    public Vehicle vehicle(String cidpu) {
        if (listener.updates.isEmpty()) {
            // Before the first onUpdate there is nothing to search.
            return null;
        }
        for (Vehicle vehicle : listener.updates.get(listener.updates.size() - 1)) {
            // Case is ignored because the hex from this harness is upper-case while the SDK's
            // cidpu may not be.
            if (cidpu.equalsIgnoreCase(vehicle.getCidpu())) {
                return vehicle;
            }
        }
        return null;
    }

    public Vehicle vehicle(TestVehicle car) {
        return vehicle(car.cidpu);
    }

    /** finish and stop the platform. */
    public void close() {
        // finish runs while the platform is still up. The property is cleared last so the next
        // harness sets its own URL.
        finish();
        platform.stop();
        System.clearProperty(SecurePlatformManager.BASE_URL_PROPERTY);
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X turns each byte into two upper-case digits, taking a negative byte as unsigned:
            // -1 gives "FF", 10 gives "0A". A 32-byte cidpu becomes 64 characters.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
