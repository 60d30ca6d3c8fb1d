/*
 * Static logging hub for the SDK, driven by four static fields that every method reads. Each level
 * method first compares the global threshold with its own level through levelPriority. If the
 * message passes, it is cut to 1024 characters and written to the Android log under a "MIB/<tag>/"
 * tag. It is then relayed to LogRelay when toListener is set and a dispatcher exists, and appended
 * to LogFile when remote output is on. Until initialize runs with enabled true, output goes only
 * to the Android log.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.util.Log;

/** Class used to provide central log services.
 * <p/>
 * It writes to the Android logger and, when enabled, relays to the listener and to the log dispatcher.
 */
public class MIBLog {

    /**
     * ASSERT and NONE get no priority in levelPriority, which maps them to -1, so either one as
     * the threshold silences every logging method.
     */
    public enum Level {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        ASSERT,
        NONE
    }

    private static boolean initialized = false;
    private static LogFile dispatcher = null;
    /**
     * Default threshold: with ERROR (priority 0), only the error methods pass their check.
     */
    private static Level level = Level.ERROR;
    /**
     * Set only together with dispatcher in initialize; when true, each passing message is also
     * written to LogFile.
     */
    private static boolean remoteEnabled = false;

    /**
     * Matches the exact enum name, case-sensitively. "ASSERT", null and any other string reach the
     * error log and the throw below.
     */
    static Level levelFromName(String levelName) throws MIBException {
        if (Level.VERBOSE.name().equals(levelName)) {
            return Level.VERBOSE;
        }
        if (Level.DEBUG.name().equals(levelName)) {
            return Level.DEBUG;
        }
        if (Level.INFO.name().equals(levelName)) {
            return Level.INFO;
        }
        if (Level.WARN.name().equals(levelName)) {
            return Level.WARN;
        }
        if (Level.ERROR.name().equals(levelName)) {
            return Level.ERROR;
        }
        if (Level.NONE.name().equals(levelName)) {
            return Level.NONE;
        }
        error("MIBLog", "getLevelFromName: unknown enum name " + levelName);
        throw new MIBException(MIBError.Name.UNKNOWN_LOG_LEVEL_NAME);
    }

    /**
     * Maps one-letter codes to levels, with no code for NONE. Null or an unmatched code is logged
     * and raises UNKNOWN_LOG_LEVEL_NAME.
     */
    static Level levelFromCode(String code) throws MIBException {
        if ("V".equals(code)) {
            return Level.VERBOSE;
        }
        if ("D".equals(code)) {
            return Level.DEBUG;
        }
        if ("I".equals(code)) {
            return Level.INFO;
        }
        if ("W".equals(code)) {
            return Level.WARN;
        }
        if ("E".equals(code)) {
            return Level.ERROR;
        }
        if ("A".equals(code)) {
            return Level.ASSERT;
        }
        error("MIBLog", "getLevelFromName: unknown code " + code);
        throw new MIBException(MIBError.Name.UNKNOWN_LOG_LEVEL_NAME);
    }

    /**
     * Synchronized so that concurrent calls cannot both set up the dispatcher.
     */
    static synchronized void initialize(Context context, boolean enabled) {
        // A repeated call only logs this debug line; the state set by the first successful call is
        // kept.
        if (initialized) {
            Log.d("/MIB/MIBLog", "Log already initialized");
        }
        // A call with enabled false changes nothing, so a later call with enabled true can still
        // initialize.
        if (enabled && !initialized) {
            initialized = true;
            remoteEnabled = true;
            dispatcher = LogFile.getInstance();
            dispatcher.init(context);
        }
    }

    static Level getLevel() {
        return level;
    }

    static void setLevel(MIBLog.Level newLevel) {
        MIBLog.level = newLevel;
    }

    /**
     * Example: "Ble" becomes "MIB/Ble/" for the Android log. The listener relay uses "MIBSDK/Ble"
     * instead.
     */
    private static String tag(String tag) {
        return "MIB/" + tag + "/";
    }

    /**
     * Null or empty messages become empty, as Log.* needs a message.
     */
    private static String truncateMessage(String message) {
        if (MIBHelpers.isNullOrEmpty(message)) {
            return "";
        }
        // Example: a 1500-character message becomes its first 1024 characters plus "...", 1027
        // characters in all.
        if (message.length() > 1024) {
            return message.substring(0, 1024) + "...";
        } else {
            return message;
        }
    }

    static void error(String tag, String message) {
        error(tag, message, true);
    }

    static void error(String tag, String message, boolean toListener) {
        // A lower priority number means more severe, and a message passes when the threshold's
        // number is at least its own. With the threshold at INFO (2), error (0) and warn (1) pass
        // but debug (3) returns here.
        if (levelPriority(level) < levelPriority(Level.ERROR)) {
            return;
        }

        message = truncateMessage(message);
        Log.e(tag(tag), message);

        // The dispatcher's context is needed for the relay, so nothing is relayed before
        // initialize has set the dispatcher.
        if (toListener && dispatcher != null) {
            LogRelay.log(dispatcher.context, Level.ERROR, "MIBSDK/" + tag, message, null);
        }
        // Writes through LogFile.getInstance() rather than the dispatcher field. Both were set up
        // together in initialize.
        if (remoteEnabled) {
            LogFile.getInstance().write(Log.ERROR, tag, message, null);
        }
    }

    static void error(String tag, String message, Throwable e) {
        error(tag, message, e, true);
    }

    static void error(String tag, String message, Throwable e, boolean toListener) {
        if (levelPriority(level) < levelPriority(Level.ERROR)) {
            return;
        }

        message = truncateMessage(message);
        Log.e(tag(tag), message, e);

        if (toListener && dispatcher != null) {
            LogRelay.log(dispatcher.context, Level.ERROR, "MIBSDK/" + tag, message, e);
        }
        if (remoteEnabled) {
            LogFile.getInstance().write(Log.ERROR, tag, message, e);
        }

    }

    static void warn(String tag, String message, Throwable e) {
        warn(tag, message, e, true);
    }

    /**
     * Same steps as the error variants, but gated at WARN priority 1, so it runs when the
     * threshold is WARN, INFO, DEBUG or VERBOSE.
     */
    static void warn(String tag, String message, Throwable e, boolean toListener) {
        if (levelPriority(level) < levelPriority(Level.WARN)) {
            return;
        }

        message = truncateMessage(message);
        Log.w(tag(tag), message, e);

        if (toListener && dispatcher != null) {
            LogRelay.log(dispatcher.context, Level.WARN, "MIBSDK/" + tag, message, e);
        }
        if (remoteEnabled) {
            LogFile.getInstance().write(Log.WARN, tag, message, e);
        }
    }

    static void warn(String tag, String message) {
        warn(tag, message, true);
    }

    static void warn(String tag, String message, boolean toListener) {
        if (levelPriority(level) < levelPriority(Level.WARN)) {
            return;
        }

        message = truncateMessage(message);
        Log.w(tag(tag), message);

        if (toListener && dispatcher != null) {
            LogRelay.log(dispatcher.context, Level.WARN, "MIBSDK/" + tag, message, null);
        }
        if (remoteEnabled) {
            LogFile.getInstance().write(Log.WARN, tag, message, null);
        }
    }

    static void info(String tag, String message) {
        info(tag, message, true);
    }

    static void info(String tag, String message, boolean toListener) {
        if (levelPriority(level) < levelPriority(Level.INFO)) {
            return;
        }

        message = truncateMessage(message);
        Log.i(tag(tag), message);

        if (toListener && dispatcher != null) {
            LogRelay.log(dispatcher.context, Level.INFO, "MIBSDK/" + tag, message, null);
        }
        if (remoteEnabled) {
            LogFile.getInstance().write(Log.INFO, tag, message, null);
        }
    }

    static void debug(String tag, String message) {
        debug(tag, message, true);
    }

    static void debug(String tag, String message, boolean toListener) {
        if (levelPriority(level) < levelPriority(Level.DEBUG)) {
            return;
        }

        message = truncateMessage(message);
        Log.d(tag(tag), message);

        if (toListener && dispatcher != null) {
            LogRelay.log(dispatcher.context, Level.DEBUG, "MIBSDK/" + tag, message, null);
        }
        if (remoteEnabled) {
            LogFile.getInstance().write(Log.DEBUG, tag, message, null);
        }
    }

    static void debug(String tag, String message, Throwable e) {
        debug(tag, message, e, true);
    }

    /**
     * Passes only when the threshold is DEBUG or VERBOSE.
     */
    static void debug(String tag, String message, Throwable e, boolean toListener) {
        if (levelPriority(level) < levelPriority(Level.DEBUG)) {
            return;
        }

        message = truncateMessage(message);
        Log.d(tag(tag), message, e);

        if (toListener && dispatcher != null) {
            LogRelay.log(dispatcher.context, Level.DEBUG, "MIBSDK/" + tag, message, e);
        }
        if (remoteEnabled) {
            LogFile.getInstance().write(Log.DEBUG, tag, message, e);
        }
    }

    static void verbose(String tag, String message) {
        verbose(tag, message, true);
    }

    /**
     * Passes only when the threshold is VERBOSE, the highest priority number.
     */
    static void verbose(String tag, String message, boolean toListener) {
        if (levelPriority(level) < levelPriority(Level.VERBOSE)) {
            return;
        }

        message = truncateMessage(message);
        Log.v(tag(tag), message);

        if (toListener && dispatcher != null) {
            LogRelay.log(dispatcher.context, Level.VERBOSE, "MIBSDK/" + tag, message, null);
        }
        if (remoteEnabled) {
            LogFile.getInstance().write(Log.VERBOSE, tag, message, null);
        }
    }

    static void logEnter(String tag) {
        // The new Throwable is built inside logEnter, so stack[0] is logEnter itself and stack[1]
        // is the method that called it.
        Throwable t = new Throwable().fillInStackTrace();
        StackTraceElement[] stack = t.getStackTrace();
        if (stack.length <= 1) {
            return;
        }
        // Passes toListener false, so the entry trace skips the listener relay but still reaches
        // the Android log and LogFile at VERBOSE.
        verbose(tag, "--> enter: " + stack[1].getClassName() + "." + stack[1].getMethodName() + ":" + stack[1].getLineNumber(),  false);
    }

    /**
     * Numbers grow as severity falls, from ERROR 0 to VERBOSE 4; every threshold check compares
     * these numbers.
     */
    private static int levelPriority(Level level) {
        switch (level) {
            case ERROR:
                return 0;
            case WARN:
                return 1;
            case INFO:
                return 2;
            case DEBUG:
                return 3;
            case VERBOSE:
                return 4;
            case ASSERT:
            case NONE:
            default:
                // Reached on each check while the threshold is ASSERT or NONE, so every suppressed
                // call writes this line to the Android log.
                Log.e(tag("MIBLog"), "Unknown level: " + level.name());
                return -1;
        }
    }
}
