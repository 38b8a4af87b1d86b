/*
 * Checks how account logins and payment logs reach the AnalysisServer, and the GIB events the
 * login path records. The helpers start, settle, await, flushUntil, sent and rows come from
 * EventUploaderTest; each test starts with start and ends with settle. The tests run in name
 * order, so the a_, b_, c_ prefixes fix their sequence. gib turns GIB event strings into "M:S"
 * pairs, and accounts turns account logs into "name:account:token" triples, while checking each
 * log against the current user id.
 */
package com.norbelor.account;

import com.norbelor.pay.HolaPay;
import com.norbelor.pay.PlayReportListener;
import com.norbelor.payment.PayReporter;
import com.norbelor.sdk.HolaAnalysis;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import standin.AnalysisServer;

import static com.zaltavik.analysis.event.store.EventUploaderTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginPayTest {
    @Before
    public void setUp() throws Exception {
        start();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    /** "M:S" of the GIB events in the list given (values of events or rows). */
    static List<String> gib(List<String> events) throws Exception {
        List<String> out = new ArrayList<>();
        for (String e : events) {
            if (!e.startsWith("GIB")) continue;
            // Takes the event text after its 4-character "GIB=" prefix, keeps what comes before
            // the first "|", and reads the first object of that JSON array; for example
            // "GIB=[{\"M\":\"guest\",\"S\":\"1\"}]|x" gives "guest:1".
            JSONObject o = new JSONArray(e.substring(4).split("\\|")[0]).getJSONObject(0);
            out.add(o.getString("M") + ":" + o.getString("S"));
        }
        return out;
    }

    public static HashSet<String> accounts() {
        HashSet<String> out = new HashSet<>();
        for (Map<String, String> m : AnalysisServer.accountLogs()) {
            // Every account log must carry the analysis user id as its staToken.
            assertEquals(HolaAnalysis.getUserId(), m.get("staToken"));
            // A guest login has no third-party token, which leaves the last field empty, as in
            // "guest:g1:".
            out.add(m.get("thirdPartyName") + ":" + m.get("gameAccountId") + ":" + m.get("thirdPartyToken"));
        }
        return out;
    }

    @Test
    public void a_loginsReachAccountLogAndLogGib() throws Exception {
        HolaLogin.guestLogin("g1");
        HolaLogin.facebookLogin("f1", "fbid", "Fb Name");
        HolaLogin.twitterLogin("t1", 42L, "tw", "Tw Name");
        HolaLogin.portalLogin("p1", "a@b.c");
        // The four logins reach the server asynchronously, so the test waits until all four logs
        // have arrived.
        await(() -> AnalysisServer.accountLogs().size() == 4);
        assertEquals(new HashSet<>(Arrays.asList("guest:g1:", "facebook:f1:fbid", "twitter:t1:42", "portal:p1:a@b.c")), accounts());
        // Each login type also records one GIB event with S "1".
        flushUntil(() -> gib(sent()).containsAll(Arrays.asList("guest:1", "facebook:1", "twitter:1", "portal:1")));
    }

    @Test
    public void b_failingAccountServerTriedFiveTimesAndReportedFailed() throws Exception {
        String server = System.getProperty("analysis.server");
        // Port 1 on the loopback address takes no connections, so every attempt to send the
        // account log fails.
        System.setProperty("analysis.server", "http://127.0.0.1:1");
        try {
            HolaLogin.portalLogin("p2", "x@y.z");
            // five tries, each reported failed, then the final failure; never a success
            await(() -> Collections.frequency(gib(rows("WHERE key='GIB'")), "portal:0") == 6);
            // Settling and counting again shows that no further tries follow the sixth failure.
            settle();
            assertEquals(6, Collections.frequency(gib(rows("WHERE key='GIB'")), "portal:0"));
            assertFalse(gib(rows("WHERE key='GIB'")).contains("portal:1"));
        } finally {
            // Restores the previous server address so later tests reach the server again.
            System.setProperty("analysis.server", server);
        }
    }

    @Test
    public void c_paymentReachesPaymentLogAndListener() throws Exception {
        final List<String> tags = Collections.synchronizedList(new ArrayList<String>());
        // Records the tags in the order the reporter emits them, in a synchronized list because
        // reports may arrive on another thread.
        PayReporter.getInstance().setListener(new PlayReportListener() {
            public void onReport(String tag, String event) { tags.add(tag); }
        });
        // logPayment returns true once the log is accepted, before the upload has finished; the
        // upload's progress is then seen through the listener tags.
        assertTrue(HolaPay.logPayment("gp1", "orig", "sig"));
        await(() -> tags.contains("ALY_PAYLOG_FINISH_OK"));
        // Exactly these three tags, in this order, for a payment that was sent successfully.
        assertEquals(Arrays.asList("ALY_PAYLOG_CALL", "ALY_PAYLOG_START", "ALY_PAYLOG_FINISH_OK"), tags);
        assertTrue(HolaPay.logPaymentWithServer("gp2", "srv", "orig2", "sig2"));
        await(() -> AnalysisServer.paymentLogs().size() == 2);
        Map<String, String> log = AnalysisServer.paymentLogs().get(0);
        // The first log carries the player id, original data and signature as given, plus product
        // id P1, the analysis user id as device_id, and the app's package name.
        assertEquals(Arrays.asList("gp1", "orig", "sig", "P1", HolaAnalysis.getUserId(), "com.quaviro.scape.android.free"),
                Arrays.asList(log.get("cp_player_id"), log.get("original"), log.get("signature"), log.get("product_id"),
                        log.get("device_id"), log.get("package_name")));
        // logPaymentWithServer adds the given server name to the log.
        assertEquals("srv", AnalysisServer.paymentLogs().get(1).get("server"));
    }
}
