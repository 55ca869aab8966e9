/*
 * Routes the executor's info, warn and error lines to one process-wide sink: the ILogger that
 * setLogger last stored, or android.util.Log while that field is null.
 */
package com.yy.mobile.util.taskexecutor;

import android.util.Log;

/**
 * Sends each line to the ILogger that was set, or to android.util.Log while none is set.
 */
public class Logger {
    /**
     * Volatile, so a logger set on one thread is seen by calls from any pool or main thread.
     */
    private static volatile ILogger sLogger;

    public static void setLogger(ILogger logger) {
        sLogger = logger;
    }

    public static void info(String tag, String msg) {
        // Read once into a local so the null check and the call use the same logger even if
        // setLogger runs in between.
        ILogger logger = sLogger;
        if (logger != null) {
            logger.info(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            logger.warn(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable throwable) {
        ILogger logger = sLogger;
        if (logger != null) {
            logger.error(tag, msg, throwable);
        } else {
            Log.e(tag, msg, throwable);
        }
    }
}
