/*
 * Exercises UPTraceProxy against the HolaAnalysis SDK and AnalysisServer under Robolectric, with
 * tests run in name order. The static activity acts as a once-per-JVM flag: the first setUp starts
 * the server, builds an activity and calls initTrace, and every setUp then waits for a user id.
 * Checks read what reached the server through EventUploaderTest's helpers and LoginPayTest's
 * accounts(). tearDown settles the SDK threads before Robolectric drops their queued work.
 */
package com.norbelor.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.norbelor.sdk.HolaAnalysis;
import com.zaltavik.analysis.core.SdkCore;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import standin.AnalysisServer;

import static com.norbelor.account.LoginPayTest.accounts;
import static com.zaltavik.analysis.event.store.EventUploaderTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UPTraceProxyTest {
    static Activity activity;

    @Before
    public void setUp() throws Exception {
        // activity is static, so this block runs only while it is still null; later tests reuse
        // the SDK started here.
        if (activity == null) {
            AnalysisServer.start();
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            UPTraceProxy.initTrace("GameObject", "OnTrace", "P9", "C9", 0);
        }
        // Runs on every setUp because the user id arrives asynchronously after init.
        await(() -> !TextUtils.isEmpty(HolaAnalysis.getUserId()));
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    @Test
    public void a_initTraceStartsSdkWithIds() throws Exception {
        // sent() entries read key=value, so this flushes until any event keyed _CI has been
        // accepted.
        flushUntil(() -> sent().stream().anyMatch(e -> e.startsWith("_CI=")));
        assertEquals("P9", HolaAnalysis.getProductId());
        assertEquals(HolaAnalysis.getUserId(), UPTraceProxy.getUserId());
        assertEquals(HolaAnalysis.getOpenId(activity), UPTraceProxy.getOpenId());
        assertFalse(UPTraceProxy.getOpenId().isEmpty());
        UPTraceProxy.setCustomerId("CU");
        assertEquals("CU", UPTraceProxy.getCustomerId());
        UPTraceProxy.disableAccessPrivacyInformation();
        assertTrue(SdkCore.getInstance().getConfig().disableAccessPrivacy);
    }

    @Test
    public void b_logCallsAndLogMapRules() throws Exception {
        // M1 is expected as one object {"a":"3"}: the pair with an empty key and the pair with an
        // empty value are dropped, and the repeated key a keeps its last value 3. M6 holds only an
        // empty-key pair and still goes out, as [{}].
        UPTraceProxy.logMap("M1", "{\"array\":[{\"k\":\"a\",\"v\":\"1\"},{\"k\":\"\",\"v\":\"2\"},{\"k\":\"c\",\"v\":\"\"},{\"k\":\"a\",\"v\":\"3\"}]}");
        // An empty array, truncated JSON, an empty string and an object without array are all
        // expected to produce no event.
        UPTraceProxy.logMap("M2", "{\"array\":[]}");
        UPTraceProxy.logMap("M3", "{\"array\":[");
        UPTraceProxy.logMap("M4", "");
        UPTraceProxy.logMap("M5", "{}");
        UPTraceProxy.logMap("M6", "{\"array\":[{\"k\":\"\",\"v\":\"1\"}]}");
        UPTraceProxy.logString("S1", "x");
        UPTraceProxy.logKey("L1");
        UPTraceProxy.countKey("C1");
        // logKey sends a null value, so L1=null; countKey sends a count, here C1=1.
        flushUntil(() -> sent().containsAll(Arrays.asList("M1=[{\"a\":\"3\"}]", "M6=[{}]", "S1=x", "L1=null", "C1=1")));
        // The next check also confirms that M2 to M5 were never written to the local event table.
        for (String e : sent()) assertFalse(e, e.matches("M[2-5]=.*"));
        assertTrue(rows("WHERE key IN ('M2','M3','M4','M5')").isEmpty());
    }

    @Test
    public void c_loginsAndPaymentsReachServer() throws Exception {
        UPTraceProxy.guestLogin("u1");
        UPTraceProxy.facebookLogin("u2", "fb2", "Name");
        UPTraceProxy.twitterLogin("u3", "42", "tw", "Name");
        // The non-numeric twitter id 12ab is expected to arrive as 0, while 42 passes through
        // unchanged.
        UPTraceProxy.twitterLogin("u4", "12ab", "tw", "Name");
        UPTraceProxy.portalLogin("u5", "m@x.y");
        UPTraceProxy.logPayment("o1", "orig1", "sig1");
        UPTraceProxy.logPaymentWithServer("o2", "srv2", "orig2", "sig2");
        // Waits on both counts so that no assertion runs while posts are still in flight.
        await(() -> AnalysisServer.accountLogs().size() == 5 && AnalysisServer.paymentLogs().size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("guest:u1:", "facebook:u2:fb2", "twitter:u3:42", "twitter:u4:0", "portal:u5:m@x.y")), accounts());
        HashSet<String> pays = new HashSet<>();
        // logPayment sends no server field, so m.get gives null and the joined key reads
        // o1:null:orig1:sig1.
        for (Map<String, String> m : AnalysisServer.paymentLogs()) pays.add(m.get("cp_player_id") + ":" + m.get("server") + ":" + m.get("original") + ":" + m.get("signature"));
        assertEquals(new HashSet<>(Arrays.asList("o1:null:orig1:sig1", "o2:srv2:orig2:sig2")), pays);
    }
}
