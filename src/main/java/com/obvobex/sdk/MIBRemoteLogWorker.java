/*
 * Buffers SDK log entries in a local database and uploads them in batches from a WorkManager job.
 * dispatchLog is the entry point: it passes each entry to the client listener, stores entries that
 * are not VERBOSE when remote logging is on, and, while the app is in the foreground, pulls the
 * next upload forward if it is too far off. scheduleRemoteLogWork enqueues one unique,
 * network-bound job and records when that job should start. doWork sends up to 100 entries and
 * blocks until the server callback runs. Success deletes the entries and schedules the next run;
 * failure puts them back and asks WorkManager to retry. State is shared through static fields and
 * the SharedSettings keys for the error count, the planned start time and the background flag.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a Worker, doWork runs off the main thread, so it may block in sendLogs while it waits for the
 * network callback.
 */
public class MIBRemoteLogWorker extends Worker {

    /**
     * In-memory copy of the persisted background flag. enableBackgroundMode sets it and
     * loadBackgroundServiceState reloads it, but scheduleRemoteLogWork reads the stored setting
     * through isBackgroundServiceEnabled instead.
     */
    private static boolean backgroundModeEnabled = false;
    /**
     * Static field that each sendLogs call replaces with a new request.
     */
    private static MIBRequestPostLogDna postLogRequest;

    /**
     * Starts as success in sendPendingLogs and is overwritten by the request callbacks before the
     * latch releases; doWork returns whatever it holds at the end.
     */
    private Result workResult;

    public MIBRemoteLogWorker(
            Context context,
            WorkerParameters workerParams) {

        super(context, workerParams);
    }

    /**
     * With the device unlocked, the delay depends only on whether the app is in the foreground.
     * With it locked, the foreground delay is used only when the app is in the foreground, logs
     * are waiting and no upload has failed. For example, a locked device in the foreground with
     * pending logs and an error count of 2 gets the background delay. If the database check fails,
     * hasPendingLog stays false.
     */
    private static long getRemoteLogDelay(Context ctx) {
        boolean hasPendingLog = false;

        try {
            hasPendingLog = LogDatabase.getInstance().hasLogs();
        } catch (MIBException e) {
            MIBLog.error("MIBRemoteLogWorker", "Cannot check if there are logs in db", e, false);
        }

        final boolean isDeviceLocked = MIBHelpers.isDeviceLocked(ctx);
        final boolean appInForeground = MIBHelpers.isAppInForeground(ctx);
        final int remoteLogErrorCount = getRemoteLogErrorCount();

        if (!isDeviceLocked) {
            return MIBHelpers.isAppInForeground(ctx) ? MIBManager.Configuration.getDelayRemoteLogForeground()
                    : MIBManager.Configuration.getDelayRemoteLogBackground();
        }
        else if (appInForeground && hasPendingLog && remoteLogErrorCount == 0) {
            return MIBManager.Configuration.getDelayRemoteLogForeground();
        }
        else {
            return MIBManager.Configuration.getDelayRemoteLogBackground();
        }
    }

    /**
     * Returns without scheduling when settings cannot be opened, when remote logging is off, or
     * when the stored background flag is off and the app is in the background or the device is
     * locked.
     */
    private static void scheduleRemoteLogWork(Context context) {

        try {
            SharedSettings.open(context, false);
        } catch (MIBException e) {
            MIBLog.error("MIBRemoteLogWorker", "Cannot get shared prefs", e, false);
            return;
        }

        if (!MIBManager.isRemoteLogEnabled()) {
            MIBLog.debug("MIBRemoteLogWorker", "Remote log is disabled => don't start the worker", false);
            return;
        }

        // For example, if the stored flag is "false" and the app is in the foreground but the
        // device is locked, nothing is scheduled.
        if (!isBackgroundServiceEnabled() && (!MIBHelpers.isAppInForeground(context) || MIBHelpers.isDeviceLocked(context))) {
            MIBLog.debug("MIBRemoteLogWorker", "Background remote log is disabled => don't start the worker", false);
            return;
        }

        WorkManager wm = WorkManager.getInstance(context);
        Constraints constraint = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();

        long delay = getRemoteLogDelay(context);
        // Wall-clock time at which the job is due; dispatchLog compares against it to decide
        // whether to reschedule.
        long scheduledRestartTime = System.currentTimeMillis() + delay;

        // The backoff only applies when doWork returns retry; with LINEAR, the wait between
        // attempts grows from a 10 000 ms base by that amount per attempt.
        OneTimeWorkRequest workerRequest = new OneTimeWorkRequest.Builder(MIBRemoteLogWorker.class)
                .setConstraints(constraint)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .addTag("REMOTE_LOG_WORKER")
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        // delay for retry
                        10000L,
                        TimeUnit.MILLISECONDS)
                .build();

        MIBLog.debug("MIBRemoteLogWorker",
                "Push remote log worker to the workManager. Worker is starting in " + delay + " ms", false);

        // REPLACE cancels any pending job with this unique name, so each call restarts the
        // countdown with the newly computed delay.
        wm.enqueueUniqueWork("REMOTE_LOG_WORKER", ExistingWorkPolicy.REPLACE, workerRequest);

        // Store the time at which the worker is expected to start.

        try {
            // If this write fails, the stored start time stays at its old value, which dispatchLog
            // then compares against.
            SharedSettings.putLong("MIB_BKG_LOG_RESTART_TIME", scheduledRestartTime);
        } catch (MIBException e) {
            MIBLog.warn("MIBRemoteLogWorker",
                    "Failed to update settings for BKG_LOG_RESTART_TIME_KEY, with value " + delay, false);
        }
    }

    /**
     * Returns failure, with no retry, if the log context or settings cannot be set up; the
     * background flag is loaded before sending.
     */
    @Override
    public ListenableWorker.Result doWork() {
        Context applicationContext= getApplicationContext();

        try {
            MIBManager.getInstance().initLogContext(applicationContext);
        } catch (MIBException exception) {
            Log.e("/MIB/MIBRemoteLogWorker", "doWork: fail to initLog", exception);
            return ListenableWorker.Result.failure();
        }

        try {
            SharedSettings.open(applicationContext, false);
        } catch (MIBException e) {
            Log.e("MIBRemoteLogWorker", "Cannot start work", e);
            return ListenableWorker.Result.failure();
        }

        loadBackgroundServiceState();

        return sendPendingLogs(applicationContext);
    }

    private ListenableWorker.Result sendPendingLogs(Context context) {
        MIBLog.debug("MIBRemoteLogWorker", "Processing push Log request", false);
        // Default result, so a MIBException or JSONException caught below still ends the run as
        // success rather than retry.
        workResult = Result.success();
        try {
            LogDatabase.init(context);
            // Caps one run at 100 entries; anything left is picked up by the run that a successful
            // upload schedules.
            LogDatabase.LogBatch logBatch = LogDatabase.getInstance().fetchLogs(100);

            JSONObject mParams = new JSONObject();
            JSONArray logLines = new JSONArray();
            JSONObject mibHeader = MIBHelpers.getAppInfo(context);

            for (LogDatabase.LogEntry entry : logBatch.getEntries()) {
                JSONObject logLine = new JSONObject();
                String detail = entry.getDetail();
                // For example, tag Net, level E, text timeout and detail 503 give "/Net/E/ timeout
                // / detail: 503"; an empty or null detail adds nothing.
                String message = String.format("/%s/%s/ %s%s",
                        entry.getTag(),
                        entry.getLevel(),
                        entry.getText(),
                        MIBHelpers.isNullOrEmpty(detail) ? "" : " / detail: " + detail
                );
                logLine.put("timestamp", entry.getTimestamp());
                logLine.put("level", entry.getLevel());
                // get throws a JSONException if the app info has no APP_PKG_NAME; the catch below
                // handles it and the run ends as success.
                logLine.put("app", mibHeader.get("APP_PKG_NAME"));
                logLine.put("tag", entry.getTag());
                logLine.put("message", message);
                logLine.put("meta", entry.parseCtxInfo());
                logLines.put(logLine);
            }

            // An empty batch returns failure and schedules nothing, so the upload chain stops
            // until dispatchLog schedules it again.
            if (logLines.length() != 0) {
                mParams.put("lines", logLines);
                MIBLog.debug("MIBRemoteLogWorker", "Trying to send all data to server...", false);
                // Blocks until one of the request callbacks counts down the latch.
                sendLogs(context, logBatch, mParams);
            } else {
                MIBLog.debug("MIBRemoteLogWorker", "No log lines to send. Don't schedule a new attempt.", false);
                workResult = Result.failure();
            }

        } catch (MIBException e) {
            MIBLog.error("MIBRemoteLogWorker", "Fail to process log", e, false);
        } catch (JSONException e) {
            MIBLog.error("MIBRemoteLogWorker", "Failed to create json", e, false);
        }

        return workResult;
    }

    /**
     * Returns 0 when the key is missing or cannot be read; getRemoteLogDelay treats any value
     * above 0 as a reason to use the background delay.
     */
    private static int getRemoteLogErrorCount() {
        try {
            Integer cnt = SharedSettings.getInteger("REMOTE_LOG_ERR_CNT");
            return cnt != null ? cnt : 0;
        } catch (MIBException e) {
            MIBLog.warn("MIBRemoteLogWorker", "Cannot get remote log error count ", false);
            return 0;
        }
    }

    /**
     * Reads the current count, using 0 if the read fails, and writes that value plus one.
     */
    private static void incrementRemoteLogErrorCount() {
        final int cnt = getRemoteLogErrorCount();
        try {
            SharedSettings.putInt("REMOTE_LOG_ERR_CNT", cnt + 1);
        } catch (MIBException e) {
            MIBLog.warn("MIBRemoteLogWorker", "Cannot increase remote log error count", false);
        }
    }

    private static void resetRemoteLogErrorCount() {
        try {
            SharedSettings.putInt("REMOTE_LOG_ERR_CNT", 0);
        } catch (MIBException e) {
            MIBLog.warn("MIBRemoteLogWorker", "Cannot reset remote log error count", false);
        }
    }

    /**
     * Persists the flag as the string "true" and clears the error count, so the next delay
     * calculation is no longer held at the background value because of earlier failures.
     */
    static void enableBackgroundMode(Context ctx) {
        MIBLog.info("MIBRemoteLogWorker", "The remote log background mode is enabled", false);
        backgroundModeEnabled = true;
        storeBackgroundState(ctx);
        resetRemoteLogErrorCount();
    }

    /**
     * Any stored value other than "true", including a missing one, gives false; on a read failure,
     * the field keeps its previous value.
     */
    void loadBackgroundServiceState() {
        try {
            String enable = SharedSettings.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED");
            backgroundModeEnabled = "true".equals(enable);
        } catch (MIBException e) {
            MIBLog.error("MIBRemoteLogWorker", "Cannot read shared settings", e, false);
        }
    }

    /**
     * The latch has a count of 1, and each callback counts it down in a finally block, so await
     * returns even when deleteSent or markToSendAsNew throws. If the thread is interrupted, the
     * method returns with workResult as it stood at that point.
     */
    private void sendLogs(Context ctx, LogDatabase.LogBatch batch, JSONObject logLines) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ArrayList<String> tags = new ArrayList<>();
        tags.add("MIBSDK_ANDROID");

        postLogRequest = new MIBRequestPostLogDna(ctx, tags) {
            @Override
            protected void onResponse(JSONObject response) throws JSONException {

                MIBLog.debug("MIBRequestPostLogDna", "Remote log successfully sent", false);
                try {
                    // Entries are removed from the database only after the server has accepted the
                    // batch.
                    batch.deleteSent(ctx);
                    resetRemoteLogErrorCount();
                } catch (MIBException e) {
                    MIBLog.error("MIBRequestPostLogDna", "isSuccessfullySent error", e, false);
                } finally {
                    workResult = Result.success();
                    // On success the worker reschedules itself, so the remaining logs keep flowing
                    // in batches of 100.
                    scheduleRemoteLogWork(ctx);
                    countDownLatch.countDown();
                }
            }

            @Override
            protected void onErrorResponse(MIBException err) {
                MIBLog.error("MIBRequestPostLogDna", "Failed to send logs", err, false);
                incrementRemoteLogErrorCount();

                try {
                    // Puts the entries back as unsent so a later fetchLogs returns them again.
                    batch.markToSendAsNew(ctx);
                } catch (MIBException e) {
                    MIBLog.error("MIBRequestPostLogDna", "hasFailedToSend error", e, false);
                } finally {
                    // Retry makes WorkManager run the job again with the linear backoff set when
                    // it was scheduled.
                    workResult = Result.retry();
                    countDownLatch.countDown();
                }
            }
        };

        postLogRequest.launch(logLines, false);

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            MIBLog.error("MIBRemoteLogWorker", "countDownLatch await failure", e, false);
        }
    }

    /**
     * Opens SharedSettings itself because enableBackgroundMode can run before any worker has
     * opened it.
     */
    private static void storeBackgroundState(Context context) {
        try {
            SharedSettings.open(context, false);
            SharedSettings.putString("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED",
                    backgroundModeEnabled ? "true" : "false");
        } catch (MIBException e) {
            MIBLog.error("MIBRemoteLogWorker", "Cannot store shared settings", e, false);
        }
    }

    /**
     * Returns null if the read fails; otherwise it returns whatever SharedSettings.getLong gives
     * for the key.
     */
    static Long getLastRestartTime() {
        Long ans = null;
        try {
            ans = SharedSettings.getLong("MIB_BKG_LOG_RESTART_TIME");
        } catch (MIBException e) {
            MIBLog.error("MIBRemoteLogWorker",
                    "Cannot read BKG_LOG_RESTART_TIME_KEY in shared settings", e, false);
        }
        return ans;
    }

    /**
     * A null context drops the entry completely, so the listener is not called either.
     */
    static void dispatchLog(final Context context, final MIBLog.Level level, final String tag,
                            final String text, final Throwable throwable) {

        if (context == null) {
            return;
        }

        new DelayedAction(new Runnable() {
            @Override
            public void run() {
                MIBListener listener = MIBManager.getInstance().getListener();
                if (listener != null) {
                    try {
                        listener.onLog(level, tag, text, throwable);
                    } catch (Exception e) {
                        // Exceptions thrown by the listener are caught, so client code cannot stop
                        // the entry from being stored.
                        MIBLog.error("MIBRemoteLogWorker", "Client code exception", e);
                    }
                }

                // VERBOSE entries are never stored or uploaded.
                if (MIBManager.isRemoteLogEnabled() && level != MIBLog.Level.VERBOSE) {
                    LogDatabase.init(context);
                    JSONObject ctx = MIBManager.getInstance().getContextInfo();

                    try {
                        LogDatabase.getInstance().insert(level, tag, text, ctx, throwable);
                    } catch (MIBException e) {
                        MIBLog.error("MIBRemoteLogWorker", "Fail to add log to db", e, false);
                    }

                    // if app is in foreground and the next scheduled call to the mib log server
                    // isn't setup for foreground delay
                    if (MIBHelpers.isAppInForeground(context)) {
                        long configDelay = MIBManager.Configuration.getDelayRemoteLogForeground();
                        long currentTime = System.currentTimeMillis();
                        Long lastTime = getLastRestartTime();

                        // Example with a foreground delay of 5 000 and now at 1 000 000: a stored
                        // time of 1 020 000 is 20 000 away, so the job is rescheduled sooner; 1
                        // 003 000 is kept; 990 000 is already past and is rescheduled.
                        if (lastTime == null ||
                                lastTime - currentTime > configDelay ||
                                lastTime - currentTime < 0) {

                            MIBLog.debug("MIBRemoteLogWorker",
                                    "App is in foreground => reschedule next mib log server call", false);
                            scheduleRemoteLogWork(context);
                        }
                    }
                }
            }
        }, 0L);
    }

    /**
     * Returns the in-memory field, which can differ from isBackgroundServiceEnabled until
     * loadBackgroundServiceState has run.
     */
    static boolean isBackgroundModeEnabled() {
        return backgroundModeEnabled;
    }

    /**
     * Reads the persisted flag on every call and returns false if the read fails or the value is
     * not "true".
     */
    static boolean isBackgroundServiceEnabled() {
        String enableBkgLogService = null;
        boolean ans = false;
        try {
            enableBkgLogService = SharedSettings.getString(
                    "MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED");
            ans = "true".equals(enableBkgLogService);
        } catch (MIBException e) {
            MIBLog.error("MIBRemoteLogWorker",
                    "Cannot read backgroundServiceIsEnabled from shared settings", e, false);
        }
        return ans;
    }

}
