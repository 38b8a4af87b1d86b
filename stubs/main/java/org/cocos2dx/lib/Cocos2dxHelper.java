// Stand-in for the Cocos2d-x Java engine's helper (org.cocos2dx.lib), not served here: the current
// activity, the GL-thread hand-off, the engine's preferences file and activity result listeners.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class Cocos2dxHelper {
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static Activity sActivity = null;
    private static Set<PreferenceManager.OnActivityResultListener> onActivityResultListeners =
            new LinkedHashSet<PreferenceManager.OnActivityResultListener>();

    /**
     * Only stores the activity, unlike the engine's init, which also sets up file paths and audio.
     */
    static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        onActivityResultListeners.add(listener);
    }

    static Set<PreferenceManager.OnActivityResultListener> getOnActivityResultListeners() {
        return onActivityResultListeners;
    }

    /**
     * Throws NullPointerException when there is no activity or GL view yet, as the engine does.
     */
    public static void runOnGLThread(Runnable runnable) {
        ((Cocos2dxActivity) sActivity).mGLSurfaceView.queueEvent(runnable);
    }

    public static String getStringForKey(String key, String defaultValue) {
        return sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        System.out.println("Cocos2dxHelper.setStringForKey(" + key + ", " + value + ")");
        sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }
}
