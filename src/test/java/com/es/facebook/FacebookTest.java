package com.es.facebook;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.quaviro.scape.android.free.AppActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.AppsFlyerCache;
import standin.NativeSide;
import standin.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private Activity activity;

    @Before
    public void launch() {
        NativeSide.calls.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The next activity started for result, checked to be the SDK's FacebookActivity. */
    private ShadowActivity.IntentForResult started() {
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** The result FacebookActivity gives back for a dialog call. */
    private void dialogResult(ShadowActivity.IntentForResult started, Bundle values) {
        Intent data = NativeProtocol.createProtocolResultIntent(started.intent, values,
                values == null ? new FacebookOperationCanceledException() : null);
        shadowOf(activity).receiveResult(started.intent, values == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Test
    public void loginIsLoginLogout() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        assertFalse(FBManager.isLogin());
        FBManager.login();
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        assertTrue(NativeSide.received("nativeLoginFailed[User Cancelled]"));

        AccessToken.setCurrentAccessToken(new AccessToken("tok", FacebookSdk.getApplicationId(), "42", null, null, null, null, null, null));
        assertTrue(FBManager.isLogin());
        FBManager.login();
        assertTrue(Wait.until(() -> NativeSide.calls.size() > 1));
        assertTrue(NativeSide.calls.get(1).startsWith("nativeLoginFailed["));
        assertFalse(NativeSide.received("nativeLoginSuccess[]"));
        FBManager.logout();
        assertFalse(FBManager.isLogin());
    }

    @Test
    public void inviteFriendsCancelAndSuccess() {
        FBManager.inviteFriends("title", "come", "12,34");
        dialogResult(started(), null);
        assertTrue(NativeSide.received("nativeSendMessageFailed[]"));

        FBManager.inviteFriends("title", "come", "12,34");
        Bundle values = new Bundle();
        values.putString("request", "r1");
        values.putString("to[0]", "12");
        values.putString("to[1]", "34");
        dialogResult(started(), values);
        assertTrue(NativeSide.received("nativeSendInviteSuccess[12,34]"));
    }

    @Test
    public void shareToFriendsCancelAndSuccess() {
        FBManager.shareToFriends("big", "title", "desc", "https://example.com/game", "icon", "play");
        dialogResult(started(), null);
        assertTrue(NativeSide.received("nativeSendMessageFailed[]"));

        FBManager.shareToFriends("big", "title", "desc", "https://example.com/game", "icon", "play");
        Bundle values = new Bundle();
        values.putString("post_id", "p1");
        dialogResult(started(), values);
        assertTrue(NativeSide.received("nativeSendMessageSuccess[]"));
    }

    /** Event requests AppsFlyer cached, as JSON objects. */
    private List<JSONObject> appsFlyerRequests() throws Exception {
        return AppsFlyerCache.requests(activity);
    }

    @Test
    public void facebookLogEventPurchaseGoesToAppsFlyer() throws Exception {
        FBManager.facebookLogEvent("bingo_purchase", "{\"price\":\"5\",\"currency\":\"USD\"");
        FBManager.facebookLogEvent("bingo_purchase", "{\"price\":\"0.99\",\"currency\":\"USD\"}");
        assertTrue(Wait.until(() -> appsFlyerRequests().toString().contains("af_purchase")));
        int purchases = 0;
        for (JSONObject request : appsFlyerRequests()) {
            if ("af_purchase".equals(request.optString("eventName"))) {
                purchases++;
                JSONObject value = new JSONObject(request.getString("eventValue"));
                assertEquals(0.99, value.getDouble("af_revenue"), 0.001);
                assertEquals("USD", value.getString("af_currency"));
            }
        }
        assertEquals(1, purchases);
    }
}
