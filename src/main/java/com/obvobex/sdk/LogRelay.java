/*
 * Passes each log call straight on to MIBRemoteLogWorker.dispatchLog, with no filtering of its
 * own.
 */
package com.obvobex.sdk;

import android.content.Context;

class LogRelay {

    static void log( Context context, MIBLog.Level level, String tag, String text, Throwable th) {
        MIBRemoteLogWorker.dispatchLog(context, level, tag, text, th);
    }

}
