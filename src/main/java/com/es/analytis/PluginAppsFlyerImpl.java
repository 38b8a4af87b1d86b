/*
 * Sets up AppsFlyer attribution and turns game events into AppsFlyer events. initAppsFlyer chooses
 * device-id collection by package name, sets the ALYAnalysis open id as customer user id,
 * registers DeepLinkListenerImpl, and then calls init and start in that order. The event helpers
 * build value maps and send them through the shared AppsFlyerLib instance with the Cocos2dx
 * context. The conversion listener receives every callback without acting on it.
 */
package com.es.analytis;

import android.app.Activity;
import android.content.Context;

import com.zaltavik.sdk.ALYAnalysis;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.es.utils.MetaInfo;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PluginAppsFlyerImpl extends PluginAppsFlyer {

    public static final String appsflyer_devkey = "YOUR_APPSFLYER_DEV_KEY";

    private final static class AppsFlyerConversionListenerImpl implements AppsFlyerConversionListener {
        @Override
        public void onConversionDataSuccess(Map<String, Object> map) {

        }

        @Override
        public void onConversionDataFail(String s) {

        }

        @Override
        public void onAppOpenAttribution(Map<String, String> map) {

        }

        @Override
        public void onAttributionFailure(String s) {

        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues);
    }

    public static void initAppsFlyer(Activity activity) {

        String pkgName = Cocos2dxActivity.getContext().getPackageName();
        // Package names containing amazon or reborn turn on Android ID collection and supply the
        // id directly; all other packages turn off both IMEI and Android ID collection. Both
        // branches set the same customer user id.
        if (pkgName.contains("amazon") || pkgName.contains("reborn")) {
            AppsFlyerLib.getInstance().setCollectAndroidID(true);
            AppsFlyerLib.getInstance().setAndroidIdData(MetaInfo.getAndroidID());
            AppsFlyerLib.getInstance().setCustomerUserId(ALYAnalysis.getOpenId(Cocos2dxActivity.getContext()));
        }else {
            // clear IMEI and Android ID collection
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
            AppsFlyerLib.getInstance().setCustomerUserId(ALYAnalysis.getOpenId(Cocos2dxActivity.getContext()));
        }

        // The deep-link listener and dev key are registered before start, so AppsFlyer has them
        // when the session begins.
        AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListenerImpl());
        AppsFlyerLib.getInstance().init(appsflyer_devkey, new AppsFlyerConversionListenerImpl(), activity.getApplicationContext());
        AppsFlyerLib.getInstance().start(activity);
    }

    public static void loginEvent() {
        // Sends af_login with no event values.
        AppsFlyerLib.getInstance().logEvent(Cocos2dxActivity.getContext(), "af_login", null);
    }

    public void purchaseEvent(String orderId, String type, String price, String currency) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // price is parsed as a float, so "4.99" becomes 4.99f; a non-numeric or null price throws
        // before any event is logged.
        eventValue.put("af_revenue", Float.parseFloat(price));
        eventValue.put("af_currency", currency);
        eventValue.put("af_content_id", orderId);
        eventValue.put("af_content_type", type);

        AppsFlyerLib.getInstance().logEvent(Cocos2dxActivity.getContext(), "af_purchase", eventValue);
    }

    public static void shopEvent(String name, Hashtable<String, String> contentData) {
        // Entries are copied into a plain HashMap before sending, with values kept as the original
        // strings.
        Map dic = new HashMap();
        for (Map.Entry<String, String> data : contentData.entrySet()) {
            dic.put(data.getKey(), data.getValue());
        }

        AppsFlyerLib.getInstance().logEvent(Cocos2dxActivity.getContext(), name, dic);
    }

    public static void guideEvent(String name, String guideId) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The guide id goes under af_tutorial_id with the caller's event name.
        eventValue.put("af_tutorial_id", guideId);
        AppsFlyerLib.getInstance().logEvent(Cocos2dxActivity.getContext(), name, eventValue);
    }

    public void logEvent(String name, HashMap<String, Object> data) {
        // HolaLogImpl's event methods call logEvent through PluginAppsFlyer.getInstance(); here
        // the caller's map is copied, so AppsFlyer gets a separate map with the same keys and
        // values.
        Map dic = new HashMap();
        for (Map.Entry<String, Object> data2 : data.entrySet()) {
            dic.put(data2.getKey(), data2.getValue());
        }
        AppsFlyerLib.getInstance().logEvent(Cocos2dxActivity.getContext(), name, dic);
    }
}
