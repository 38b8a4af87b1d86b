/*
 * Writes every message at info level under one fixed tag; String.valueOf turns a null message into
 * "null".
 */
package com.zaltavik.analysis.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "ALYAnalysis";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
