/*
 * Wraps ALYAnalysisApi in a static facade, and nearly every method passes its arguments to the
 * matching ALYAnalysisApi call and returns that call's result unchanged. Only initWithZone adds
 * logic: it starts the SDK with an InitCallback whose three hooks ask
 * com.statistics.promotion.PromotionManager for its state and trigger it during and after startup.
 * Events, counters, identifiers, customer id, extra map and user-id listeners keep no state here;
 * whatever they read or write lives behind ALYAnalysisApi.
 */
package com.norbelor.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitCallback;

import java.util.List;
import java.util.Map;

public class HolaAnalysis {

    public static void init(Context context, String app_id, String app_key) {
        // Zone 0 here means initWithZone passes true as the fourth initSdk argument.
        initWithZone(context, app_id, app_key, 0);
    }

    public static void enalbeDebugMode(boolean isDebugMode) {
        ALYAnalysisApi.enalbeDebugMode(isDebugMode);
    }

    public static void initWithZone(Context context, String app_id, String app_key, int zone) {

        // Only zone 0 gives true for the fourth initSdk argument; any other value, such as 1 or
        // -1, gives false.
        ALYAnalysisApi.initSdk(context,app_id, app_key,zone == 0, new InitCallback() {
            @Override
            public void doBackgroundOnInting(String navigationSilent, String eventBodyFromServer) {
                // prepare is called before isApkPromotion is queried in this hook.
                com.statistics.promotion.PromotionManager.prepare();
                boolean isApkPromotion = com.statistics.promotion.PromotionManager.isApkPromotion();
                // A false local answer can be overridden by the server: navigationSilent equal to
                // exactly "1" sets the flag, while null, empty or any other text such as "0" or "
                // 1" leaves it false.
                if(!isApkPromotion){
                    if(!TextUtils.isEmpty(navigationSilent)){
                        if(navigationSilent.equals("1")){
                            isApkPromotion = true;
                        }
                    }
                }


                // handlePromotion runs here only when the flag is set and eventBodyFromServer is
                // non-empty; the body itself is not passed on.
                if(isApkPromotion){
                    if(!TextUtils.isEmpty(eventBodyFromServer)){
                        com.statistics.promotion.PromotionManager.handlePromotion();
                    }
                }
            }

            @Override
            public boolean isApkPromotion() {

                // Returns only PromotionManager's own answer, so the navigationSilent override
                // from the background hook does not change this result.
                return com.statistics.promotion.PromotionManager.isApkPromotion();
            }

            @Override
            public void doSomethingAfterInit() {
                // Runs handlePromotion without the flag or body checks that the background hook
                // applies.
                com.statistics.promotion.PromotionManager.handlePromotion();
            }
        });
    }

    public static void log(String eventId) {
        ALYAnalysisApi.logEvent(eventId);
    }

    public static void log(String eventId, String value) {
        ALYAnalysisApi.logEvent(eventId, value);
    }

    public static void log(String eventId, Map<String, String> value) {
        ALYAnalysisApi.logEvent(eventId, value);
    }

    public static void log(String eventId, List<Map<String, String>> value) {
        ALYAnalysisApi.logEvent(eventId, value);
    }

    @Deprecated
    public static void log(Context context, String eventId) {
        ALYAnalysisApi.logEvent(eventId);
    }

    @Deprecated
    public static void log(Context context, String eventId, String value) {
        ALYAnalysisApi.logEvent(eventId, value);
    }

    @Deprecated
    public static void log(Context context, String eventId, Map<String, String> value) {
        ALYAnalysisApi.logEvent(eventId, value);
    }

    @Deprecated
    public static void log(Context context, String eventId, List<Map<String, String>> value) {
        ALYAnalysisApi.logEvent(eventId, value);
    }

    @Deprecated
    public static String getUserId(Context context) {
        return getUserId();
    }

    public static String getUserId() {
        return ALYAnalysisApi.getUserId();
    }

    public static String getProductId(Context context) {
        return ALYAnalysisApi.getProductId();
    }

    public static void disableAccessPrivacyInformation() {
        ALYAnalysisApi.disableAccessPrivacyInformation();
    }

    public static void setCustomerId(String customerId) {
        ALYAnalysisApi.setCustomerId(customerId);
    }

    public static String getCustomerId() {
        return ALYAnalysisApi.getCustomerId();
    }

    public static String getAid(Context context) {
        return ALYAnalysisApi.getAid(context);
    }

    public static String getDid(Context context) {
        return ALYAnalysisApi.getDid(context);
    }

    public static String getOpenId(Context context) {
        return ALYAnalysisApi.getOpenId(context);
    }

    @Deprecated
    public static String getOpenId() {
        return ALYAnalysisApi.getOpenId();
    }

    public static String getProductId() {
        return ALYAnalysisApi.getProductId();
    }

    public static void registGetUserIdListener(GetUerIdListener getUerIdListener) {
        ALYAnalysisApi.registGetUserIdListener(getUerIdListener);
    }

    public static void unregistGetUserIdListener(GetUerIdListener getUerIdListener) {
        ALYAnalysisApi.unregistGetUserIdListener(getUerIdListener);
    }

    public static void count(Context context, String what) {
        ALYAnalysisApi.count(what);
    }

    public static void count(String what) {
        ALYAnalysisApi.count(what);
    }

    @Deprecated
    public static void setExtra(Context context, Map<String, String> extraMap) {
        ALYAnalysisApi.setExtra(extraMap);
    }

    public static void setExtra(Map<String, String> extraMap) {
        ALYAnalysisApi.setExtra(extraMap);
    }

    public static Map<String, String> getExtraMap() {
        return ALYAnalysisApi.getExtraMap();
    }

    public static void clearExtra() {
        ALYAnalysisApi.clearExtra();
    }
}
