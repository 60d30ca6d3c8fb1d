/*
 * Tests logging, the crash handler and the legacy settings migration as an app reaches them
 * through MIBManager. These parts keep static state, so reset clears it by reflection before the
 * harness is built and again after it is closed. The test's own default uncaught-exception handler
 * stands in for the app's and collects whatever reaches it. The log tests initialise WorkManager
 * and then the SDK with file and remote logging on, and wait until the fake log server holds a
 * line and the queue has drained.
 */
package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * M9 logging, M10 crash handler, M11 settings store, through MIBManager as an app uses them. The
 * process-wide state of these parts (log, log file, log queue, WorkManager, the default
 * uncaught-exception handler; the settings: MibHarness) is reset before and after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class MIBInfraTest {

    private MibHarness h;
    /**
     * Captured when the test instance is built, before setUp replaces the handler, and restored in
     * tearDown so later tests keep the runtime's handler.
     */
    private final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
    /** The crashes that reached the handler the app had before the SDK's. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // reset runs before the harness is built, so init starts with no logger, log file, queue
        // or WorkManager left from another test.
        reset();
        h = new MibHarness();
        // Installed after the harness is built and before any init, so it is the handler that
        // crashes are forwarded to once the SDK installs its own.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
    }

    @After
    public void tearDown() throws Exception {
        // The harness is closed before the handler is restored and the static state reset, so the
        // reset also clears anything the close leaves behind.
        h.close();
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        reset();
    }

    /**
     * Returns MIBLog to uninitialised at ERROR level, with no dispatcher and remote logging off,
     * and drops the log file instance. It closes the log database's SQLiteOpenHelper before
     * dropping the instance, so no connection stays open. It also clears both WorkManagerImpl
     * singletons, so the next WorkManager.initialize does not fail because an instance already
     * exists.
     */
    private static void reset() throws Exception {
        set(MIBLog.class, "initialized", false);
        set(MIBLog.class, "dispatcher", null);
        set(MIBLog.class, "remoteEnabled", false);
        set(MIBLog.class, "level", MIBLog.Level.ERROR);
        set(LogFile.class, "instance", null);
        LogDatabase queue = (LogDatabase) field(LogDatabase.class, "instance").get(null);
        // The instance is null when no test used the queue; only an existing instance has a helper
        // to close.
        if (queue != null)
            ((SQLiteOpenHelper) field(LogDatabase.class, "helper").get(queue)).close();
        set(LogDatabase.class, "instance", null);
        set(WorkManagerImpl.class, "sDelegatedInstance", null);
        set(WorkManagerImpl.class, "sDefaultInstance", null);
    }

    /**
     * getDeclaredField finds fields declared on that exact class, including private ones but not
     * inherited ones; setAccessible opens them to reflection.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        // The receiver is null, so this works only for static fields.
        field(type, name).set(null, value);
    }

    /** init in the spCode form, log file and remote log on (no upload delay), WorkManager set up as the app's. */
    private void initWithLogs(MIBLog.Level level) throws Exception {
        WorkManager.initialize(h.context, new Configuration.Builder().build());
        h.manager.init(h.listener, h.context, MibHarness.SP_CODE, MibHarness.APP_PUSH_NAME, MIBEnv.MIBEnvironment.prod, level, true, true);
        // A null first argument of onInitLibEnded means init succeeded.
        assertNull(h.awaitCall("onInitLibEnded", 1)[0]);
        // Set after init has succeeded, so queued lines are uploaded without waiting in the
        // foreground.
        MIBManager.Configuration.setDelayRemoteLogForeground(0);
    }

    /** Waits for the log server to take that line, and for the queue to be emptied. */
    private JSONObject awaitUploaded(String message) {
        // A one-element array, so the lambda can keep the matching line.
        JSONObject[] line = {null};
        // Polls until a line with exactly this message has arrived and the log database reports no
        // rows left. A MIBException from the database fails the wait as an AssertionError.
        h.await(() -> {
            for (JSONObject l : h.backend.logLines())
                if (message.equals(l.optString("message")))
                    line[0] = l;
            try {
                return line[0] != null && !LogDatabase.getInstance().hasLogs();
            } catch (MIBException e) {
                throw new AssertionError(e);
            }
        }, "upload of " + message);
        return line[0];
    }

    /** M9: the level given at init filters; a line that passes reaches logcat, the log file and onLog, and the WorkManager worker uploads it to the log server. */
    @Test
    public void logLineGoesToLogcatFileListenerAndLogServer() throws Exception {
        // With WARN as the level, the info line below is dropped everywhere and the warn line
        // passes.
        initWithLogs(MIBLog.Level.WARN);
        MIBLog.info("Test", "not shown");
        MIBLog.warn("Test", "door left open");

        // The logcat tag is "MIB/" plus the tag plus a slash, and the message is written
        // unchanged.
        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("MIB/Test/");
        assertEquals(1, logcat.size());
        assertEquals(Log.WARN, logcat.get(0).type);
        assertEquals("door left open", logcat.get(0).msg);
        // MIBLog.txt sits in the app's external files directory, and its lines carry a "/W/tag/"
        // prefix before the text.
        String file = new String(Files.readAllBytes(new File(h.context.getExternalFilesDir(null), "MIBLog.txt").toPath()));
        assertTrue(file, file.contains("/W/Test/ door left open\n"));
        assertFalse(file.contains("not shown"));

        // Server lines read "/MIBSDK/tag/LEVEL/ message"; onLog gets the level, "MIBSDK/tag" and
        // the text as its three arguments.
        JSONObject line = awaitUploaded("/MIBSDK/Test/WARN/ door left open");
        List<String> heard = new ArrayList<>();
        for (Object[] call : h.listener.calls("onLog"))
            if ("MIBSDK/Test".equals(call[1]))
                heard.add(call[0] + " " + call[2]);
        assertEquals(List.of("WARN door left open"), heard);
        // Each uploaded line carries the app's package name, and the session id under meta.
        assertEquals(h.context.getPackageName(), line.getString("app"));
        assertEquals(h.manager.getSessionId(), line.getJSONObject("meta").getString("SESSION_ID"));
        // None of the lines the server received holds the filtered text.
        for (JSONObject l : h.backend.logLines())
            assertFalse(l.getString("message").contains("not shown"));
    }

    /** Faults: a line without text lost its queued row (null bound); each relayed line stayed in DelayedAction's table once run. */
    @Test
    public void lineWithoutTextIsUploadedAndRelayedLinesLeaveTheActionTable() throws Exception {
        initWithLogs(MIBLog.Level.WARN);
        // idleFor(0) runs what is already due, so the count of pending DelayedAction entries is
        // taken after init's own work has settled.
        h.idleFor(0);
        // actions is a static map read by reflection. Its size is the same before and after the
        // two log lines, which shows each relayed line removes its entry once it has run.
        Map<?, ?> actions = (Map<?, ?>) field(DelayedAction.class, "actions").get(null);
        int pending = actions.size();

        // An empty message is still uploaded, as "/MIBSDK/Test/WARN/ " with nothing after the
        // space.
        MIBLog.warn("Test", "");
        MIBLog.warn("Test", "second");
        h.idleFor(0);

        assertEquals(pending, actions.size());
        awaitUploaded("/MIBSDK/Test/WARN/ ");
    }

    /** Raises the crash on the default handler, as the runtime does for an uncaught exception. */
    private static void crash(Throwable e) {
        // Called on the current thread, so the handler runs synchronously and the assertions after
        // it see its effects.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
    }

    /** M10: a crash with the TA corruption frame uninstalls the TA, then reaches the app's previous handler; another crash only reaches it. */
    @Test
    public void taCorruptionCrashUninstallsTheTaThenReachesThePreviousHandler() throws Exception {
        // ready leaves an installed TA whose files sit in the "tee" directory under the app's
        // files directory.
        h.ready();
        File ta = new File(h.context.getFilesDir(), "tee");
        assertTrue(ta.exists());
        RuntimeException other = new RuntimeException("other");
        // An unrelated crash leaves the TA in place.
        crash(other);
        assertTrue(ta.exists());

        // The fingerprint is a class name and a method name joined by the last dot; splitting it
        // there builds a one-frame stack trace that matches it.
        String frame = CrashHandler.TA_CORRUPTION_FINGERPRINT;
        int dot = frame.lastIndexOf('.');
        RuntimeException corruption = new RuntimeException("TA failure");
        corruption.setStackTrace(new StackTraceElement[]{new StackTraceElement(frame.substring(0, dot), frame.substring(dot + 1), null, -1)});
        crash(corruption);

        // Removing the TA also leaves the SDK uninitialized, and both crashes reached the previous
        // handler exactly once, in the order they were raised.
        assertFalse(ta.exists());
        assertFalse(h.manager.isInitialized());
        assertEquals(List.of(other, corruption), crashes);
    }

    /** Fault: after retryInit (a second install) the first handler forwarded to itself, a StackOverflowError. */
    @Test
    public void crashAfterRetryInitReachesThePreviousHandlerOnce() throws Exception {
        // init followed by retryInit runs init twice, so the crash handler is installed twice, yet
        // a crash must still reach the test's handler exactly once.
        assertNull(h.init());
        h.manager.retryInit();
        assertNull(h.awaitCall("onInitLibEnded", 2)[0]);
        RuntimeException e = new RuntimeException("crash");
        crash(e);
        assertEquals(List.of(e), crashes);
    }

    /**
     * M11: an older SDK's SecurePreferences store is migrated at init. The app token's environment
     * stored there is read back decrypted (the backend now answers another one), the values the
     * SDK keeps plain are in the clear, the legacy key is gone.
     */
    @Test
    public void initMigratesTheLegacyStoreAndReadsItsEncryptedValues() throws Exception {
        // Creates the legacy secure store first, then has MIBEnv write the app token's environment
        // into it, and waits for the success callback.
        SharedSettings.initializeSecure(h.context, true);
        boolean[] stored = {false};
        MIBEnv.getInstance().init(h.context, MibHarness.APP_TOKEN, MIBEnv.MIBEnvironment.prod,
                () -> stored[0] = true, e -> fail(e.toString()));
        h.await(() -> stored[0], "the environment in the legacy store");
        // The backend now answers spCode SPX for this token, so getSpCode returning SP_CODE shows
        // the value was read from the legacy store.
        h.backend.registerApp(MibHarness.APP_TOKEN, "SPX", "MIB_STAGE_OTHER", "STAGE");

        h.manager.init(h.listener, h.context, MibHarness.APP_TOKEN, MIBEnv.MIBEnvironment.prod, MIBLog.Level.INFO, false);
        assertNull(h.awaitCall("onInitLibEnded", 1)[0]);

        assertEquals(MibHarness.SP_CODE, h.manager.getSpCode());
        // After migration the legacy key mibSdkSecure is gone, the log level in mibPreferences is
        // plain "INFO", and no stored value contains the app push name.
        assertFalse(SecurityHelper.hasKey("mibSdkSecure"));
        Map<String, ?> file = h.context.getSharedPreferences("mibPreferences", Context.MODE_PRIVATE).getAll();
        assertEquals("INFO", file.get("MIB_LOG_LEVEL"));
        assertTrue(file.toString(), file.values().stream().noneMatch(v -> String.valueOf(v).contains(MibHarness.APP_PUSH_NAME)));
    }
}
