/*
 * Records a player's guest, Facebook, Twitter or portal login by posting it to an account-logging
 * endpoint and logging the outcome as an analytics event. Each public login method queues
 * submitLogin on the SDK core handler, so the network work and waits run off the caller's thread.
 * submitLogin keeps one AccountRequest per login type in a shared map and hands it to
 * processAccount. processAccount waits for a user id, starts the request, or gives up and reports
 * failure. The request's user-id, network and response callbacks all route back through
 * processAccount or retry directly, and each outcome is reported through reportResult.
 */
package com.norbelor.account;

import android.content.Context;
import android.os.Handler;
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

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AccountLogin {
    /**
     * These strings are sent as thirdPartyName, used as keys in accounts, and reported as the M
     * value of the result event.
     */
    private static final String facebookType = "facebook";
    private static final String twitterType = "twitter";
    private static final String guestType = "guest";
    private static final String portalType = "portal";

    /**
     * Maps each login type to its current request; stays null until the first submitLogin, and
     * entries leave it when a response arrives or retries run out.
     */
    private Map<String, AccountRequest> accounts;

    private static volatile AccountLogin instance;
    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully built
     * instance.
     */
    public static AccountLogin getInstance() {
        if (null == instance) {
            synchronized(AccountLogin.class) {
                if (null == instance)
                    instance = new AccountLogin();
            }
        }
        return instance;
    }

    /**
     * Returns at once and does the work on the SDK core handler; if that handler is null the login
     * is dropped with no report. Guest logins send an empty token.
     */
    public void guestLogin(final String cpPlayerId) {
        Handler handler = SdkCore.getInstance().getHandler();
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                submitLogin(guestType, "", cpPlayerId);
            }
        });
    }

    /**
     * Same posting pattern as guestLogin, with the token sent as thirdPartyToken.
     */
    public void facebookLogin(final String cpPlayerId, String gameName, final String token) {
        Handler handler = SdkCore.getInstance().getHandler();
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                submitLogin(facebookType, token, cpPlayerId);
            }
        });
    }

    public void twitterLogin(final String cpPlayerId, final String token) {
        Handler handler = SdkCore.getInstance().getHandler();
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                submitLogin(twitterType, token, cpPlayerId);
            }
        });
    }

    public void portalLogin(final String cpPlayerId, final String token) {
        Handler handler = SdkCore.getInstance().getHandler();
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                submitLogin(portalType, token, cpPlayerId);
            }
        });
    }

    /**
     * Keeps at most one request per login type in accounts. Any existing request for the type is
     * resumed first. A new one is built only when processAccount reports it did not park or start
     * that request; the new one then replaces it, and the old one no longer waits for the network.
     */
    private void submitLogin(String type, String token, String cpPlayerId) {
        // This runs on the handler thread, so the exception surfaces there rather than in the
        // login caller.
        Context context = SdkCore.getInstance().getContext();
        if (context == null) {
            throw new IllegalArgumentException("context is null, AnalysisSDK is not inited successfully,please init again.");
        }

        if (accounts != null) {
            AccountRequest request = accounts.get(type);
            if (request != null) {
                if (processAccount(request)) return;
            }
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("packageName", context.getPackageName());
        params.put("gameAccountId" , cpPlayerId);
        params.put("thirdPartyName", type);
        params.put("thirdPartyToken", token);
        params.put("platform", "android");
        // The config token may still be empty here; processAccount then parks the request until
        // the SDK supplies a user id.
        params.put("staToken", SdkCore.getInstance().getConfig().staToken);

        String gaid = AppInfo.getGaid(context);
        // Trace: an empty GAID gives sleeps at retryCount 0, 1 and 2, then 3 < 3 fails and the
        // loop breaks, so there are at most four reads and about 600 ms of blocking on the handler
        // thread.
        int retryCount = 0;
        while (TextUtils.isEmpty(gaid)) {
            if (retryCount++ < 3) {// retry GADID 3 times
                try { Thread.sleep(200);} catch (InterruptedException e) {}
                gaid = AppInfo.getGaid(context);
            } else {
                break;
            }
        }
        // Sent even when still empty or null after the retries.
        params.put("gaid", gaid);
        params.put("androidId" , AppInfo.getAndroidId(context));
        params.put("gameVersion" , AppInfo.getGameVersion(context)+"");
        params.put("accountKitVersion", "0.0");

        AccountRequest request = new AccountRequest(params, type);
        if (accounts == null) {
            accounts = new ConcurrentHashMap<String, AccountRequest>();
        }
        // put returns the request it displaced, if any. Dropping that request's network listener
        // stops it from re-running on later network events.
        AccountRequest replaced = accounts.put(type, request);
        if (replaced != null) {
            EventDispatcher.getInstance().removeListener(replaced);
        }

        // The result is ignored here. The request runs now, waits for a user id, or stays in the
        // map until a network event calls processAccount again. If retries are exhausted, it is
        // reported as failed.
        processAccount(request);
    }

    /**
     * Returns true only when the request was parked for a user id or started. A running request,
     * no network, or exhausted retries all return false. Only the exhausted case also removes the
     * request and reports failure.
     */
    private boolean processAccount(AccountRequest request) {
        if (request == null) return false;
        if (!request.isRunning()) {
            if (!request.hasStaToken()) {
                request.registerUserIdListener();
                return true;
            } else if (SdkCore.getInstance().isNetworkAvailable()) {
                if (request.shouldRetry()) {
                    request.execute();
                    return true;
                } else {
                    // accounts is non-null here, because every request reaching this point was
                    // stored in it by submitLogin.
                    accounts.remove(request.accountKey);
                    reportResult(request.accountKey, false);
                }
            }
        }
        return false;
    }

    /**
     * Logs event GIB with M set to the login type and S set to "1" on success or "0" on failure.
     */
    private void reportResult(String thirdPartyName, boolean success) {
        HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("M", thirdPartyName);
        map.put("S", success ? "1" : "0");

        ALYAnalysisApi.logEvent("GIB", map);
    }

    private class AccountRequest extends BaseRequest implements RequestCallback, NetworkListener, GetUerIdListener {
        Map<String, String> params;
        String accountKey;

        /**
         * Registers with the dispatcher and sets itself as the callback, so building a request is
         * enough to start receiving events.
         */
        AccountRequest(Map params, String accountKey) {
            this.params = params;
            this.accountKey = accountKey;
            // Stays registered for network events until onResponse reaches its final branch, or a
            // newer login of its type replaces it.
            EventDispatcher.getInstance().addListener(this);
            setRequestCallback(this);
        }

        boolean hasStaToken() {
            if (params == null || !params.containsKey("staToken")) {
                return false;
            }
            return !TextUtils.isEmpty(params.get("staToken"));
        }

        @Override
        public Map getParams() {
            return params;
        }

        @Override
        public boolean shouldRetry(){
            // Allows a retry while the base retry count is under 5 and the network is up. Each
            // allowed retry also logs a failure event, so one login can emit several S=0 events
            // before its final result.
            boolean canRetry = getRetryCount() < 5 && SdkCore.getInstance().isNetworkAvailable();
            if (canRetry) {
                AccountLogin.this.reportResult(accountKey, false);
            }
            return canRetry;
        }

        @Override
        public void onSuccess(String userId) {
            if(params != null){
                // The user id fills the missing staToken, so hasStaToken now passes and
                // processAccount can send the request.
                params.put("staToken", userId);
                ALYAnalysisApi.unregistGetUserIdListener(this);
                if (ALYSDKConstant.debugMode) {
                    LogUtil.log("LoginAccount after userid ok, try do again!");
                }
                AccountLogin.this.processAccount(this);
            }
        }

        void registerUserIdListener() {
            ALYAnalysisApi.registGetUserIdListener(this);
        }

        @Override
        public void onNetworkResult(boolean available, boolean firstInit) {
            if (available) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("LoginAccount after network ok, try do again!");
                }
                // processAccount skips running requests, so extra network events while a send is
                // in flight do nothing.
                AccountLogin.this.processAccount(this);
            }
        }

        @Override
        public void onResponse(String response, int statusCode) {
            if (ALYSDKConstant.debugMode) {
                LogUtil.log("LoginAccount onHttpRequestCompleted: " + response);
            }
            // Removed before the outcome is known. A request that retries below is no longer in
            // accounts, so a later login of this type builds a new request.
            AccountLogin.this.accounts.remove(accountKey);
            // Empty, HTML or "null" bodies count as transport failures and get one early retry
            // check before any JSON parsing.
            if (TextUtils.isEmpty(response) || response.startsWith("<html>") || response.startsWith("<!DOCTYPE") || "null".equals(response)) {
                if (shouldRetry()) {
                    execute();
                    return;
                }
            }

            boolean success = false;
            try {
                // Success needs code 200 and message "success". An empty or non-JSON body throws
                // here and leaves success false. optString returns "" rather than null for a
                // missing key.
                JSONObject root = new JSONObject(response);
                success = (root.optInt("code") == 200) &&
                        root.optString("message") != null &&
                        root.optString("message").equals("success");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!success && shouldRetry()) {
                execute();
            } else {
                EventDispatcher.getInstance().removeListener(this);
                AccountLogin.this.reportResult(accountKey, success);
            }
        }

        @Override
        public String getUrl() {
            return com.zaltavik.analysis.upload.UploadUrl.withServer("https://accountkit.example/v1.0/account/log");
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
        public boolean isPostRequest() {
            return true;
        }
    }
}
