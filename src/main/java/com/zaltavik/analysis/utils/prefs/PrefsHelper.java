/*
 * Static wrapper around one SharedPreferences file whose name is the prefix plus the app key. init
 * must run before anything else; until then, writes are dropped and reads return "", false or 0.
 * Writes use apply, so they return before reaching disk.
 */
package com.zaltavik.analysis.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltavik.analysis.utils.AppInfo;

public class PrefsHelper {
    public static final String PREFS_NAME_PREFIX = "avidly_ads_analysis_key_dic_";
    /**
     * Shared by all callers; remains null until init.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        // Each app key gets its own file, for example the prefix followed by the key.
        prefs = context.getSharedPreferences(PREFS_NAME_PREFIX + AppInfo.getAppKey(context), Context.MODE_PRIVATE);
    }

    public static boolean isInitialized() {
        return prefs != null;
    }

    public static void save(String key, String value) {
        putString(key, value);
    }

    public static void putString(String key, String value) {
        if(!isInitialized())
            return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        //apply 异步   commit 同步
        editor.apply();
    }

    public static String getString(String key) {
        if(!isInitialized())
            return "";

        // A missing key gives null here, while an uninitialized helper gives "", so callers must
        // handle both.
        return prefs.getString(key, null);
    }

    public static boolean contains(String key) {
        if(!isInitialized())
            return false;

        return prefs.contains(key);
    }

    public static void putInt(String key, int value) {
        if(!isInitialized())
            return;

        SharedPreferences.Editor editor = prefs.edit();
        //apply 异步   commit 同步
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(String key) {
        if(!isInitialized())
            return 0;

        // A missing key and a stored 0 cannot be told apart; the same is true for getLong.
        return prefs.getInt(key, 0);
    }

    public static void putLong(String key, long value) {
        if(!isInitialized())
            return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        //apply 异步   commit 同步
        editor.apply();
    }

    public static long getLong(String key) {
        if(!isInitialized())
            return 0;

        return prefs.getLong(key, 0);
    }
}
