/*
 * Static logger that prints each entry to logcat and, when buffering is on, appends it to
 * INBLUE.txt. init stores the Context, the enable flag and the level cap, deletes an oversized
 * file and starts the writer. Each level method checks the flag, the context and the cap, then
 * formats a LogFormat line and enqueues it. Queued lines flow through logSubject, are batched
 * every 500 ms on an io thread and go to LogWriter, which appends each batch to the external app
 * files directory when logging is enabled, or to private internal storage otherwise. All state is
 * static and shared by every caller.
 */
package com.jallazo.inblue.utils.sdk.LogManager;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * LogManager class.
 * <p>
 * This is a static class that is used to implement log mechanism in SDK.
 */
public class LogManager {

    public static final String TAG = LogManager.class.getSimpleName();

    /**
     * Lines queued within one 500 ms window are written together with a single file open.
     */
    public static final long FLUSH_INTERVAL = 500;
    public static final TimeUnit FLUSH_UNIT = TimeUnit.MILLISECONDS;
    /**
     * Size cap in kilobytes (5120 KB is 5 MB), checked only in init.
     */
    public static final int MAX_LOG_SIZE_KB = 5120;
    public static final String FILE_NAME = "INBLUE.txt";
    /**
     * Highest rank that is still logged, on the levelToInt scale. ERROR's ordinal is 0, the same
     * as its levelToInt rank, so until init changes it only errors pass.
     */
    public static int minLevel = LogManager.Level.ERROR.ordinal();
    public static Context context = null;
    /**
     * Only enqueue reads this flag. While it is false, entries still reach logcat but never reach
     * the file.
     */
    public static boolean bufferEnabled = false;
    public static boolean errorLogEnabled = true;
    public static boolean infoLogEnabled = false;
    public static boolean verboseLogEnabled = false;
    public static boolean debugLogEnabled = false;
    public static boolean isLogEnabled = false;
    /**
     * Source of the writer's lines. LogWriter's constructor replaces it with a serialized wrapper,
     * so onNext calls from several threads are delivered one at a time.
     */
    public static Subject<String> logSubject = PublishSubject.create();
    private static boolean writing = false;

    /**
     * Starts the one writer of the log file; later calls do nothing, as a second subscriber would
     * write every line again.
     */
    public static void startWriting() {
        if (writing) {
            return;
        }
        writing = true;
        // Java evaluates logSubject.buffer(...) before it constructs LogWriter, so this chain
        // subscribes to the original subject while the constructor swaps the field for a
        // serialized wrapper of it. Later enqueue calls go through that wrapper and still reach
        // this buffer.
        logSubject
                .buffer(FLUSH_INTERVAL, FLUSH_UNIT)
                .subscribeOn(Schedulers.io())
                .subscribe(new LogManager.LogWriter());
    }

    public static Subject getLogSubject() {
        return logSubject;
    }

    /**
     * If the subject is replaced after startWriting, the writer stays subscribed to the old one,
     * so lines enqueued afterwards do not reach the file.
     */
    public static Subject setLogSubject(Subject logSubject) {
        LogManager.logSubject = logSubject;
        return logSubject;
    }

    /**
     * The separator is added here because writeLines writes each list element exactly as given,
     * with nothing between elements.
     */
    public static void enqueue(String message) {
        if (!bufferEnabled) {
            return;
        }
        logSubject.onNext(message + System.lineSeparator());
    }

    /**
     * Writes every line in order and then closes the stream, even after a write error. A failed
     * write stops the loop at that line and is only logged. A null list writes nothing, and
     * getBytes uses the platform default charset.
     */
    public static void writeLines(String fileName, FileOutputStream outputStream, List<String> lines) {
        if (lines == null) {
            lines = Collections.emptyList();
        }

        try {
            for (String line : lines) {
                outputStream.write(line.getBytes());
            }
        } catch (IOException e) {
            Log.e(TAG, "Fails to write in '" + fileName + "'" + e.getMessage(), e);
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close '" + fileName + "'" + e.getMessage(), e);
        }
    }

    /**
     * Return the TAG to identify the log
     *
     * @return TAG used for log
     */
    public static String getTag() {
        return TAG;
    }

    /**
     * Check if logging is enable.
     *
     * @return true if logging is enable
     */
    public static boolean isLogEnabled() {
        return isLogEnabled;
    }

    /**
     * getLogSize method get the current size of the log file
     *
     * @return The size of the file in kilobytes.
     */
    public static int getLogSize() {
        if (getIsLogEnabled()) {
            return getExternalLogSize();
        } else {
            return getInternalLogSize();
        }
    }

    public static void writeToHiddenFile(String fileName, List<String> lines) {
        if (fileName == null || fileName.isEmpty() || context == null)
            return;

        FileOutputStream outputStream;
        try {
            // MODE_PRIVATE keeps the file in the app's internal storage, and MODE_APPEND adds to
            // the end instead of truncating, so successive batches build up in one file.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE | Context.MODE_APPEND);
        } catch (IOException e) {
            Log.e(TAG, "Cannot open '" + fileName + "'" + e.getMessage(), e);
            return;
        }

        writeLines(fileName, outputStream, lines);
    }

    public static void writeToVisibleFile(String fileName, List<String> lines) {
        File logFile = new File(context.getExternalFilesDir(null), fileName);

        try {
            FileOutputStream outputStream;
            // Passing true opens the file in append mode, as writeToHiddenFile does. context must
            // already be set by init.
            outputStream = new FileOutputStream(logFile, true);
            writeLines(fileName, outputStream, lines);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Cannot open '" + fileName + "'" + e.getMessage(), e);
        }
    }

    public static void d(String tag, String message) {
        if (isLogEnabled && context != null) {
            // A higher minLevel lets more through. With minLevel 2 (INFO), DEBUG's rank 3 fails
            // this test and the entry is dropped, while WARNING's rank 1 passes.
            if (minLevel >= levelToInt(Level.DEBUG)) {
                Log.d(tag, message);
                try {
                    LogFormat logg = new LogFormat(new Date(), Level.DEBUG, tag, message);
                    enqueue(logg.toString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static int getInternalLogSize() {
        File logFile = new File(context.getFilesDir(), FILE_NAME);
        // Size in whole kilobytes by integer division: 2047 bytes gives 1, and a missing file
        // gives 0 because File.length returns 0 for it.
        return Integer.parseInt(String.valueOf(logFile.length() / 1024));
    }

    public static void e(String tag, String message) {
        if (isLogEnabled && context != null) {
            if (minLevel >= levelToInt(Level.ERROR)) {
                Log.e(tag, message);
                try {
                    LogFormat logg = new LogFormat(new Date(), Level.ERROR, tag, message);
                    enqueue(logg.toString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The exception goes only to logcat. The file line holds just the message, without the stack
     * trace.
     */
    public static void e(String tag, String message, Exception exception) {
        if (isLogEnabled && context != null) {
            if (minLevel >= levelToInt(Level.ERROR)) {
                Log.e(tag, message, exception);
                try {
                    LogFormat log = new LogFormat(new Date(), Level.ERROR, tag, message);
                    enqueue(log.toString());
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public static int getExternalLogSize() {
        File logFile = new File(context.getExternalFilesDir(null), FILE_NAME);
        return Integer.parseInt(String.valueOf(logFile.length() / 1024));
    }

    /**
     * Check if logging is enabled.
     *
     * @return true if logging is enabled
     */
    public static boolean getIsLogEnabled() {
        return isLogEnabled;
    }

    /**
     * clearLog method delete the current log file.
     */
    public static void clearLog() {

        // Picks the same directory that LogWriter writes to, so it deletes the file currently in
        // use.
        if (getIsLogEnabled())
            deleteExternalLog();
        else
            deleteInternalLog();
    }

    public static void deleteInternalLog() {
        File logFile = new File(context.getFilesDir(), FILE_NAME);
        logFile.delete();
    }

    public static void i(String tag, String message) {
        if (isLogEnabled && context != null) {
            if (minLevel >= levelToInt(Level.INFO)) {
                Log.i(tag, message);
                try {
                    LogFormat log = new LogFormat(new Date(), Level.INFO, tag, message);
                    enqueue(log.toString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Init the log manager.
     *
     * @param context   The context of the application
     * @param isEnable  Logging disable or enable
     * @param minLogLvl Minimum Level for logging
     */
    public static void init(Context context, boolean isEnable, Level minLogLvl) {
        // The context must be stored first, because getLogSize and clearLog below dereference it.
        LogManager.context = context;
        isLogEnabled = isEnable;
        minLevel = levelToInt(minLogLvl);

        // Enabling sets every per-level flag and buffering to true, overriding any earlier
        // setConfiguration. Disabling leaves the flags as they were.
        if (isLogEnabled) {
            infoLogEnabled = true;
            debugLogEnabled = true;
            bufferEnabled = true;
            verboseLogEnabled = true;
            errorLogEnabled = true;
        }
        // Clears only when strictly over the cap. 5,242,880 bytes is 5120 KB and is kept, while
        // 5,244,928 bytes is 5121 KB and is deleted. The size is checked only here, so the file
        // can grow past the cap until the next init.
        if (getLogSize() > MAX_LOG_SIZE_KB) {
            clearLog();
        }
        // Repeated init calls reach startWriting again, but it returns early after the first call,
        // so only one writer ever subscribes.
        LogManager.startWriting();
    }

    public static void deleteExternalLog() {
        File logFile = new File(context.getExternalFilesDir(null), FILE_NAME);
        logFile.delete();
    }

    /**
     * Ranks compared with minLevel: ERROR 0, WARNING 1, INFO 2, DEBUG 3, VERBOSE 4. This differs
     * from the declaration order of Level, where DEBUG comes before INFO, so ordinal cannot stand
     * in for it. A null level throws NullPointerException from the switch.
     */
    public static int levelToInt(Level logLvl) {
        switch (logLvl) {
            case WARNING:
                return 1;
            case INFO:
                return 2;
            case DEBUG:
                return 3;
            case VERBOSE:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Maps each level to the one-letter code printed by LogFormat.toString. ERROR falls to the
     * default case and gives "E".
     */
    public static String levelToString(Level logLvl) {
        switch (logLvl) {
            case WARNING:
                return LogFormat.levelWarningCode;
            case INFO:
                return LogFormat.levelInfoCode;
            case DEBUG:
                return LogFormat.levelDebugCode;
            case VERBOSE:
                return LogFormat.levelVerboseCode;
            default:
                return LogFormat.levelErrorCode;
        }
    }

    /**
     * Init the logger configuration.
     *
     * @param errorEnabled   Enables error logs
     * @param infoEnabled    Enables info logs
     * @param buffer         Enables buffering of logs to file
     * @param verboseEnabled Enables verbose logs
     * @param debugEnabled   Enables debug logs
     */
    public static void setConfiguration(boolean errorEnabled, boolean infoEnabled, boolean buffer, boolean verboseEnabled, boolean debugEnabled) {
        // A later init with logging enabled overwrites all five flags with true, so call this
        // after init to keep a narrower setting.
        infoLogEnabled = infoEnabled;
        debugLogEnabled = debugEnabled;
        bufferEnabled = buffer;
        verboseLogEnabled = verboseEnabled;
        errorLogEnabled = errorEnabled;
    }

    /**
     * Unlike the other level methods, this one does not print to logcat; verbose entries only go
     * to the file queue.
     */
    public static void v(String tag, String message) {
        if (isLogEnabled && context != null) {
            if (minLevel >= levelToInt(Level.VERBOSE)) {
                try {
                    LogFormat log = new LogFormat(new Date(), Level.VERBOSE, tag, message);
                    enqueue(log.toString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void w(String tag, String message) {
        if (isLogEnabled && context != null) {
            if (minLevel >= levelToInt(Level.WARNING)) {
                Log.w(tag, message);
                try {
                    LogFormat log = new LogFormat(new Date(), Level.WARNING, tag, message);
                    enqueue(log.toString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ordinals run ERROR 0, WARNING 1, DEBUG 2, INFO 3, VERBOSE 4. Filtering uses levelToInt, not
     * these ordinals.
     */
    public enum Level {
        ERROR,
        WARNING,
        DEBUG,
        INFO,
        VERBOSE
    }

    /**
     * Receives the timed batches from the buffered subject on the io scheduler and appends each
     * batch to INBLUE.txt.
     */
    public static class LogWriter implements Observer<List<String>> {

        public LogWriter() {
            setLogSubject(getLogSubject().toSerialized());
        }

        @Override
        public void onSubscribe(final Disposable d) {
            Log.i(getTag(), "LogWriter onSubscribe()");
        }

        @Override
        public void onNext(final List<String> data) {
            // The directory is chosen for each batch from the current enable flag, the same test
            // that getLogSize and clearLog use. buffer emits a list every interval even when it is
            // empty, so the file is opened and closed on each tick.
            if (getIsLogEnabled())
                writeToVisibleFile(FILE_NAME, data);
            else
                writeToHiddenFile(FILE_NAME, data);
        }

        @Override
        public void onComplete() {
            Log.i(getTag(), "LogWriter onComplete()");
        }

        @Override
        public void onError(final Throwable e) {
            Log.e(getTag(), "LogWriter onError(), " + e.getMessage(), e);
        }
    }

}
