/*
 * A plain holder of public, mutable fields with no checks and no defaults beyond Java's own: null,
 * 0 and false until set.
 */
package com.zaltavik.analysis.core;

import java.util.Map;

/**
 * The SDK's settings and ids, held by SdkCore and read by the uploaders and reporters.
 */
public class SdkConfig {
    public String channelId;
    public String productId;
    public String userId;
    public String customerId;
    public String staToken;
    public int appVersion;
    public int versionCode;
    public String versionName;
    public long lastCheckInTime;
    public boolean disableAccessPrivacy;
    public Map<String, Object> configMap;
    public Map<String, String> extraParams;
}
