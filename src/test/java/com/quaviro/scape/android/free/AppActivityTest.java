/*
 * Drives AppActivity through Robolectric lifecycles and checks its side effects. These are a Play
 * Services check, services it starts and stops, the Firebase token it stores, and events reaching
 * AnalysisServer and AppsFlyer's offline cache. They also cover push alarms, billing teardown, and
 * activity and permission results forwarded to Facebook, plugin listeners and the native side.
 * State outlives each test: the static recorder and seen list, the shared server's event lists,
 * and the Cocos2dxPrefsFile preferences. This is why counts look for distinct values and seen is
 * cleared before each check.
 */
package com.quaviro.scape.android.free;

import android.Manifest.permission;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.es.analytis.PluginMgr;
import com.es.billing.BillingManager;
import com.es.billing.Manager;
import com.es.fcm.EleFirebaseInstanceIdService;
import com.es.facebook.FBHandler;
import com.es.utils.NetworkService;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.up.ads.UPAdsSdk;
import com.up.ads.UPRewardVideoAd;
import com.up.ads.tool.AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AnalysisServer;
import standin.AppsFlyerCache;
import standin.NativeSide;
import standin.PlayServices;
import standin.PlayStore;
import standin.Wait;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// AppsFlyer's launch request goes out once per JVM, so job 1's test runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Filled in call order by recorder; tests clear it right after adding the listener, so only
     * callbacks after that point count.
     */
    private static final List<String> seen = new ArrayList<String>();
    private static final PluginMgr.PluginListener recorder = new PluginMgr.PluginListener() {
        public void onResume() {}
        public void onPause() {}
        public void onDestroy() { seen.add("destroy"); }
        // Returns false, leaving the result unclaimed by this listener.
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            seen.add("result " + requestCode + " " + resultCode);
            return false;
        }
    };
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file that the privacy and notice tests write Europe_GDRP and
     * switch_of_notice into before launching.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        // A no-op once the server is up.
        AnalysisServer.start();
    }

    // Test ends drop the SDK threads' queued work; its 20 ms rule skips events under a still clock: settle, move it.
    @After
    public void settle() throws Exception {
        Wait.settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Resolves the manifest's launcher intent, so launches go through whatever activity the
     * manifest names; job1 checks it is AppActivity.
     */
    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private ActivityController<AppActivity> launch(Intent intent) {
        // Each call builds a new activity instance and runs onCreate, onStart and onResume.
        return Robolectric.buildActivity(AppActivity.class, intent).create().start().resume();
    }

    /**
     * Counts events the server accepted with this key; a null value matches any value. For
     * example, count("T01", null) counts every T01 event. The server's list is never cleared here,
     * so counts accumulate across tests.
     */
    private static int count(String key, String value) {
        int n = 0;
        for (Map<String, String> e : AnalysisServer.events()) {
            if (key.equals(e.get("key")) && (value == null || value.equals(e.get("value")))) n++;
        }
        return n;
    }

    private List<String> appsFlyerEvents() throws Exception {
        List<String> names = new ArrayList<String>();
        for (JSONObject request : AppsFlyerCache.requests(app)) {
            // A cached request without eventName is taken to be the launch request.
            names.add(request.optString("eventName", "launch"));
        }
        return names;
    }

    private MobileAnalyticsManager aws() throws Exception {
        // getOrCreateInstance with the app's own ids hands back the manager already created for
        // them, so tests inspect the activity's session and events.
        return MobileAnalyticsManager.getOrCreateInstance(app, app.getString(R.string.aws_appid), app.getString(R.string.aws_poolid));
    }

    @Test
    public void job1LaunchFromManifestSetsUpTheGame() throws Exception {
        Intent intent = launchIntent();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        // T0G carries the ConnectionResult code. This launch expects a dialog, no FirebaseApp and
        // T0G=2; after SUCCESS the second launch expects T0G=0.
        PlayServices.answer(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        launch(intent);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertThrows(IllegalStateException.class, FirebaseApp::getInstance);
        assertTrue(Wait.until(() -> count("T0G", "2") == 1));
        // Resets the dialog and started-service records so the second launch's checks see only its
        // own.
        ShadowDialog.reset();
        shadowOf(app).clearStartedServices();

        PlayServices.answer(ConnectionResult.SUCCESS);
        ActivityController<AppActivity> c = launch(intent);
        AppActivity a = c.get();
        assertNull(ShadowDialog.getLatestDialog());
        // Started services are dequeued in order: NetworkService first, then the token refresh
        // service.
        assertEquals(NetworkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent tokenRefresh = shadowOf(app).getNextStartedService();
        assertEquals(EleFirebaseInstanceIdService.class.getName(), tokenRefresh.getComponent().getClassName());
        // Robolectric only records started services, so the test runs this one itself and then
        // expects the token saved under FCMToken.
        Robolectric.buildService(EleFirebaseInstanceIdService.class, tokenRefresh).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Cocos2dxHelper.getStringForKey("FCMToken", null));
        assertTrue(Wait.until(() -> count("T0G", "0") == 1));
        assertTrue(FacebookSdk.isInitialized());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(UPRewardVideoAd.getInstance(a).isReady());
        // Needs at least one T01 event plus both the launch request and af_login in AppsFlyer's
        // cache; launch is cached once per JVM, which is why job1 runs first.
        assertTrue(Wait.until(() -> count("T01", null) > 0 && appsFlyerEvents().containsAll(Arrays.asList("launch", "af_login"))));
        c.pause();
        assertTrue(aws().getSessionClient().isPaused());
    }

    @Test
    public void job1PrivacyConsentOnlyForStoredEuChoice() {
        // Locale.setDefault is JVM-wide, so the old default is restored in finally to keep it from
        // leaking into later tests.
        Locale def = Locale.getDefault();
        try {
            // Three launches: a stored choice under a US locale, a German locale with no choice,
            // then a German locale with the choice. Only the last sets the ads SDK's status to
            // accepted.
            prefs.edit().putString("Europe_GDRP", "1").commit();
            Locale.setDefault(Locale.US);
            launch(launchIntent());
            assertNull(UPAdsSdk.getAccessPrivacyInfoStatus());
            prefs.edit().putString("Europe_GDRP", "").commit();
            Locale.setDefault(Locale.GERMANY);
            launch(launchIntent());
            assertNull(UPAdsSdk.getAccessPrivacyInfoStatus());
            prefs.edit().putString("Europe_GDRP", "1").commit();
            launch(launchIntent());
            assertEquals(UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted, UPAdsSdk.getAccessPrivacyInfoStatus());
        } finally {
            Locale.setDefault(def);
        }
    }

    @Test
    public void job2NotificationIdLogsT0IOnCreateAndNewIntent() throws Exception {
        // The notification id travels as the id extra, and T0I carries it as its value.
        ActivityController<AppActivity> c = launch(launchIntent().putExtra("id", "n1"));
        assertTrue(Wait.until(() -> count("T0I", "n1") == 1));
        // Lets the first T0I finish going out before newIntent, so the later n1 count cannot catch
        // it mid-flight.
        settle();
        c.newIntent(new Intent(app, AppActivity.class).putExtra("id", "n2"));
        assertTrue(Wait.until(() -> count("T0I", "n2") == 1));
        // n1 is still counted once: newIntent logs only the new id.
        assertEquals(1, count("T0I", "n1"));
    }

    @Test
    public void job3PauseSchedulesFivePushesUnlessSwitchedOff() throws Exception {
        ActivityController<AppActivity> c = launch(launchIntent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PluginMgr.logEvent("P3");
        // Taken just before pause so each offset rounds to whole hours; a trigger 3 h and a few ms
        // later rounds to 3.
        long now = System.currentTimeMillis();
        c.pause();
        List<Long> hours = new ArrayList<Long>();
        List<String> bodies = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            hours.add(Math.round((alarm.getTriggerAtMs() - now) / 3600000.0));
            bodies.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("body"));
        }
        Collections.sort(hours);
        // Five pushes: after 3 hours, then 1, 2, 3 and 7 days.
        assertEquals(Arrays.asList(3L, 24L, 48L, 72L, 168L), hours);
        // containsAll requires every push_tips entry to be used as some alarm's body.
        assertTrue(bodies.containsAll(Arrays.asList(app.getResources().getStringArray(R.array.push_tips))));
        assertTrue(aws().getSessionClient().isPaused());
        List<AnalyticsEvent> submitted = aws().getEventClient().getSubmittedEvents();
        // The P3 event logged through PluginMgr just before pause must be the last one submitted
        // to AWS.
        assertEquals("P3", submitted.get(submitted.size() - 1).getEventType());
        c.resume();
        // Resume cancels every pending push alarm and restarts the AWS session.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(aws().getSessionClient().isPaused());
        // switch_of_notice false turns pushes off, so the next pause schedules none.
        prefs.edit().putBoolean("switch_of_notice", false).commit();
        c.pause();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void job4DestroyStopsServiceClosesBillingTellsPlugins() {
        PlayStore.install(app);
        ActivityController<AppActivity> c = launch(launchIntent());
        Manager.initBillingMgr("u4");
        // db() is non-null while billing is open; after destroy it is expected to be null.
        assertNotNull(BillingManager.getInstance().db());
        PluginMgr.addListener(recorder);
        seen.clear();
        // A full teardown must stop NetworkService, close billing and tell the plugin listener
        // destroy exactly once.
        c.pause().stop().destroy();
        assertEquals(NetworkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(BillingManager.getInstance().db());
        assertEquals(Arrays.asList("destroy"), seen);
    }

    @Test
    public void job5ActivityResultReachesFacebookPluginsAndBilling() {
        PlayStore store = PlayStore.install(app);
        ActivityController<AppActivity> c = launch(launchIntent());
        Manager.initBillingMgr("u5");
        // Runs work that billing setup queued on the main looper before the purchase starts.
        ShadowLooper.idleMainLooper();
        PluginMgr.addListener(recorder);
        seen.clear();
        ((CallbackManagerImpl) FBHandler.getInstance().getCallbackManager()).registerCallback(10001, new CallbackManagerImpl.Callback() {
            // Registered under 10001, the request code the purchase result comes back with, so the
            // Facebook callback manager is offered that result too.
            public boolean onActivityResult(int resultCode, Intent data) {
                seen.add("fb " + resultCode);
                return true;
            }
        });
        // Cleared so received() sees only calls from this purchase.
        NativeSide.calls.clear();
        Manager.buyProductWithId("coins", "u5");
        store.answer(c.get());
        // The order shows Facebook's callback ran before the plugin listener, both with result
        // code 0 (RESULT_CANCELED). That result reaches native code as a failed purchase.
        assertEquals(Arrays.asList("fb 0", "result 10001 0"), seen);
        assertTrue(NativeSide.received("nativePurchaseFailed[]"));
    }

    @Test
    public void job6PermissionAskedAndAnswerReachesNative() {
        ActivityController<AppActivity> c = launch(launchIntent());
        // Before any grant, the check is false and launching asked for exactly READ_PHONE_STATE.
        assertFalse(Manager.hasPermissionInAndroid());
        ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission.READ_PHONE_STATE}, request.requestedPermissions);
        c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied answer must give nativeAllowPermission[0] and not [1]; a granted answer then
        // gives [1].
        assertTrue(NativeSide.received("nativeAllowPermission[0]") && !NativeSide.received("nativeAllowPermission[1]"));
        c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(NativeSide.received("nativeAllowPermission[1]"));
        // Answering the request does not grant it in Robolectric, so hasPermissionInAndroid turns
        // true only after this grant.
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
        assertTrue(Manager.hasPermissionInAndroid());
    }
}
