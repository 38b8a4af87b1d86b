/*
 * Routes all logging through one level filter and one tag, both taken from BaseConfig.
 */
package com.es.utils;

import android.util.Log;

public class LogUtils {
    public static void d(String msg) {
        log(Log.DEBUG, msg, null);
    }

    public static void i(String msg) {
        log(Log.INFO, msg, null);
    }

    public static void w(Throwable e, String msg) {
        log(Log.WARN, msg, e);
    }

    public static void e(Throwable e, String msg) {
        log(Log.ERROR, msg, e);
    }

    /**
     * Messages below BaseConfig.MIN_LOG_LEVEL are dropped. A throwable's stack trace follows the
     * message.
     */
    private static void log(int level, String msg, Throwable e) {
        // Android levels rise from VERBOSE to ERROR, so a MIN_LOG_LEVEL of Log.WARN keeps w and e
        // and drops d and i.
        if (level < BaseConfig.MIN_LOG_LEVEL) {
            return;
        }
        if (e != null) {
            msg = msg + '\n' + Log.getStackTraceString(e);
        }
        Log.println(level, BaseConfig.TAG, msg);
    }
}
