/*
 * Builds a JSON text of device and app facts for payment reports, read fresh from Build and the
 * default Locale on every call.
 */
package com.norbelor.payment;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The device facts sent with a payment report.
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        // put throws only for a null key or a non-finite number, and neither can happen here; on a
        // throw, the fields put so far would still be returned.
        try {
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("sdk_int", Build.VERSION.SDK_INT);
            // Language is a code like "en" and country one like "US", or "" when the default
            // locale has none.
            json.put("language", Locale.getDefault().getLanguage());
            json.put("country", Locale.getDefault().getCountry());
            json.put("package_name", context.getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
