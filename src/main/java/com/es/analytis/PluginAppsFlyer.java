/*
 * Static helpers that start AppsFlyer tracking and send named events with value maps.
 * initAppsFlyer chooses how the user is identified from the package name and then starts tracking,
 * so it is meant to run before the event methods.
 */
package com.es.analytis;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.es.utils.MetaInfo;
import com.norbelor.sdk.HolaAnalysis;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PluginAppsFlyer  
{
	public static final String appsflyer_devkey = "YOUR_APPSFLYER_DEV_KEY";
	
	public static void initAppsFlyer(Activity activity)
	{
		// A package name containing "amazon" supplies the Android ID; any other build turns off
		// IMEI and Android ID collection and uses the openId as the customer user ID.
		if (Cocos2dxActivity.getContext().getPackageName().indexOf("amazon") != -1) {
			AppsFlyerLib.getInstance().setAndroidIdData(
					MetaInfo.getAndroidID());
		} else {
			AppsFlyerLib.getInstance().setCollectIMEI(false);
			AppsFlyerLib.getInstance().setCollectAndroidID(false);
			AppsFlyerLib.getInstance().setCustomerUserId(HolaAnalysis.getOpenId(Cocos2dxActivity.getContext()));
		}
		AppsFlyerLib.getInstance().startTracking(activity.getApplication(),appsflyer_devkey);
	}
	
	public static void loginEvent()
	{
		// Sent with no event values.
		AppsFlyerLib.getInstance().trackEvent(Cocos2dxActivity.getContext(), "af_login", null);
	}
	
	public static void purchaseEvent(String price, String currency)
	{
		Map<String,Object> eventValue = new HashMap<String,Object>();
		// The price string must parse as a float, for example "0.99" becomes 0.99f; other text
		// throws NumberFormatException to the caller.
		eventValue.put("af_revenue", Float.parseFloat(price));
		eventValue.put("af_currency", currency);
		AppsFlyerLib.getInstance().trackEvent(Cocos2dxActivity.getContext(), "af_purchase", eventValue);
	}
	
	public static void shopEvent(String event, Hashtable<String,String> attrib)
	{
		Map<String,Object> eventValue = new HashMap<String,Object>();
		// Copies the String pairs into a Map<String,Object> because trackEvent takes values of
		// that type.
		Iterator<Map.Entry<String,String>> iter = attrib.entrySet().iterator(); 
		while (iter.hasNext()) { 
			Map.Entry<String,String> entry = iter.next(); 
			eventValue.put(entry.getKey(), entry.getValue());
		}
		AppsFlyerLib.getInstance().trackEvent(Cocos2dxActivity.getContext(), event, eventValue);
	}
	
	public static void guideEvent(String event, String tutorialId)
	{
		Map<String,Object> eventValue = new HashMap<String,Object>();
		// The tutorial ID goes under the single key "af_tutorial_id", while the event name comes
		// from the caller.
		eventValue.put("af_tutorial_id", tutorialId);
		AppsFlyerLib.getInstance().trackEvent(Cocos2dxActivity.getContext(), event, eventValue);
	}
}
