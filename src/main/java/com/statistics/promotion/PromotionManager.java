/*
 * prepare caches the promotion id once, and isApkPromotion and handlePromotion read that cache, so
 * prepare must run first or the install counts as no promotion.
 */
package com.statistics.promotion;

import android.text.TextUtils;

import com.statistics.channel.ChannelInfo;
import com.zaltavik.analysis.core.SdkCore;

/**
 * An install is an APK promotion when it carries a promotion id (see ChannelInfo). Handling it
 * tells the app's channel receivers through the SDK broadcast.
 */
public class PromotionManager {
    private static String promotionId;

    public static void prepare() {
        promotionId = ChannelInfo.getPromotionId();
    }

    public static boolean isApkPromotion() {
        return !TextUtils.isEmpty(promotionId);
    }

    public static void handlePromotion() {
        if (isApkPromotion()) {
            // The broadcast carries the id as cached at prepare time.
            SdkCore.getInstance().sendChannelBroadcast(promotionId);
        }
    }
}
