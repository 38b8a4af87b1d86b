/*
 * Reads the device's ANDROID_ID from the secure settings.
 */
package com.es.utils;

import android.provider.Settings;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MetaInfo {
    /**
     * Needs the engine's activity to exist, as the context comes from it.
     */
    public static String getAndroidID() {
        return Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
