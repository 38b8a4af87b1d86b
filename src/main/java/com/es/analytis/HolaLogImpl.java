/*
 * Routes game analytics, login and report calls to the ALYAnalysis, AppsFlyer, ZFLog and
 * duration-report SDKs, and drives SDK start-up. init starts ALYAnalysis, whose success callback
 * passes on the AppsFlyer UID and runs the UMP consent check. Once consent allows ads, initAdSDK
 * starts MsSDK a single time and then calls PluginAdsSDK's initAdModule. holaLogEvent sends to
 * both ALYAnalysis and AppsFlyer, while holaLogEventTASDK and holaLogEventAppsFlyer each send to
 * one of them.
 */
package com.es.analytis;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.duration.DurationReport;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.zflog.ZFLogReport;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ms.sdk.MsSDK;
import com.ms.sdk.listener.MsSdkInitializationListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class HolaLogImpl extends HolaLog {
	private static String TAG = HolaLogImpl.class.getSimpleName();

	/**
	 * Last user id pushed to DurationReport; it is written inside the UI-thread Runnable, so a
	 * repeat id is skipped only after that Runnable has run.
	 */
	private String lastSetUserId = "";

	private ConsentInformation consentInformation = null;
	/**
	 * Lets initAdSDK run at most once, even though both the consent callback and checkUMP's direct
	 * check may call it.
	 */
	private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

	@Override
	public void holaSetParams(final String type, final HashMap<String, Object> paramsMap) {
		if (mainActivity == null) {
			return;
		}

		if (type.equals("report")) {
			String userId = (String) paramsMap.get("UserId");
			if (!userId.equals(lastSetUserId)) {
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						lastSetUserId = userId;
						DurationReport.setParam(null, null, userId, null);
					}
				});
			}
		}
	}

	@Override
	public void holaLogEvent(String name, HashMap<String, Object> paramsMap) {
		// With no parameters the name-only call is used; otherwise each value becomes text through
		// String.valueOf (null becomes "null") and each key is cast to String.
		if (paramsMap.size() == 0) {
			ALYAnalysis.log(name);
		} else {
			Map<String, String> params = new HashMap<String, String>();

			Iterator iterator = paramsMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				params.put((String) entry.getKey(), String.valueOf(entry.getValue()));
			}

			ALYAnalysis.log(name, params);
		}

		PluginAppsFlyer.getInstance().logEvent(name, paramsMap);
		// For T0B, parameter A is parsed as an int, and multiples of 5 from 5 to 60 also log a
		// milestone: A=15 sends level_15 with the same parameters, while A=17 sends nothing more.
		// A missing A becomes "null" and parseInt throws NumberFormatException.
		if (name.compareTo("T0B") == 0) {
			String indexStr = String.valueOf(paramsMap.get("A"));
			int index = Integer.parseInt(indexStr);
			if (index == 5 || index == 10 || index == 15 || index == 20 ||
				index == 25 || index == 30 || index == 35 || index == 40 ||
				index == 45 || index == 50 || index == 55 || index == 60) {
				String eventName = String.format("level_%d", index);
				PluginAppsFlyer.getInstance().logEvent(eventName, paramsMap);
			}
		}
	}

	@Override
	public void holaLogEventAppsFlyer(String name, HashMap<String, Object> paramsMap) {
		PluginAppsFlyer.getInstance().logEvent(name, paramsMap);

		// Same T0B milestone rule as holaLogEvent, without the ALYAnalysis log.
		if (name.compareTo("T0B") == 0) {
			String indexStr = String.valueOf(paramsMap.get("A"));
			int index = Integer.parseInt(indexStr);
			if (index == 5 || index == 10 || index == 15 || index == 20 ||
					index == 25 || index == 30 || index == 35 || index == 40 ||
					index == 45 || index == 50 || index == 55 || index == 60) {
				String eventName = String.format("level_%d", index);
				PluginAppsFlyer.getInstance().logEvent(eventName, paramsMap);
			}
		}
	}

	@Override
	public void holaLogEventTASDK(String name, HashMap<String, Object> paramsMap) {
		if (paramsMap.size() == 0) {
			ALYAnalysis.log(name);
		} else {
			Map<String, String> params = new HashMap<String, String>();

			Iterator iterator = paramsMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				params.put((String) entry.getKey(), String.valueOf(entry.getValue()));
			}

			ALYAnalysis.log(name, params);
		}
	}

	@Override
	public void holaLoginEvent(String uid, String openId, String openKey) {
		// A null or empty openId is reported as a guest login; otherwise uid, openId and openKey
		// go to the Facebook login report.
		if (openId == null || openId.length() <= 0) {
			ALYLogin.guestLogin(uid);
		} else {
			ALYLogin.facebookLogin(uid, openId, openKey);
		}
	}

	@Override
	public void logReport(String Dim, String Key, String Value) {
		ZFLogReport.logReport(Dim, Key, Value);
	}

	@Override
	public void setCustomerId(String customerId) {
		ALYAnalysis.setCustomerId(customerId);
	}

	@Override
	public void init(final Activity activity, String appId, String channel) {
		// The AppsFlyer UID is read before ALYAnalysis starts and handed over only on success;
		// onFail is empty, so on failure neither the id nor the consent check follows.
		final String afId = AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
		ALYAnalysis.init(activity, appId, channel, new ALYAnalysis.TasdkinitializdListener() {
			@Override
			public void onSuccess(String s) {
				ALYAnalysis.setAFId(afId);
				checkUMP(activity);
			}

			@Override
			public void onFail(String s) {

			}
		});

		// Firebase analytics storage is marked granted here regardless of the UMP result; the app
		// instance id reaches ALYAnalysis only if its task succeeds.
		HashMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentHashMap = new HashMap<>();
		consentHashMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
		FirebaseAnalytics.getInstance(activity).setConsent(consentHashMap);

		FirebaseAnalytics.getInstance(activity).getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (task.isSuccessful()) {
					ALYAnalysis.setFirebaseId(task.getResult());
				}
			}
		});
	}

	private void checkUMP(Activity activity) {

		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.build();

		consentInformation = UserMessagingPlatform.getConsentInformation(activity);
		// The update is asynchronous: on success the form is shown if required, and ads start once
		// canRequestAds is true; on failure only a warning is logged.
		consentInformation.requestConsentInfoUpdate(
				activity,
				params,
				() -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,formError -> {
					if (formError != null) {
						Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
					}

					if (consentInformation.canRequestAds()) {
						initAdSDK(activity);
					}
				}),
				formError -> {
					Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
				});
		// Also checked at once, so consent already stored can start ads without waiting for the
		// update.
		if (consentInformation.canRequestAds()) {
			initAdSDK(activity);
		}
	}

	private void initAdSDK(Activity activity) {
		// getAndSet returns the previous value, so only the first caller sees false and goes on.
		if (isMobileAdsInitializeCalled.getAndSet(true)) {
			return;
		}
		MsSDK.init(activity, new MsSdkInitializationListener() {
			@Override
			public void onInitializationSuccess() {
				Log.d(TAG,"onInitializationSuccess");
				PluginAdsSDK.getInstance().initAdModule();
			}

			@Override
			public void onInitializationFail(String s) {
				Log.d(TAG,"onInitializationFail: " + s);
			}
		});
	}

	@Override
	public String getOpenId(Context context) {
		return ALYAnalysis.getOpenId(context);
	}
}
