/*
 * Binds the MsSDK reward-video ad to the activity lifecycle and reports ad events back to the
 * game. Each lifecycle callback passes the inherited activity to MsSDK, and onStart also asks
 * PSSDK for privacy authorization the first time it runs. initAdModule, called after MsSDK
 * initialisation succeeds, creates the video ad and attaches both listeners; until then
 * isVideoReady is false and showVideo does nothing. Listener events turn into numeric results for
 * PluginMgr or a native load notice.
 */
package com.es.analytis;

import android.os.Bundle;
import android.util.Log;

import com.es.utils.JNIBridge;
import com.es.utils.MetaInfo;
import com.es.utils.PackageReflection;
import com.ms.sdk.MsRewardVideoAd;
import com.ms.sdk.MsSDK;
import com.ms.sdk.wrapper.video.MsRewardVideoAdListener;
import com.ms.sdk.wrapper.video.MsRewardVideoLoadCallback;
import com.ps.sdk.PSSDK;
import com.ps.sdk.entity.PrivacyAuthorizationResult;
import com.ps.sdk.tools.error.PrivacyAuthorizationException;

public class PluginAdsSDKImpl extends PluginAdsSDK {

	private static final String TAG = "PluginMsSDKImpl";

	/**
	 * Set right after the first privacy request, whatever its outcome, so the request is made at
	 * most once per instance; both callbacks are empty.
	 */
	private boolean isPrivacyShown = false;

	private MsRewardVideoAd mVideoAd;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		MsSDK.onCreate(activity);

		Log.d(TAG, "onCreate");
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");

		MsSDK.onStart(activity);

		//display pre-permission popup
		if (!isPrivacyShown) {
			// The product id comes from the string resource avidly_product_id, and the extra
			// string is the IMEI value from MetaInfo.
			String product_id = PackageReflection.getRClassStringRes("avidly_product_id");
			String opt_string = MetaInfo.getIMEI();

			PSSDK.setDebugable(true);
			PSSDK.requestPrivacyAuthorization(activity,
					product_id,
					opt_string,
					new PSSDK.RequestPrivacyAuthorizationCallBack() {
						@Override
						public void onRequestFail(PrivacyAuthorizationException e) {

						}

						@Override
						public void onRequestSuccess(PrivacyAuthorizationResult privacyAuthorizationResult) {

						}
					});
			isPrivacyShown = true;
		}
	}

	@Override
	public void onStop() {
		MsSDK.onStop(activity);

		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		MsSDK.onDestroy(activity);

		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onPause() {
		MsSDK.onPause(activity);

		Log.d(TAG, "onPause");
	}

	@Override
	public void onResume() {
		MsSDK.onResume(activity);

		Log.d(TAG, "onResume");
	}

	@Override
	public void onRestart() {
		MsSDK.onRestart(activity);

		Log.d(TAG, "onRestart");
	}

	@Override
	public void onBackPressed() {
		MsSDK.onBackPressed(activity);

		Log.d(TAG, "onBackPressed");
	}

	@Override
	public void initAdModule() {
		mVideoAd = MsRewardVideoAd.getInstance(activity);
		mVideoAd.setLoadCallback(new MsRewardVideoLoadCallbackImpl());
		mVideoAd.setVideoAdListener(new MsRewardVideoAdListenerImpl());
	}

	@Override
	public boolean isVideoReady() {
		// False before initAdModule has run as well as while no ad is loaded; the value is logged
		// on every call.
		boolean bValue = (mVideoAd != null && mVideoAd.isReady());
		Log.d(TAG, "isVideoReady = " + bValue);
		return bValue;
	}

	@Override
	public void showVideo(String placement) {
		// When no ad is ready the request is dropped and PluginMgr receives no result.
		if (isVideoReady()) {
			mVideoAd.show(placement);
		}
	}

	@Override
	public void showMediationDebugger() {
		Log.d(TAG, "showMediationDebugger");
	}

	class MsRewardVideoAdListenerImpl implements MsRewardVideoAdListener {

		@Override
		public void onVideoAdReward() {
			Log.d(TAG, "onVideoAdReward");
			// Results sent to PluginMgr: 1 displayed, 2 closed, 3 rewarded, 6 not rewarded; clicks
			// and show failures are only logged.
			PluginMgr.onAdsResult(3, "");
		}

		@Override
		public void onVideoAdClosed() {
			Log.d(TAG, "onVideoAdDisplayed");
			PluginMgr.onAdsResult(2, "");
		}

		@Override
		public void onVideoAdClicked() {
			Log.d(TAG, "onVideoAdClicked");
		}

		@Override
		public void onVideoAdShowFailed(String msg) {
			Log.d(TAG, "onVideoAdShowFailed: " + msg);
		}

		@Override
		public void onVideoAdDisplayed() {
			Log.d(TAG, "onVideoAdDisplayed");
			PluginMgr.onAdsResult(1, "");
		}

		@Override
		public void onVideoAdDontReward(String info) {
			Log.d(TAG, "onVideoAdDontReward");
			PluginMgr.onAdsResult(6, "");
		}
	}

	class MsRewardVideoLoadCallbackImpl implements MsRewardVideoLoadCallback {
		@Override
		public void onLoadSuccessed() {
			Log.d(TAG, "onLoadSuccessed");
			// Only a successful load reaches native code; a failed load is only logged.
			JNIBridge.nativeOnRewardedVideoLoadSuccess();
		}

		@Override
		public void onLoadFailed() {
			Log.d(TAG, "onLoadFailed");
		}
	}
}
