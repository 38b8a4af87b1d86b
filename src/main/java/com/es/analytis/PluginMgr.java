/*
 * A static facade that sends analytics events to PluginAWS, ad requests to a single PluginAdmob,
 * and game events to HolaAnalysis, copying some of them to AppsFlyer. It passes activity lifecycle
 * calls on to each registered listener in the order they were added. Ad results return to native
 * code through nativeOnAdmobResult on the GL thread.
 */
package com.es.analytis;

import android.content.Intent;

import com.norbelor.account.HolaLogin;
import com.norbelor.sdk.HolaAnalysis;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class PluginMgr {
	static final String TAG = "PluginMgr";
	/**
	 * Insertion order fixes the callback order, and adding the same listener twice has no effect.
	 */
	protected static Set<PluginListener> sListeners = new LinkedHashSet<>();

	public static void setPluginParam(String key, String value ){
		PluginAWS.getInstance().setPluginParam(key, value);
	}
	
	private static PluginAdmob admob = null;
	public static void initAdmob(long admobReward){
		// needAdmob always returns true, so each call builds and registers a new ad plugin.
		if (needAdmob()) {
			admob = new PluginAdmob(Cocos2dxActivity.getContext());
			admob.init(admobReward);
			addListener(admob);
		}
	}
	
	public static void initPlugins() {
		
	}
	
	public static void addListener(PluginListener listener){
		sListeners.add(listener);
	}
	
	//lifecycle events
	
	public static void onResume() {
		for(PluginListener listener : sListeners){
			listener.onResume();
		}
	}
	
	public static void onPause() {
		for(PluginListener listener : sListeners){
			listener.onPause();
		}
	}
	
	public static void onDestroy() {
		for(PluginListener listener : sListeners){
			listener.onDestroy();
		}
	}
	
	/**
	 * Listener return values are ignored; the result is always true.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		for(PluginListener listener : sListeners){
			listener.onActivityResult(requestCode, resultCode, data);
		}
		
		return true;
	}
	
	public static void logEvent(String eventId){
		PluginAWS.getInstance().logEvent(eventId);
	}
	
	public static void logEvent(String  eventId, String msg){
		PluginAWS.getInstance().logEvent(eventId, msg);
	}
	
	public static void logEvent(String eventId, Hashtable<String, String> cpInfo){
		PluginAWS.getInstance().logEvent(eventId, cpInfo);
	}
	
	public static void submitEvents(){
		PluginAWS.getInstance().submitEvents();
	}

	static public native void nativeOnAdmobResult(int result, String cuID);
	
	static void onAdsResult(final int resultCode, final String extra) {
		try {
			// The result is delivered on the GL thread; if that path throws NullPointerException,
			// the native call runs directly on the current thread.
			Cocos2dxHelper.runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					nativeOnAdmobResult(resultCode, extra);
				}
			});
		}catch (NullPointerException e) {
			nativeOnAdmobResult(resultCode, extra);
		}
	}
	
	private static boolean needAdmob() {
		return true;
	}
	
	/**
	 * admob is only set by initAdmob, so this and the delegates below need that call to have
	 * happened first.
	 */
	static boolean isAdmobReady(){
		return admob.isAdmobReady();
	}
	
	static void showAdmob(){
		admob.showAdmob();
	}
	
	static void loadAdmob(){
		admob.loadAdmob();
	}
	
	static boolean isVideoReady(){
		return admob.isVideoReady();
	}
	
	static void showVideo(String scene){
		admob.showVideo(scene);
	}
	
	static void loadVideo(){
		admob.loadVideo();
	}
	
	static void holaLogEvent(String event){
		HolaAnalysis.log(event);
	}
	
	static void holaLogEvent(String event, String val){
		HolaAnalysis.log(event, val);
		// Any event name containing "T0A" is also sent to AppsFlyer as a tutorial event.
		if (event.indexOf("T0A")!=-1) PluginAppsFlyer.guideEvent(event, val);
	}
	
	static void holaLogEvent(String event, Hashtable<String, String> attrib){
		HolaAnalysis.log(event, attrib);
		// compareTo(...)==0 tests for an exact match; "T0D" is always forwarded, while "T0B" is
		// forwarded only when attribute "A" is "3".
		if (event.compareTo("T0D")==0) PluginAppsFlyer.shopEvent(event, attrib);
		else if (event.compareTo("T0B")==0&&attrib.get("A").equals("3")) PluginAppsFlyer.shopEvent(event, attrib);
	}
	
	static void holaLoginEvent(String sender, String openId, String icon){
		// A non-empty openId selects the Facebook login; null or empty falls back to guest login.
		if(openId!=null&&openId.length()>0)
			HolaLogin.facebookLogin(sender, openId, icon);
		else HolaLogin.guestLogin(sender);
	}
	
	public interface PluginListener{
		void onResume();
		void onPause();
		void onDestroy();
		boolean onActivityResult(int requestCode, int resultCode, Intent data);
	}

}
