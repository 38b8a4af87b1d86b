/*
 * Bridges static calls from a Unity game to HolaAnalysis, HolaPay and HolaLogin, converting string
 * arguments into the types those APIs take. An Activity is needed: ensureActivity first reads the
 * Unity player's static Activity field by reflection, then falls back to the framework's
 * foreground Activity, and keeps the result in ActivityHolder's weak reference. initTrace stores
 * the game object and function names and starts analytics only once an Activity is found.
 * findUnityPlayer also looks for a UnityPlayer instance and its UnitySendMessage method, which
 * sendUnityMessage uses with the stored names to post JSON back to the game.
 */
package com.norbelor.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.norbelor.account.HolaLogin;
import com.norbelor.pay.HolaPay;
import com.norbelor.sdk.HolaAnalysis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class UPTraceProxy  extends ActivityHolder {

	/**
	 * The Unity target object and callback name given to UnitySendMessage; set by initTrace.
	 */
	private static String gameObjectName;
	private static String gameFunctionName;

	/**
	 * Set together by findUnityPlayer, only when both the player instance and its UnitySendMessage
	 * method are found; null until then.
	 */
	private static Object unityPlayer;
	private static Method unitySendMessageMethod;
	
	public static void initTrace(String gameObjectName, String gameFunctionName,String appId, String appKey, int zone) {
		log(TAG, "iniSDK, sGameObjectName :" + gameObjectName );
		log(TAG, "iniSDK, sGameFunctionName :" + gameFunctionName );
		
		setGameObjectName( gameObjectName );
		setGameFunctionName( gameFunctionName );

		// initWithZone takes a Context, so without an Activity the SDK is not started and only a
		// failure line is logged.
		ensureActivity();
		if ( getActivity() != null ){
			HolaAnalysis.initWithZone(getActivity(), appId, appKey, zone);
			Log.i(TAG, "---- unity iniAndroidSDK("+appId+","+appKey+","+zone+") Susscess-----");
		}else{
			Log.i(TAG, "---- unity iniAndroidSDK("+appId+","+appKey+","+zone+") Fail-----");
		}
		
	}

	/**
	 * Expects JSON such as {"array":[{"k":"level","v":"3"},{"k":"mode","v":""}]}, which gives the
	 * map {level=3} because pairs with an empty key or value are dropped and a repeated key keeps
	 * its last value. Null or empty input, a missing or empty array, or a non-object element logs
	 * nothing; if every pair is dropped, the event is still logged with an empty map.
	 */
	public static void logMap(String eventId, String mapString) {
		if (!TextUtils.isEmpty(mapString)) {
			try {
				Map<String, String> param = new HashMap<String, String>();
				JSONObject obj = new JSONObject(mapString);
				JSONArray eventArray = obj.optJSONArray("array");
				if (eventArray != null && eventArray.length() > 0) {
					for (int i = 0; i < eventArray.length(); i++) {
						JSONObject subObj = eventArray.getJSONObject(i);
						String key = subObj.optString("k");
						String v = subObj.optString("v");
						if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(v)) {
							param.put(key, v);
						}
					}
					HolaAnalysis.log(eventId, param);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void logString(String eventId, String parameters) {
		HolaAnalysis.log(eventId, parameters);
	}

	public static void logKey(String keyValue) {
		HolaAnalysis.log(keyValue);
	}

	public static void countKey(String keyValue) {
		HolaAnalysis.count(keyValue);

	}

	// 禁用隐私方法
	public static void disableAccessPrivacyInformation() {
		HolaAnalysis.disableAccessPrivacyInformation();
	}

	public static void setCustomerId(String customerId) {
		HolaAnalysis.setCustomerId(customerId);
	}

	public static String getCustomerId() {
		return HolaAnalysis.getCustomerId();
	}

	public static String getOpenId() {
		// Retries the Activity lookup once if none is stored and passes the application context;
		// returns an empty string, not null, when no Activity can be found.
		Activity a = getActivity();
		if (a == null) {
			ensureActivity();
			a = getActivity();
		}

		if (a != null) {
			return HolaAnalysis.getOpenId(a.getApplicationContext());
		}
		Log.i(TAG, "Fail to Call getOpenId(), because of the activity object is not got.");
		return "";
	}

	public static String getUserId() {
		// The Activity is only checked, never used here: getUserId is called once any Activity is
		// held, and otherwise an empty string is returned.
		if (getActivity() == null) {
			ensureActivity();
		}

		if (getActivity() != null) {
			return HolaAnalysis.getUserId();
		}
		Log.i(TAG, "Fail to Call getUserId(), because of the activity object is not got.");
		return "";
	}

	public static void logPaymentWithServer(String gamePlayerId, String serverChannel, String original, String signature) {
		HolaPay.logPaymentWithServer(gamePlayerId, serverChannel, original, signature);
	}

	public static void logPayment(String gamePlayerId, String original, String signature) {
		HolaPay.logPayment(gamePlayerId, original, signature);
	}

	public static void guestLogin(String userId) {
		HolaLogin.guestLogin(userId);
	}

	public static void facebookLogin(String userId, String facebookId, String profileName) {
		HolaLogin.facebookLogin(userId, facebookId, profileName);
	}

	public static void twitterLogin(String userId, String twitterId, String twitterName, String profileName) {
		// Null, empty or non-numeric twitterId text such as "abc" leaves the id at 0, and the
		// login is still passed on.
		long tId = 0;
		if (!TextUtils.isEmpty(twitterId)) {
			try {
				tId = Long.parseLong(twitterId);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		HolaLogin.twitterLogin(userId, tId, twitterName, profileName);
	}

	public static void portalLogin(String userId, String email) {
		HolaLogin.portalLogin(userId, email);
	}

	/**
	 * Tries the Unity player first and uses the foreground Activity only if that finds none;
	 * setActivity ignores null, so a failed lookup never overwrites an Activity already stored.
	 */
	private static void ensureActivity() {
		if (getActivity() == null) {
			findUnityPlayer();
		}
		if (getActivity() == null) {
			Activity activity = getCurrentActivity();
			setActivity(activity);
		}
	}

	@SuppressWarnings("rawtypes")
	private static void findUnityPlayer() {
		try {
			log(TAG, "try to load UnityPlayer");
			final String UNITY_PLAYER_CLASS_NAME = "com.unity3d.player.UnityPlayer";

			Class unityPlayerClass = Class.forName(UNITY_PLAYER_CLASS_NAME);
			if (unityPlayerClass != null) {
				log(TAG, "try to get currentActivity");

				// The null receiver works because the field is static; if the field is absent,
				// getDeclaredField throws and the outer catch ends the whole lookup.
				Field currentActivityField = unityPlayerClass.getDeclaredField("currentActivity");
				currentActivityField.setAccessible(true);
				Object currentActivity = currentActivityField.get(null);

				if (currentActivity != null && currentActivity instanceof Activity) {
					log(TAG, "find the currentActivity");
					Activity activity = (Activity) currentActivity;
					setActivity(activity);
				} else {
					// Used when currentActivity is null or not an Activity: takes the first
					// declared field whose declared type is exactly android.app.Activity and reads
					// it statically, so a field typed as a subclass does not match.
					log(TAG, "will find the currentActivity in all fields.");
					Field[] fields = unityPlayerClass.getDeclaredFields();
					if (fields != null) {
						for (Field field : fields) {
							String typeClassName = field.getType().getName();
							log(TAG, typeClassName);
							if (typeClassName.equals("android.app.Activity")) {
								field.setAccessible(true);
								Activity activity = (Activity) field.get(null);
								setActivity(activity);
								log(TAG, "has found the currentActivity");
								break;
							}
						}// end for
					}
				}

				Object unityPlayerObj = null;
				Activity activity = getActivity();
				if (activity != null) {
					log(TAG, "will find the avail unityplayer object.");

					// Walks the Activity's class and each superclass; break leaves only the field
					// loop, so the walk goes on upward and a later match overwrites the earlier
					// one, and a failure on one class only skips that class.
					Class<? extends Activity> actClz = activity.getClass();
					while (actClz != null) {
						try {
							Field[] fields = actClz.getDeclaredFields();
							if (fields != null) {
								for (Field field : fields) {
									String typeClassName = field.getType().getName();

									if (UNITY_PLAYER_CLASS_NAME.equals(typeClassName)) {
										field.setAccessible(true);
										unityPlayerObj = field.get(activity);
										log(TAG, "has found the unityplayer object: " + unityPlayerObj);
										break;
									}
								}
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
						actClz = (Class<? extends Activity>) actClz.getSuperclass();
					}

					// Player and method are stored together, only on a method-name match;
					// otherwise both keep their earlier values.
					if (unityPlayerObj != null) {
						log(TAG, "try to find the unityplayer UnitySendMessage method");
						Method[] methods = unityPlayerObj.getClass().getDeclaredMethods();
						if (methods != null) {
							for (Method m : methods) {
								if (m.getName().equals("UnitySendMessage")) {
									m.setAccessible(true);
									setUnitySendMessageMethod(m);
									setUnityPlayer(unityPlayerObj);
									log(TAG, "has found the unityplayer UnitySendMessage method:"
											+ getUnitySendMessageMethod());
									return;
								}
							}
						}
					}
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static void setGameObjectName(String gameObjectName) {
		UPTraceProxy.gameObjectName = gameObjectName;
	}
	private static String getGameObjectName() {
		return UPTraceProxy.gameObjectName;
	}
	private static void setGameFunctionName(String gameFunctionName) {
		UPTraceProxy.gameFunctionName = gameFunctionName;
	}

	private static void setUnityPlayer(Object obj) {
		UPTraceProxy.unityPlayer = obj;
	}

	private static Object getUnityPlayer() {
		return UPTraceProxy.unityPlayer;
	}

	private static void setUnitySendMessageMethod(Method method) {
		UPTraceProxy.unitySendMessageMethod = method;
	}

	private static Method getUnitySendMessageMethod() {
		return UPTraceProxy.unitySendMessageMethod;
	}

	/**
	 * For method "onInit", msg "ok" and cpadsid "7" it sends a JSON object with function onInit,
	 * message ok and cpadsid 7 to the stored game object and function, and a null argument leaves
	 * its key out. It does nothing if UnitySendMessage was never found and only prints any
	 * failure.
	 */
	private void sendUnityMessage(String method, String msg, String cpadsid) {
		Method m = getUnitySendMessageMethod();
		if (m != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("function", method);
				json.put("message", msg);
				json.put("cpadsid", cpadsid);
				String message = json.toString();
				m.invoke(getUnityPlayer(), gameObjectName, gameFunctionName, message);
				log(TAG, "invokeUnitySendMessage :" + message);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
