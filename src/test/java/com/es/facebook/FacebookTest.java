/*
 * Drives the Facebook login, invite, share and event-logging paths of FBManager on a Robolectric
 * AppActivity. Dialog and login calls start FacebookActivity for a result; each test takes that
 * started intent and feeds back a cancel or a built result, as the SDK's own screen would. The
 * outcomes are checked in NativeSide.calls, and login profile data comes from a GraphServer that
 * knows token "tok". Purchase events are checked in the requests AppsFlyer cached.
 */
package com.es.facebook;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.quaviro.scape.android.free.AppActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import standin.GraphServer;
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
        // The SDK needs network permission for its Graph requests, so it is granted before the
        // activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The next activity started for result, checked to be the SDK's FacebookActivity. */
    private ShadowActivity.IntentForResult started() {
        // The call to FBManager posts its dialog start, so the looper is idled before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** The result FacebookActivity gives back for a dialog call. */
    private void dialogResult(ShadowActivity.IntentForResult started, Bundle values) {
        // A null values bundle stands for the user closing the dialog: the result carries a cancel
        // exception and RESULT_CANCELED; otherwise the values come back with RESULT_OK.
        Intent data = NativeProtocol.createProtocolResultIntent(started.intent, values,
                values == null ? new FacebookOperationCanceledException() : null);
        shadowOf(activity).receiveResult(started.intent, values == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** The login screen's answer: the request it was started with, signed in with token. */
    private void loginScreenSignsIn(ShadowActivity.IntentForResult started, AccessToken token) throws Exception {
        // The login screen's request parcel travels inside the started intent's bundle; it is
        // taken out so the token result is built for that same request.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // LoginClient.Result.createTokenResult is not public, so it is reached by reflection and
        // made accessible before the call.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void loginIsLoginLogout() throws Exception {
        Map<String, String> profile = new LinkedHashMap<String, String>();
        profile.put("name", "Ann Lee");
        profile.put("email", "ann@example.com");
        profile.put("locale", "en_GB");
        profile.put("birthday", "01/02/1990");
        // The Graph lookup for token "tok" answers as user 42 with this profile.
        GraphServer.addUser("tok", "42", profile);
        // Clearing the current token makes login open the login screen instead of reusing a token.
        AccessToken.setCurrentAccessToken(null);
        assertFalse(FBManager.isLogin());
        FBManager.login();
        // Cancelling the login screen reports nativeLoginFailed with the text "User Cancelled".
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        assertTrue(NativeSide.received("nativeLoginFailed[User Cancelled]"));

        NativeSide.calls.clear();
        FBManager.login();
        loginScreenSignsIn(started(), new AccessToken("tok", FacebookSdk.getApplicationId(), "42", Arrays.asList("public_profile", "email"), null, null, null, null, null));
        // The profile request runs asynchronously, so the test polls until the success callback is
        // recorded.
        assertTrue(Wait.until(() -> NativeSide.received("nativeLoginSuccess[]")));
        // Profile fields go to the native side one by one in this order, and the success call
        // comes last; birthday was in the profile but is never forwarded.
        assertEquals(Arrays.asList("nativeInsertInfo[token, tok]", "nativeInsertInfo[id, 42]", "nativeInsertInfo[name, Ann Lee]",
                "nativeInsertInfo[locale, en_GB]", "nativeInsertInfo[email, ann@example.com]", "nativeLoginSuccess[]"), NativeSide.calls);
        assertTrue(FBManager.isLogin());
        FBManager.logout();
        assertFalse(FBManager.isLogin());

        NativeSide.calls.clear();
        // With a current token set, login skips the screen and goes straight to Graph, which does
        // not know token "gone".
        AccessToken.setCurrentAccessToken(new AccessToken("gone", FacebookSdk.getApplicationId(), "7", null, null, null, null, null, null));
        FBManager.login();
        assertTrue(Wait.until(() -> NativeSide.calls.size() > 0));
        // The only call made is the failure, carrying the error message Graph returned.
        assertEquals(Arrays.asList("nativeLoginFailed[Invalid OAuth access token.]"), NativeSide.calls);
    }

    @Test
    public void inviteFriendsCancelAndSuccess() {
        // Recipient ids are passed as one comma-separated string.
        FBManager.inviteFriends("title", "come", "12,34");
        // Cancelling the invite dialog reports the generic nativeSendMessageFailed.
        dialogResult(started(), null);
        assertTrue(NativeSide.received("nativeSendMessageFailed[]"));

        FBManager.inviteFriends("title", "come", "12,34");
        Bundle values = new Bundle();
        values.putString("request", "r1");
        values.putString("to[0]", "12");
        values.putString("to[1]", "34");
        dialogResult(started(), values);
        // On success, the recipients in to[0] and to[1] are joined back into "12,34".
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
        // A post_id in the result is enough for the share to count as successful.
        dialogResult(started(), values);
        assertTrue(NativeSide.received("nativeSendMessageSuccess[]"));
    }

    /** Event requests AppsFlyer cached, as JSON objects. */
    private List<JSONObject> appsFlyerRequests() throws Exception {
        return AppsFlyerCache.requests(activity);
    }

    @Test
    public void facebookLogEventPurchaseGoesToAppsFlyer() throws Exception {
        // This payload is not valid JSON, so it must not turn into a purchase event; only the next
        // call is counted.
        FBManager.facebookLogEvent("bingo_purchase", "{\"price\":\"5\",\"currency\":\"USD\"");
        FBManager.facebookLogEvent("bingo_purchase", "{\"price\":\"0.99\",\"currency\":\"USD\"}");
        // AppsFlyer caches its requests off the main thread, so the test polls until a purchase
        // event shows up.
        assertTrue(Wait.until(() -> appsFlyerRequests().toString().contains("af_purchase")));
        int purchases = 0;
        for (JSONObject request : appsFlyerRequests()) {
            if ("af_purchase".equals(request.optString("eventName"))) {
                purchases++;
                JSONObject value = new JSONObject(request.getString("eventValue"));
                // The event price string "0.99" becomes the af_revenue number and the currency
                // passes through unchanged as af_currency.
                assertEquals(0.99, value.getDouble("af_revenue"), 0.001);
                assertEquals("USD", value.getString("af_currency"));
            }
        }
        assertEquals(1, purchases);
    }
}
