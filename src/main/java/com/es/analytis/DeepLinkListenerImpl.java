/*
 * Receives the AppsFlyer deep-link result and forwards its outcome to native code as custom events
 * through JNIBridge, logging each case. It is registered in PluginAppsFlyerImpl.initAppsFlyer
 * through subscribeForDeepLink.
 */
package com.es.analytis;

import android.util.Log;

import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.es.utils.JNIBridge;

public class DeepLinkListenerImpl implements DeepLinkListener {
	private static final String LOG_TAG = DeepLinkListenerImpl.class.getSimpleName();

	@Override
	public void onDeepLinking(DeepLinkResult deepLinkResult) {

		DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
		if (dlStatus == DeepLinkResult.Status.FOUND) {

			JNIBridge.dispatchCustomEvent("AFSDKDeepLinkResultStatusFound", "1");
			Log.d(LOG_TAG, "DeepLinkResult: found");

			DeepLink deepLinkObj = deepLinkResult.getDeepLink();
			// If getDeepLink() returns null, toString() throws NullPointerException, and the catch
			// sends ConversionDataFail with String.valueOf, which gives the text "null".
			try {
				JNIBridge.dispatchCustomEvent("ConversionDataSuccess", deepLinkObj.toString());
				Log.d(LOG_TAG, "The DeepLink data is: " + deepLinkObj.toString());
			} catch (Exception e) {
				JNIBridge.dispatchCustomEvent("ConversionDataFail", String.valueOf(deepLinkObj));
				Log.d(LOG_TAG, "DeepLink data came back null");
			}
		} else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
			JNIBridge.dispatchCustomEvent("AFSDKDeepLinkResultStatusNotFound", "0");
			Log.d(LOG_TAG, "DeepLinkResult: not found");
		} else {
			// Any status other than FOUND or NOT_FOUND lands here, and the error's text is the
			// event value.
			DeepLinkResult.Error deepLinkError = deepLinkResult.getError();
			JNIBridge.dispatchCustomEvent("AFSDKDeepLinkResultStatusFailure", deepLinkError.toString());
			Log.d(LOG_TAG, "There was an error getting Deep Link data: " + deepLinkError.toString());
		}

	}
}
