/*
 * Sends a purchase receipt (original data and signature) with device and channel details to a
 * payment endpoint, and reports progress through an optional listener as tagged strings. Each
 * logPayment call builds a parameter map and adds a new PayRequest to pendingRequests. It then
 * reports the call and passes the request to retryRequest. retryRequest waits for a device id,
 * runs the request when the network is up, or gives up. The request's user-id, network and
 * response callbacks return to retryRequest until a final response reports OK or FAIL and removes
 * the request from the pending list and the dispatcher.
 */
package com.norbelor.payment;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.request.BaseRequest;
import com.zaltavik.analysis.request.RequestCallback;
import com.zaltavik.analysis.core.SdkCore;
import com.zaltavik.analysis.network.event.EventDispatcher;
import com.zaltavik.analysis.network.event.NetworkListener;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.AppInfo;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.PrefsHelper;
import com.norbelor.pay.PlayReportListener;
import com.statistics.channel.ChannelInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PayReporter {
    /**
     * Tags passed to the listener to tell a call, a start, and a final success or failure apart.
     */
    private static final String TAG_CALL = "ALY_PAYLOG_CALL";
    private static final String TAG_START = "ALY_PAYLOG_START";
    private static final String TAG_FINISH_OK = "ALY_PAYLOG_FINISH_OK";
    private static final String TAG_FINISH_FAIL = "ALY_PAYLOG_FINISH_FAIL";

    /**
     * Add and remove calls synchronize on this list itself; a request stays here from logPayment
     * until it finishes or gives up.
     */
    private ArrayList<PayRequest> pendingRequests = new ArrayList();
    /**
     * Optional; with no listener set, report and reportCall do nothing.
     */
    private PlayReportListener listener;
    private static volatile PayReporter instance;
    public static PayReporter getInstance() {
        if (null == instance) {
            synchronized (PayReporter.class) {
                if (null == instance) {
                    instance = new PayReporter();
                }
            }
        }

        return instance;
    }

    public void setListener(final PlayReportListener listener) {
        this.listener = listener;
    }

    private void report(final String tag, final String event) {
        if (listener != null) {
            listener.onReport(tag, event);
        }
    }

    /**
     * Builds "name :value;" pairs, for example "payList size :1;user_id :;…". The size already
     * counts the new request, and a missing key prints as "null".
     */
    private void reportCall(Map<String, String> params) {
        if (listener != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("payList size :" + pendingRequests.size()).append(";");
            sb.append("user_id :").append(params.get("user_id") + "").append(";");
            sb.append("game_player_id :").append(params.get("game_player_id") + "").append(";");
            sb.append("product_id :").append(params.get("product_id") + "").append(";");
            sb.append("signature :").append(params.get("signature") + "").append(";");
            sb.append("original :").append(params.get("original") + "").append(";");
            sb.append("subc_id :").append(params.get("subc_id") + "").append(";");
            sb.append("promotion_id :").append(params.get("promotion_id") + "").append(";");
            sb.append("server :").append(params.get("server") + "").append(";");
            listener.onReport(TAG_CALL, sb.toString());
        }
    }

    /**
     * Mirrors AccountLogin.processAccount. A running request or no network leaves everything
     * unchanged. A missing device id parks the request on the user-id listener. Otherwise it
     * either executes or gives up, depending on shouldRetry.
     */
    protected void retryRequest(PayRequest request) {
        if (!request.isRunning()) {
            if (!request.hasDeviceId()) {
                request.registerUserIdListener();
                LogUtil.log("logPayment() The userId is not exist, wait to send after got it");
                report(TAG_START, "logPayment() The userId is not exist, wait to send after got it.");
            } else if (SdkCore.getInstance().isNetworkAvailable()) {
                if (request.shouldRetry()) {
                    report(TAG_START, "logPayment() start, left retry times: " + request.getRetryCount());
                    request.execute();
                } else {
                    report(TAG_FINISH_FAIL, "logPayment() give up after max retry times.");
                    removePending(request);
                }
            }
        }
    }

    /**
     * The contains check means a second removal of the same request is harmless.
     */
    protected void removePending(PayRequest request) {
        synchronized (pendingRequests) {
            if (pendingRequests.contains(request)) {
                pendingRequests.remove(request);
            }
        }
    }

    /**
     * Same flow as logPayment, with the server channel added to the parameters.
     */
    public boolean logPaymentWithServer(Context context, String gamePlayerId, String serverChannel, String original, String signature) {
        Map<String, String> params = new HashMap<String, String>(14);
        buildParams(params, context, original, signature);
        params.put("cp_player_id", gamePlayerId);
        params.put("server", serverChannel);
        // The key is the hash of the parameter map, so two calls with identical parameters get the
        // same key.
        int key = params.hashCode();

        PayRequest request = new PayRequest(key, params, 0);

        synchronized (pendingRequests) {
            pendingRequests.add(request);
        }

        reportCall(params);
        retryRequest(request);
        return true;
    }

    /**
     * @deprecated use {@link #logPayment(Context, String, String, String)} instead
     */
    public boolean logPayment(Context context, String gamePlayerId, String gameFlag, String original, String signature) {
        if (ALYSDKConstant.debugMode) {
            LogUtil.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
        }
        // gameFlag is not passed on; the newer overload is called.
        return logPayment(context, gamePlayerId, original, signature);
    }

    /**
     * Always returns true; the outcome arrives later through the listener.
     */
    public boolean logPayment(Context context, String gamePlayerId, String original, String signature) {
        Map<String, String> params = new HashMap<String, String>(14);
        buildParams(params, context, original, signature);
        params.put("cp_player_id", gamePlayerId);
        int key = params.hashCode();

        PayRequest request = new PayRequest(key, params, 0);

        synchronized (pendingRequests) {
            pendingRequests.add(request);
        }

        reportCall(params);
        retryRequest(request);
        return true;
    }

    /**
     * Fills the fields shared by both logPayment variants. device_id comes from the config token
     * and may be empty, which makes retryRequest wait for a user id.
     */
    private void buildParams(Map<String, String> params, Context context, String original, String signature) {
        params.put("device_info", new DeviceInfo(context).toJson());
        params.put("product_version", String.valueOf(SdkCore.getInstance().getConfig().appVersion));
        params.put("package_name", context.getPackageName());
        params.put("device_id", SdkCore.getInstance().getConfig().staToken);
        params.put("subc_id", ChannelInfo.getSubChannelId());
        params.put("promotion_id", ChannelInfo.getPromotionId());
        // AVID comes from the SDK's extra map and becomes "" when absent.
        params.put("avid", ALYAnalysisApi.getExtraMap().containsKey("AVID") ? ALYAnalysisApi.getExtraMap().get("AVID") : "");

        // Stored account ids fall back to "" when preferences hold nothing.
        String userId = PrefsHelper.getString("sql_key_account_player_id");
        if (userId == null) {
            userId = "";
        }
        params.put("user_id", userId);
        String gamePlayerId = PrefsHelper.getString("sql_key_account_game_player_id");
        if (gamePlayerId == null) {
            gamePlayerId = "";
        }
        params.put("game_player_id", gamePlayerId);

        params.put("product_id", SdkCore.getInstance().getConfig().productId);
        params.put("signature", signature);
        params.put("original", original);
        params.put("androidid", AppInfo.getAndroidId(context));
        if (ALYSDKConstant.debugMode) {
            LogUtil.log("makeParamsMap(),product_id：" + SdkCore.getInstance().getConfig().productId);
            LogUtil.log("makeParamsMap(),signature：" + signature);
            LogUtil.log("makeParamsMap(),original：" + original);
            LogUtil.log("makeParamsMap(),promotion_id：" + ChannelInfo.getPromotionId());
            LogUtil.log("makeParamsMap(),subc_id：" + ChannelInfo.getSubChannelId());
            LogUtil.log("makeParamsMap(),device_id：" + SdkCore.getInstance().getConfig().staToken);
            LogUtil.log("makeParamsMap(),game_player_id：" + gamePlayerId);
            LogUtil.log("makeParamsMap(),user_id：" + userId);
        }
    }

    private class PayRequest extends BaseRequest implements RequestCallback, NetworkListener, GetUerIdListener {
        public int key;
        public int retryCount;
        public Map<String, String> params;

        public PayRequest(final int key, Map<String, String> params, int retryCount) {
            this.key = key;
            this.params = params;
            this.retryCount = retryCount;
            EventDispatcher.getInstance().addListener(this);
            setRequestCallback(this);
        }

        boolean hasDeviceId() {
            if (params == null || !params.containsKey("device_id")) {
                return false;
            }
            return !TextUtils.isEmpty(params.get("device_id"));
        }

        void registerUserIdListener() {
            ALYAnalysisApi.registGetUserIdListener(this);
        }

        @Override
        public Map getParams() {
            return params;
        }

        @Override
        public boolean isPostRequest(){
            return true;
        }

        @Override
        public boolean shouldRetry(){
            // Allows a retry while the base retry count is at most 3 and the network is up. This
            // is a different limit from AccountLogin's under-5 rule.
            return getRetryCount() <= 3 && SdkCore.getInstance().isNetworkAvailable();
        }

        @Override
        public void onSuccess(String userId) {
            // Fills the missing device id so hasDeviceId passes on the next retryRequest.
            params.put("device_id", userId);
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.log("LogPay getUserid: " + userId);
            }

            ALYAnalysisApi.unregistGetUserIdListener(this);
            // A running request will reach onResponse itself, so it is only re-sent when idle.
            if (!this.isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("LogPay after getuser, request again!");
                }
                retryRequest(this);
            }
        }

        @Override
        public void onResponse(final String response, final int statusCode) {
            if (ALYSDKConstant.debugMode) {
                LogUtil.log("LogPay complete: "+ response);
            }
            // A non-200 status goes back through retryRequest, which checks again that the request
            // is idle, that the device id is present, that the network is up and that a retry is
            // allowed.
            if (statusCode != 200 && shouldRetry()) {
                retryRequest(this);
                return;
            }
            // A status of 200 is reported as OK whatever the body says; any other status is
            // reported as FAIL.
            PayReporter.this.report(statusCode == 200 ? TAG_FINISH_OK : TAG_FINISH_FAIL, "result: " + response);
            PayReporter.this.removePending(this);
            EventDispatcher.getInstance().removeListener(this);
        }

        @Override
        public String getUrl() {
            return com.zaltavik.analysis.upload.UploadUrl.withServer("https://pay.sdk.example/pay/ggdirectpay");
        }

        @Override
        public boolean shouldCache() {
            return false;
        }

        @Override
        public String getBody() {
            return null;
        }

        @Override
        public void onNetworkResult(boolean available, boolean firstInit) {
            // Only idle requests react to the network coming back.
            if (available && !isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("LogPay after network ok, request again!");
                }
                if (shouldRetry()) {
                    retryRequest(this);
                } else {
                    // With no retries left, a synthetic response with status 0 runs the final
                    // branch of onResponse, which reports FAIL and removes the request.
                    onResponse("fail", 0);
                }
            }
        }
    }
}
