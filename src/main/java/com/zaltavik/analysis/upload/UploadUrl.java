/*
 * Builds server addresses and lets the analysis.server system property send them to another origin
 * while keeping each path and query. With the property unset or empty, addresses pass through
 * unchanged.
 */
package com.zaltavik.analysis.upload;

import android.text.TextUtils;

import java.net.URI;

/**
 * Addresses of the SDK's servers. The system property analysis.server (for example
 * http://127.0.0.1:18090) replaces the scheme, host and port of every address; the paths stay.
 */
public class UploadUrl {
    public static final String SERVER_PROPERTY = "analysis.server";

    /** Where the event batches go. */
    public static String getUrl() {
        return withServer("https://event.analysis.example/sdk/v1/events");
    }

    /** url with the scheme, host and port of the analysis.server setting, when it is set. */
    public static String withServer(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        URI base = URI.create(server);
        URI u = URI.create(url);
        return base.getScheme() + "://" + base.getRawAuthority() + u.getRawPath()
                + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
    }
}
