/*
 * Gives two channel ids as strings that are never null, so callers can test them with isEmpty
 * alone.
 */
package com.statistics.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zaltavik.analysis.core.SdkCore;

/**
 * The channel an install came through: the sub channel is the channel id given at init, the
 * promotion id is the application's meta-data "promotion_id" ("" when absent).
 */
public class ChannelInfo {

    public static String getSubChannelId() {
        String channelId = SdkCore.getInstance().getConfig().channelId;
        // A channel id that was never set becomes "".
        return channelId == null ? "" : channelId;
    }

    public static String getPromotionId() {
        Context context = SdkCore.getInstance().getContext();
        // Before the SDK has a context there is no package to ask, so the id is "".
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // Android may parse meta-data as a number, so the value is read as Object and turned
            // into text: promotion_id=123 in the manifest yields "123".
            Object id = meta == null ? null : meta.get("promotion_id");
            return id == null ? "" : String.valueOf(id);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package not being found is treated like an absent id.
            return "";
        }
    }
}
