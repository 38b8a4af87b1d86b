// Stand-in for the UPAds SDK's reward video (com.up.ads), not served here: one ad is loaded by
// UPAdsSdk.init; show plays it (displayed, reward, closed) and uses it up.
package com.up.ads;

import android.app.Activity;

import com.up.ads.wrapper.video.UPRewardVideoAdListener;

public class UPRewardVideoAd {
    private static UPRewardVideoAd instance;
    static boolean loaded;
    private UPRewardVideoAdListener listener;

    public static UPRewardVideoAd getInstance(Activity activity) {
        if (instance == null) {
            instance = new UPRewardVideoAd();
        }
        return instance;
    }

    public void setUpVideoAdListener(UPRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return loaded;
    }

    public void show(String scene) {
        System.out.println("UPRewardVideoAd.show(" + scene + "), loaded: " + loaded);
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.onVideoAdDisplayed();
            listener.onVideoAdReward();
            listener.onVideoAdClosed();
        }
    }
}
