/*
 * Static helpers with no state of their own. The process name lookup drives the file suffix and
 * the main-process check. Device ids pass through SdkConfig's privacy switch before any system
 * service is asked, and getOpenId keeps a generated UUID through PrefsHelper. The rest read
 * package info, the active network, the start of today, and whole files as UTF-8, turning most
 * failures into "", 0, -1 or null.
 */
package com.zaltavik.analysis.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zaltavik.analysis.core.SdkCore;
import com.zaltavik.analysis.utils.prefs.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.UUID;

/**
 * Facts about the app, the device and the network. Ids that are private information answer ""
 * once disableAccessPrivacyInformation was called.
 */
public class AppInfo {

    /** The app key is the package name. */
    public static String getAppKey(Context context) {
        return context.getPackageName();
    }

    /** "" in the main process, "_" and the process' own suffix in another one. */
    public static String getFileSuffix(Context context) {
        // Process "com.app:push" gives "_push". The main process, or one whose name cannot be
        // found, gives "".
        String name = getProcessName(context);
        if (name == null || !name.contains(":")) {
            return "";
        }
        // Everything after the first colon is kept, so a:b:c gives "_b:c".
        return "_" + name.substring(name.indexOf(':') + 1);
    }

    public static boolean isMainProcess(Context context) {
        String name = getProcessName(context);
        // A process name that cannot be found counts as the main process.
        return name == null || name.equals(context.getPackageName());
    }

    private static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            // Matches this process by pid among all running app processes.
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }

    /** The advertising id needs Play services' ads-id, which this build does not have. */
    public static String getGaid(Context context) {
        return "";
    }

    private static boolean privacyDisabled() {
        // The config is read on every call, so a change to the switch applies to the next lookup.
        return SdkCore.getInstance().getConfig().disableAccessPrivacy;
    }

    public static String getAndroidId(Context context) {
        if (privacyDisabled()) {
            return "";
        }
        // ANDROID_ID may come back null; that is mapped to "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getAid(Context context) {
        return getAndroidId(context);
    }

    /** The phone's device id; throws without the READ_PHONE_STATE permission. */
    public static String getDid(Context context) {
        if (privacyDisabled()) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String id = tm == null ? null : tm.getDeviceId();
        return id == null ? "" : id;
    }

    /** A random id made on first use and kept in the SDK's preferences. */
    public static synchronized String getOpenId() {
        // Before PrefsHelper is ready nothing is generated, so callers get "" rather than an id
        // that would not persist.
        if (!PrefsHelper.isInitialized()) {
            return "";
        }
        String id = PrefsHelper.getString("key_open_id");
        // The method is synchronized, so two threads on first use cannot both generate and store
        // different ids.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            PrefsHelper.putString("key_open_id", id);
        }
        return id;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getGameVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /** ConnectivityManager's type of the active network (TYPE_WIFI, TYPE_MOBILE...), -1 for none. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = context == null ? null : getActiveNetwork(context);
        // A network that exists but is not connected reports -1, the same as no network; a null
        // context also gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /** The start of today, local time, in ms: the day a count is kept under. */
    public static long getDate() {
        // Uses the default time zone: 14:35:10.250 today becomes 00:00:00.000 today.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The file's text (UTF-8), or null when it cannot be read. */
    public static String readFile(File file) {
        // A missing file returns null without opening anything, and any read error also gives
        // null.
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // Bytes are decoded once at the end, so multi-byte characters split across 1024-byte
            // reads stay intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeFile(String data, File file) {
        try {
            // The file is overwritten, not appended to. Any failure returns false, including a
            // null data.
            FileOutputStream out = new FileOutputStream(file);
            out.write(data.getBytes("UTF-8"));
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
