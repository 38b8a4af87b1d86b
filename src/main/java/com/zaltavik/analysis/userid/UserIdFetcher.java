/*
 * A BaseRequest that is its own callback. requestUserId sends one form POST, and onResponse reads
 * userId from a 200 JSON answer, storing it in config.staToken and passing it to
 * SdkCore.setUserId. start schedules the retry runnable on SdkCore's handler. Each run, while
 * config.userId is still empty, fires another request and schedules itself again, so the loop
 * stops by itself once an id is set. Tries that overlap a running request are dropped by execute.
 */
package com.zaltavik.analysis.userid;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zaltavik.analysis.core.SdkConfig;
import com.zaltavik.analysis.core.SdkCore;
import com.zaltavik.analysis.request.BaseRequest;
import com.zaltavik.analysis.request.RequestCallback;
import com.zaltavik.analysis.upload.UploadUrl;
import com.zaltavik.analysis.utils.AppInfo;
import com.zaltavik.analysis.utils.LogUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the user id, answered as {"userId":"..."}, and hands it to SdkCore. Once
 * started, asks again every RETRY_DELAY_MS while there is none.
 */
public class UserIdFetcher extends BaseRequest implements RequestCallback {
    private static final long RETRY_DELAY_MS = 30000;
    /**
     * Guarded by the synchronized start, so the retry loop is scheduled at most once per instance.
     */
    private boolean started;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // Checked when the timer fires rather than when it was scheduled, so an id that
            // arrived in the meantime ends the loop without another request.
            if (shouldRetry()) {
                requestUserId();
                // Rescheduled only after a retry, so the chain ends as soon as shouldRetry is
                // false.
                scheduleRetry();
            }
        }
    };

    public UserIdFetcher() {
        // Registers itself, so every execute reports back to onResponse.
        setRequestCallback(this);
    }

    public void requestUserId() {
        execute();
    }

    /**
     * start does not send at once. The first try comes RETRY_DELAY_MS later, unless requestUserId
     * is called directly.
     */
    public synchronized void start() {
        if (!started) {
            started = true;
            scheduleRetry();
        }
    }

    private void scheduleRetry() {
        Handler handler = SdkCore.getInstance().getHandler();
        // With no handler yet, nothing is scheduled, but start has already set started, so later
        // start calls do nothing.
        if (handler != null) {
            handler.postDelayed(retry, RETRY_DELAY_MS);
        }
    }

    @Override
    public Map getParams() {
        Context context = SdkCore.getInstance().getContext();
        SdkConfig config = SdkCore.getInstance().getConfig();
        Map<String, String> params = new HashMap<String, String>();
        // Null ids go out as empty strings. The privacy-guarded ids from AppInfo are "" when
        // access is disabled.
        params.put("pid", config.productId == null ? "" : config.productId);
        params.put("cid", config.customerId == null ? "" : config.customerId);
        params.put("packageName", context.getPackageName());
        params.put("androidId", AppInfo.getAndroidId(context));
        params.put("gaid", AppInfo.getGaid(context));
        params.put("openId", AppInfo.getOpenId());
        return params;
    }

    @Override
    public String getUrl() {
        return UploadUrl.withServer("https://user.analysis.example/sdk/v1/userid");
    }

    @Override
    public boolean shouldRetry() {
        // An empty or null userId in the config means keep asking.
        return TextUtils.isEmpty(SdkCore.getInstance().getConfig().userId);
    }

    @Override
    public void onResponse(String body, int statusCode) {
        String userId = null;
        try {
            // Only a 200 with a body is parsed. optString gives "" when the key is absent, and the
            // empty check below ignores that.
            if (statusCode == 200 && body != null) {
                userId = new JSONObject(body).optString("userId");
            }
        } catch (Exception e) {
            // An unreadable answer is logged and treated like no answer, so shouldRetry stays
            // true.
            LogUtil.log("user id answer unreadable: " + body);
        }
        if (!TextUtils.isEmpty(userId)) {
            // The same id is stored as the config's token and then handed to SdkCore.
            SdkCore.getInstance().getConfig().staToken = userId;
            SdkCore.getInstance().setUserId(userId);
        }
    }
}
