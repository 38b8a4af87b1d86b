/*
 * Robolectric tests of PluginMgr, each against a fresh AppActivity. They cover reward video
 * results recorded in NativeSide.calls, a plugin parameter merged into the events submitted to
 * MobileAnalyticsManager, holaLogEvent reaching both AnalysisServer and AppsFlyerCache, and
 * holaLoginEvent producing account logs and GIB events. AnalysisServer is started once for the
 * class. Each test clears NativeSide.calls first and calls Wait.settle after.
 */
package com.es.analytis;

import android.app.Activity;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.quaviro.scape.android.free.AppActivity;
import com.quaviro.scape.android.free.R;
import com.zaltavik.analysis.core.SdkCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.AnalysisServer;
import standin.AppsFlyerCache;
import standin.NativeSide;
import standin.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The analytics SDK tests run first: Robolectric drops background looper messages between methods, which can stall its uploader.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PluginMgrTest {
    private Activity activity;

    @BeforeClass
    public static void server() throws Exception {
        AnalysisServer.start();
    }

    @Before
    public void launch() {
        NativeSide.calls.clear();
        // setup drives the activity through create, start and resume; idling the main looper then
        // runs what it posted.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void settle() throws Exception {
        Wait.settle();
    }

    private static Hashtable<String, String> table(String... kv) {
        Hashtable<String, String> t = new Hashtable<String, String>();
        // Arguments are read as key, value, key, value; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < kv.length; i += 2) t.put(kv[i], kv[i + 1]);
        return t;
    }

    @Test
    public void rewardVideoResultsReachNative() {
        PluginMgr.initAdmob(0);
        ShadowLooper.idleMainLooper();
        assertTrue(PluginMgr.isVideoReady());
        PluginMgr.showVideo("level1");
        ShadowLooper.idleMainLooper();
        // One view yields native results 4, 3, then 2, each with an empty second argument.
        assertEquals(Arrays.asList("nativeOnAdmobResult[4, ]", "nativeOnAdmobResult[3, ]", "nativeOnAdmobResult[2, ]"), NativeSide.calls);
        assertFalse(PluginMgr.isVideoReady());
        // A second show with no video ready must not reach native code, so the count stays at 3.
        PluginMgr.showVideo("level1");
        ShadowLooper.idleMainLooper();
        assertEquals(3, NativeSide.calls.size());
    }

    @Test
    public void setPluginParamAndAwsEventsSubmitted() throws Exception {
        PluginMgr.setPluginParam("level", "5");
        PluginMgr.logEvent("e1");
        PluginMgr.logEvent("e2", "hello");
        PluginMgr.logEvent("e3", table("k", "v"));
        PluginMgr.submitEvents();
        ShadowLooper.idleMainLooper();
        List<AnalyticsEvent> events = MobileAnalyticsManager.getOrCreateInstance(activity,
                activity.getString(R.string.aws_appid), activity.getString(R.string.aws_poolid)).getEventClient().getSubmittedEvents();
        // level=5 is added to every event. The single-string form stores its value under the
        // event's own name, as in e2=hello.
        assertEquals("[e1{level=5}, e2{e2=hello, level=5}, e3{k=v, level=5}]", events.toString());
    }

    /** Event names and values of the requests AppsFlyer cached. */
    private List<String> appsFlyerEvents() throws Exception {
        List<String> list = new ArrayList<String>();
        for (JSONObject json : AppsFlyerCache.requests(activity)) {
            // Name and value are joined with nothing between them, so T0D with {"item":"gem"}
            // gives T0D{"item":"gem"}.
            list.add(json.optString("eventName") + json.optString("eventValue"));
        }
        return list;
    }

    /** Asks the SDK to send what is stored: an event logged under 20 ms after the last query waits for the next one. */
    private static boolean serverHas(String key, String... valueParts) {
        // Flushes on every poll, so Wait.until keeps pushing stored events until they arrive.
        SdkCore.getInstance().flushEvents();
        for (Map<String, String> e : AnalysisServer.events()) {
            boolean all = key.equals(e.get("key"));
            // Every part must occur in the value's string form; an empty part matches any value,
            // as the T05 check uses.
            for (String part : valueParts) all &= String.valueOf(e.get("value")).contains(part);
            if (all) return true;
        }
        return false;
    }

    @Test
    public void holaLogEventReachesAnalyticsAndAppsFlyer() throws Exception {
        PluginMgr.holaLogEvent("T05");
        PluginMgr.holaLogEvent("T0A1", "7");
        PluginMgr.holaLogEvent("T0D", table("item", "gem"));
        PluginMgr.holaLogEvent("T0B", table("A", "2"));
        PluginMgr.holaLogEvent("T0B", table("A", "3"));
        // Both T0B calls, with A=2 and A=3, must reach the analytics server.
        assertTrue(Wait.until(() -> serverHas("T05", "") && serverHas("T0A1", "7") && serverHas("T0D", "gem")
                && serverHas("T0B", "3") && serverHas("T0B", "2")));
        // The value 7 of T0A1 is expected in the cache under af_tutorial_id.
        assertTrue(Wait.until(() -> appsFlyerEvents().containsAll(Arrays.asList(
                "T0A1{\"af_tutorial_id\":\"7\"}", "T0D{\"item\":\"gem\"}", "T0B{\"A\":\"3\"}"))));
        // Only the later T0B (A=3) is cached and T05 not at all, although the analytics server got
        // both T0B calls.
        assertFalse(appsFlyerEvents().contains("T0B{\"A\":\"2\"}"));
        assertFalse(appsFlyerEvents().toString().contains("T05"));
    }

    @Test
    public void holaLoginEventGuestAndFacebook() throws Exception {
        // An empty Facebook id and icon make this the guest login.
        PluginMgr.holaLoginEvent("p1", "", "");
        PluginMgr.holaLoginEvent("p2", "fb123", "icon");
        assertTrue(Wait.until(() -> AnalysisServer.accountLogs().size() == 2));
        for (Map<String, String> log : AnalysisServer.accountLogs()) {
            boolean guest = "p1".equals(log.get("gameAccountId"));
            // Logs may arrive in either order, so the expected values are chosen by gameAccountId.
            assertEquals(guest ? "guest" : "facebook", log.get("thirdPartyName"));
            assertEquals(guest ? "" : "fb123", log.get("thirdPartyToken"));
        }
        // Each login must also produce a GIB event whose value holds its login type and "S":"1".
        assertTrue(Wait.until(() -> serverHas("GIB", "guest", "\"S\":\"1\"") && serverHas("GIB", "facebook", "\"S\":\"1\"")));
    }
}
