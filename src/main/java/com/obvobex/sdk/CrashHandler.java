package com.obvobex.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Process-wide handler that logs the crash, checks for TA corruption, then hands the crash to the
 * handler that was installed before it.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
    // Per handler: after a second install, the new handler forwards to the first one.
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * The frame of a crash dump that tells of a corrupted TA.
     */
    static final String TA_CORRUPTION_FINGERPRINT = "com.gemalto.inblue.taadmin.TaAdmin.notifyProgress";
    private Context context;
    /**
     * Static field, so each new handler overwrites it.
     */
    private static String appInfo;

    private CrashHandler(Context context) {
        this.context = context;
        // Keeps only the data directory path, not any wider app details.
        appInfo = MIBHelpers.getDataDirPath(context);
        MIBLog.debug("MIBUncaughtExceptionHandler","Set uncaught exception handler");
    }

    // Checks the crash dump for stack trace fragments known to indicate a corrupted TA
    private boolean containsTaCorruption(String crashDump) {
        ArrayList<String> fingerPrints = new ArrayList<String>();
        // A match on this frame alone is enough to trigger the uninstall.
        fingerPrints.add(TA_CORRUPTION_FINGERPRINT);

        for(String fingerPrint : fingerPrints) {
            if(crashDump.contains(fingerPrint)) return true;
        }

        return false;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        MIBLog.error("MIBUncaughtExceptionHandler","App has crashed");

        final StringWriter result = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(result)) {
            e.printStackTrace(printWriter);
            printWriter.close();

            String stacktrace = result.toString();

            MIBLog.error("MIBUncaughtExceptionHandler","Crash: " + stacktrace);

            // The uninstall is scheduled before the crash is forwarded, because the previous
            // handler usually ends the process.
            handleCrashDump(stacktrace);
        } catch(Exception ex) {
            MIBLog.error("MIBUncaughtExceptionHandler", "Cannot create printWriter", ex);
        } finally {
            // Forward to the previous default handler
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    static void install(Context context) {
        CrashHandler generalHandler = new CrashHandler(context);
        // This must run before setDefault, or the handler would forward to itself.
        generalHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(generalHandler);
    }

    private void handleCrashDump(String crashDump) {
        final MIBTa ta = MIBTa.getInstance();
        if(containsTaCorruption(crashDump)) {
            MIBLog.warn("MIBUncaughtExceptionHandler","TA corruption detected in dump.");
            // Uninstall the TA once the service is destroyed
            MIBManager.destroyService(new Runnable() {
                @Override
                public void run() {
                    ta.uninstallTa(context);
                }
            });
        }
    }
}
