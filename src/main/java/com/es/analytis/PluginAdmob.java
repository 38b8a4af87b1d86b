/*
 * Connects a rewarded-video ad SDK to the game. init fetches the ad singleton on the UI thread and
 * maps each listener callback to a numeric result sent through PluginMgr.onAdsResult: clicked 1,
 * closed 2, reward granted 3, displayed 4, reward withheld 6. isVideoReady and showVideo rely on
 * the ad object that init created.
 */
package com.es.analytis;

import android.content.Context;
import android.content.Intent;

import com.up.ads.UPRewardVideoAd;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PluginAdmob implements PluginMgr.PluginListener {

	protected static String TAG = "PluginAdmob";
	private UPRewardVideoAd mVideoAd = null;
	
	public PluginAdmob(Context ctx) {

	}
	
	public void init(long admobReward) {

		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Assigned inside the posted runnable, so mVideoAd stays null, and isVideoReady
				// returns false, until the UI thread has run it.
				mVideoAd = UPRewardVideoAd.getInstance(Cocos2dxHelper.getActivity());
				mVideoAd.setUpVideoAdListener(new UPRewardVideoAdListener() {
					@Override
					public void onVideoAdClicked() {
						PluginMgr.onAdsResult(1, "");
					}

					@Override
					public void onVideoAdClosed() {
						PluginMgr.onAdsResult(2, "");
					}

					@Override
					public void onVideoAdDisplayed() {
						PluginMgr.onAdsResult(4, "");
					}

					@Override
					public void onVideoAdReward() {
						PluginMgr.onAdsResult(3, "");
					}

					@Override
					public void onVideoAdDontReward(String reason) {
						// The reason text is dropped; native code gets only code 6 with an empty
						// extra.
						PluginMgr.onAdsResult(6, "");
					}
				});
			}
		});
		
	}

	public boolean isAdmobReady() {
		return false;
	}

	public void loadAdmob() {

	}

	public void showAdmob() {

	}

	public boolean isVideoReady() {
		if (mVideoAd != null) {
			return mVideoAd.isReady();
		}
		return false;
	}

	public void loadVideo() {
	}

	public void showVideo(final String scene) {
		// When no video is ready the call does nothing and reports no result.
		if(isVideoReady()){
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mVideoAd.show(scene);
				}
			});
			return;
		}
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

}
