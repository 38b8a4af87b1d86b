// Stand-in for the UPAds SDK's privacy consent types (com.up.ads.tool), not served here.
package com.up.ads.tool;

public class AccessPrivacyInfoManager {
    public enum UPAccessPrivacyInfoStatusEnum {
        UPAccessPrivacyInfoStatusAccepted
    }
}
