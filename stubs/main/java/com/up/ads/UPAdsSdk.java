// Stand-in for the UPAds SDK's entry point (com.up.ads), not served here: init loads a reward
// video, and the consent status given is kept for getAccessPrivacyInfoStatus.
package com.up.ads;

import android.content.Context;

import com.up.ads.tool.AccessPrivacyInfoManager;

public class UPAdsSdk {
    public enum UPAdsGlobalZone {
        UPAdsGlobalZoneForeign
    }

    private static AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum privacyStatus;

    public static void init(Context context, UPAdsGlobalZone zone) {
        System.out.println("UPAdsSdk.init(" + context.getPackageName() + ", " + zone + ")");
        UPRewardVideoAd.loaded = true;
    }

    public static void updateAccessPrivacyInfoStatus(Context context,
            AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum status) {
        System.out.println("UPAdsSdk.updateAccessPrivacyInfoStatus(" + status + ")");
        privacyStatus = status;
    }

    /** The status last given to updateAccessPrivacyInfoStatus, null when none was. */
    public static AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum getAccessPrivacyInfoStatus() {
        return privacyStatus;
    }
}
