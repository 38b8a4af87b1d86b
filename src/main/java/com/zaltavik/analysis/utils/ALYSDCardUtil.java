/*
 * Resolves the app-specific external files directory, returning "" instead of null when the
 * context is null or that storage is unavailable.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;

import java.io.File;

public class ALYSDCardUtil {

    /** The app's directory on external storage, or "" when there is none. */
    public static String getExternalSDPath(Context context) {
        File dir = context == null ? null : context.getExternalFilesDir(null);
        return dir == null ? "" : dir.getAbsolutePath();
    }
}
