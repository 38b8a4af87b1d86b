/*
 * Checks the HolaAnalysis facade over SdkCore: user-id fetch, event logging and key rules, ids,
 * customer id, extras, privacy and per-key config. Tests run in name order and share the SDK's
 * state, so t23 relies on the calls made in setUp before the SDK had a context, and t25 relies on
 * the listener that setUp registered then. start, settle, await, flushUntil, sent and rows come
 * from EventUploaderTest; sent entries read as "key=value". The heard list outlives each test so
 * the user ids announced across the run can be counted.
 */
package com.norbelor.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zaltavik.analysis.core.SdkCore;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.prefs.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.AnalysisServer;

import static com.zaltavik.analysis.event.store.EventUploaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HolaAnalysisTest {
    /**
     * Collects every user id the listener from setUp is given; it is synchronized because the ids
     * may be announced from another thread.
     */
    static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /**
     * "%0128d" pads zero to 128 digits, giving a 128-character key, the longest key the tests
     * expect to be accepted.
     */
    static final String LONG = String.format("%0128d", 0);

    @Before
    public void setUp() throws Exception {
        // A null context means the SDK has not started yet, so these calls are made only once,
        // before the first start.
        if (SdkCore.getInstance().getContext() == null) {
            HolaAnalysis.log("PRE");
            HolaAnalysis.setCustomerId("CUST0");
            HolaAnalysis.registGetUserIdListener(new GetUerIdListener() {
                public void onSuccess(String id) { heard.add(id); }
            });
        }
        start();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    static boolean sentKey(String key) {
        // A key counts as sent when any entry begins with "key=", whatever its value.
        for (String e : sent()) if (e.startsWith(key + "=")) return true;
        return false;
    }

    @Test
    public void t23_initFetchesUserIdChecksInAndStoresEarlierEvents() throws Exception {
        // The user id comes from the server's user-id request during init.
        assertTrue(HolaAnalysis.getUserId().startsWith("standin-user-"));
        // The check-in event and the PRE event logged before init are both uploaded after init.
        flushUntil(() -> sentKey("_CI") && sent().contains("PRE=null"));
        // Uploaded rows are deleted from the local store, so it ends up empty.
        await(() -> rows("WHERE 1").isEmpty());
    }

    @Test
    public void t24_logAndCountStoredUploadedDeletedInvalidKeysDropped() throws Exception {
        // The empty key, the 129-character key and keys holding a newline or a non-ASCII letter
        // are all dropped; the 128-character key below is kept.
        HolaAnalysis.log("");
        HolaAnalysis.log(LONG + "1");
        HolaAnalysis.log("BAD\n", "v");
        HolaAnalysis.log("BAD\u00e9");
        HolaAnalysis.log("K_A");
        HolaAnalysis.log("K_B", "v");
        // An empty value is sent as "K_B2=", while a key logged without any value is sent as
        // "K_A=null".
        HolaAnalysis.log("K_B2", "");
        HolaAnalysis.log("K_C", Collections.singletonMap("a", "1"));
        HolaAnalysis.log("K_D", Arrays.<Map<String, String>>asList(Collections.singletonMap("b", "2"), Collections.singletonMap("c", "3")));
        // count sends the value 1.
        HolaAnalysis.count("K_E");
        HolaAnalysis.log(LONG);
        flushUntil(() -> sent().containsAll(Arrays.asList("K_A=null", "K_B=v", "K_B2=", "K_C=[{\"a\":\"1\"}]",
                "K_D=[{\"b\":\"2\"},{\"c\":\"3\"}]", "K_E=1", LONG + "=null")));
        assertFalse(sentKey("") || sentKey(LONG + "1") || sentKey("BAD\n") || sentKey("BAD\u00e9"));
        await(() -> rows("WHERE 1").isEmpty());
    }

    @Test
    public void t25_ids() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String id = HolaAnalysis.getUserId();
        // Only the first user id has been announced to the listener from setUp so far.
        assertEquals(Arrays.asList(id), heard);
        final List<String> late = new ArrayList<>();
        HolaAnalysis.registGetUserIdListener(new GetUerIdListener() {
            public void onSuccess(String i) { late.add(i); }
        });
        // A listener registered after the id is known is given it right away, before register
        // returns.
        assertEquals(Arrays.asList(id), late);
        String openId = HolaAnalysis.getOpenId(ctx);
        assertEquals(openId, AnalysisServer.userIdRequests().get(0).get("openId"));
        // The open id is stable across calls and is the one the user-id request carried.
        assertEquals(openId, HolaAnalysis.getOpenId(ctx));
        assertEquals("P1", HolaAnalysis.getProductId());
        assertEquals("P1", AnalysisServer.userIdRequests().get(0).get("pid"));
        assertEquals("P1", AnalysisServer.batchParams().get(0).get("pid"));
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "aid1");
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("did1");
        // With ANDROID_ID set and the phone-state permission granted, the aid and did come
        // straight from the device.
        assertEquals("aid1", HolaAnalysis.getAid(ctx));
        assertEquals("did1", HolaAnalysis.getDid(ctx));

        // The customer id set in setUp before init was sent with the first user-id request and
        // saved in preferences.
        assertEquals("CUST0", AnalysisServer.userIdRequests().get(0).get("cid"));
        assertEquals("CUST0", PrefsHelper.getString("key_customer_id"));
        HolaAnalysis.setCustomerId("CUST1");
        assertEquals("CUST1", HolaAnalysis.getCustomerId());
        assertEquals("CUST1", PrefsHelper.getString("key_customer_id"));
        // A new customer id fetches the user id again, and the listener hears the second id.
        await(() -> heard.size() == 2);
        assertEquals("CUST1", AnalysisServer.userIdRequests().get(1).get("cid"));
        assertEquals(heard.get(1), HolaAnalysis.getUserId());
    }

    @Test
    public void t26_extrasPrivacyAndClosedKeys() throws Exception {
        HolaAnalysis.setExtra(Collections.singletonMap("A", "1"));
        HolaAnalysis.setExtra(Collections.singletonMap("B", "2"));
        // setExtra merges into the existing extras, and an empty map leaves them as they were.
        HolaAnalysis.setExtra(new HashMap<String, String>());
        Map<String, String> both = new HashMap<>();
        both.put("A", "1");
        both.put("B", "2");
        assertEquals(both, HolaAnalysis.getExtraMap());
        HolaAnalysis.clearExtra();
        assertTrue(HolaAnalysis.getExtraMap().isEmpty());

        Context ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "aid1");
        // Once privacy access is disabled, a flag of 1 is stored and getAid returns "" even though
        // ANDROID_ID is set.
        HolaAnalysis.disableAccessPrivacyInformation();
        assertEquals(1, PrefsHelper.getInt("key_disable_access_privacy_info"));
        assertEquals("", HolaAnalysis.getAid(ctx));

        String config = "{\"config_ver\":\"1\",\"keys\":{\"K1\":{\"open\":\"0\"}}}";
        // The config marks K1 with open "0", which closes that key.
        SdkCore.getInstance().saveConfig(config);
        HolaAnalysis.log("K1");
        HolaAnalysis.log("K2");
        flushUntil(() -> sent().contains("K2=null"));
        assertFalse(sentKey("K1"));
        // A closed key is neither uploaded nor kept in the local store, while the open K2 still
        // goes out.
        assertEquals("[]", rows("WHERE key='K1'").toString());
        File saved = new File(SdkCore.getInstance().getContext().getFilesDir(), "config_json_.txt");
        // The saved config is written verbatim to config_json_.txt in the app's files directory.
        assertEquals(config, new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
    }
}
