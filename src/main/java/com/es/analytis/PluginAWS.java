/*
 * Wraps Amazon Mobile Analytics in a lazily created singleton. initAWS builds the shared manager
 * from string resources, and every other method does nothing until that has succeeded. Attribute,
 * event and submit calls are posted to the Cocos2dx activity's UI thread. The lifecycle callbacks,
 * driven by PluginMgr, pause and resume the session directly, and pausing also flushes queued
 * events.
 */
package com.es.analytis;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.quaviro.scape.android.free.R;

import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PluginAWS implements PluginMgr.PluginListener {
	
	static private PluginAWS instance = null;
	
	/**
	 * Creates the instance on first use; all calls share it.
	 */
	static public PluginAWS getInstance(){
		if(instance == null){
			instance = new PluginAWS();
		}
		
		return instance;
	}
	
	
	/**
	 * Static and shared by all callers; stays null if initialization fails, which turns the other
	 * methods into no-ops.
	 */
	private static MobileAnalyticsManager analytics = null;
	public void initAWS(Context context){
		try {
			analytics = MobileAnalyticsManager.getOrCreateInstance(
					context,
					context.getString(R.string.aws_appid),
					context.getString(R.string.aws_poolid)
			);
			

	    } catch (InitializationException ex) {
	        // On failure analytics stays as it was, so a failed first call leaves events
	        // unrecorded.
	        Log.e("PluginAWS", "Failed to initialize Amazon Mobile Analytics", ex);
	    }
	}
	
	
	public void setPluginParam(final String key, final String value ){
		
		if(analytics == null){
			return;
		}
		
		// The attribute is added later on the UI thread, so the method returns before it takes
		// effect.
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				analytics.getEventClient().addGlobalAttribute(key, value);
			}
		});
		
		return;
	}
	
public void logEvent(final String eventId){
		
		if(analytics == null){
			return;
		}
		
		
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AnalyticsEvent event = analytics.getEventClient().createEvent(eventId);	
				
				analytics.getEventClient().recordEvent(event);
			}
		});
		
		return;
	}

public void logEvent(final String eventId, final String msg){
	
	if(analytics == null){
		return;
	}

	Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
		
		@Override
		public void run() {
			AnalyticsEvent event = analytics.getEventClient().createEvent(eventId);
			
			// The attribute is named after the event itself, so logEvent("level", "5") records
			// event "level" with attribute level=5.
			event.addAttribute(eventId, msg);
			
			analytics.getEventClient().recordEvent(event);
		}
	});
	
	return;
}
	
public void logEvent(final String eventId, final Hashtable<String,String> cpInfo){
		
		if(analytics == null){
			return;
		}

		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AnalyticsEvent event = analytics.getEventClient().createEvent(eventId);
				
				// Each table entry becomes one attribute on the same event.
				for(String str : cpInfo.keySet()){
					event.addAttribute(str, cpInfo.get(str));
				}
				
				analytics.getEventClient().recordEvent(event);
			}
		});
		

		
		return;
	}
	
	public void submitEvents(){
		
		if(analytics == null){
			return;
		}
		
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				analytics.getEventClient().submitEvents();
			}
		});
		
		
	}
	
	@Override
	public void onResume() {
		if(analytics != null){
			analytics.getSessionClient().resumeSession();
		}
	}

	@Override
	public void onPause() {
		if(analytics != null){
			analytics.getSessionClient().pauseSession();
			// Queued events are sent each time the app pauses, not only when submitEvents is
			// called.
			analytics.getEventClient().submitEvents();
		}
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

}
