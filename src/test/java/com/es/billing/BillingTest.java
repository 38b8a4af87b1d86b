/*
 * Drives the in-app billing flow on a Robolectric AppActivity, with a PlayStore installed per test
 * and an AnalysisServer started once for the class. Each test seeds purchases in the store or rows
 * in BillingDataBase, calls the static Manager entry points, and idles the main looper so queued
 * callbacks run. Results are read back from three places: the nativeVerifyOrder calls recorded in
 * NativeSide.calls, the database rows, and the payment logs the server received. verifyOver plays
 * the native side's verification answer, which drives consuming, the success or failure callback,
 * and the check of the next owned item.
 */
package com.es.billing;

import android.app.Activity;

import com.es.utils.IOUtils;
import com.quaviro.scape.android.free.AppActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.AnalysisServer;
import standin.NativeSide;
import standin.PlayStore;
import standin.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Rebuilt in launch for every test and torn down in destroy, so no activity outlives its test.
     */
    private ActivityController<AppActivity> controller;
    private Activity activity;
    private PlayStore store;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the class because the server is shared by every test; payment logs from
        // earlier tests can still be on it, which is why the payment-log check below matches on
        // the purchase data.
        AnalysisServer.start();
    }

    @Before
    public void launch() {
        // Clears the recorded native calls so verifyOrders and received only see calls made by
        // this test.
        NativeSide.calls.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Installs a fresh store per test, so owned items and pending payments never carry over
        // between tests.
        store = PlayStore.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    private void init() {
        // Runs billing setup for user1; the looper idle lets the setup's posted work run,
        // including the reverification of owned items.
        Manager.initBillingMgr("user1");
        ShadowLooper.idleMainLooper();
    }

    /** The JSON objects sent to nativeVerifyOrder, in order. */
    private static List<JSONObject> verifyOrders() throws Exception {
        // Parses the payload between the 18-character prefix "nativeVerifyOrder[" and the trailing
        // ", PURCHASE_VERIFYORDER_NEW]" marker, so for example
        // "nativeVerifyOrder[{\"orderId\":\"GPA.1\"}, PURCHASE_VERIFYORDER_NEW]" yields the object
        // {"orderId":"GPA.1"}.
        List<JSONObject> list = new ArrayList<JSONObject>();
        // Loops over a copy, so native calls recorded while the loop runs cannot disturb it.
        for (String call : new ArrayList<String>(NativeSide.calls)) {
            if (call.startsWith("nativeVerifyOrder[")) {
                list.add(new JSONObject(call.substring(18, call.lastIndexOf(", PURCHASE_VERIFYORDER_NEW]"))));
            }
        }
        return list;
    }

    private static String verifyOver(int status, String orderId) {
        // Builds the verification answer by hand; status 0 is what the tests below use for a
        // passed check and -1 for a failed one.
        Manager.verifyOver("{\"status\":" + status + ",\"orderId\":\"" + orderId + "\"}");
        // The answer is handled through the main looper, so it has to be idled before the
        // callbacks and database changes can be asserted.
        ShadowLooper.idleMainLooper();
        return orderId;
    }

    @Test
    public void initBillingMgrReverifiesOwnedItem() throws Exception {
        // An item already owned before setup starts must be sent for verification by setup itself,
        // with no buy call.
        store.own("GPA.1", "gem", "user1", "sig1");
        init();
        assertEquals(1, verifyOrders().size());
        assertEquals("GPA.1", verifyOrders().get(0).getString("orderId"));
        // State 0 marks the stored row as still unverified until verifyOver answers.
        assertEquals(0, BillingManager.getInstance().db().queryOrder("GPA.1").state);
    }

    @Test
    public void buyProductWithIdPaidAndUnpaid() throws Exception {
        init();
        // Makes the next purchase flow succeed with this order id and signature; store.answer then
        // delivers the flow's result to the activity.
        store.pay("GPA.2", "sig2");
        Manager.buyProductWithId("gem", "user1");
        store.answer(activity);
        JSONObject verify = verifyOrders().get(0);
        assertEquals("GPA.2", verify.getString("orderId"));
        assertEquals("sig2", verify.getString("signature"));
        assertEquals("user1", verify.getString("userid"));
        assertEquals("gem", new JSONObject(verify.getString("data")).getString("productId"));
        BillingDataBase.BillingRecord row = BillingManager.getInstance().db().queryOrder("GPA.2");
        assertEquals("user1", row.userId);
        // The stored purchase data is the exact string that was sent for verification, and it is
        // also used to find this purchase among the server's payment logs.
        assertEquals(verify.getString("data"), row.purchaseData);
        // The payment log reaches the server off the main thread, so the check polls; it matches
        // on the purchase data because logs from other tests share the server.
        assertTrue(Wait.until(() -> {
            for (Map<String, String> p : AnalysisServer.paymentLogs()) {
                if (row.purchaseData.equals(p.get("original"))) return "user1".equals(p.get("cp_player_id")) && "sig2".equals(p.get("signature"));
            }
            return false;
        }));

        // With no store.pay queued, this second purchase flow fails: only nativePurchaseFailed
        // follows, and no second verification is sent.
        Manager.buyProductWithId("gem", "user1");
        store.answer(activity);
        assertTrue(NativeSide.received("nativePurchaseFailed[]"));
        assertEquals(1, verifyOrders().size());
    }

    @Test
    public void verifyOverConsumesAndChecksNextOwned() throws Exception {
        store.own("GPA.A", "gem", "user1", "sigA");
        store.own("GPA.B", "coin", "user1", "sigB");
        init();
        JSONObject first = verifyOrders().get(0);
        String sku = new JSONObject(first.getString("data")).getString("productId");
        // Status 0 consumes the item, reports success for its product, deletes its row and then
        // moves on to the next owned item, which adds the second verification.
        verifyOver(0, first.getString("orderId"));
        assertTrue(NativeSide.received("nativePurchaseSuccess[" + sku + "]"));
        assertNull(BillingManager.getInstance().db().queryOrder(first.getString("orderId")));
        // Counting what is left in the store shows that the first item was consumed.
        assertEquals(1, store.ownedCount());
        assertEquals(2, verifyOrders().size());

        JSONObject second = verifyOrders().get(1);
        String sku2 = new JSONObject(second.getString("data")).getString("productId");
        // A failed verification with -1 still consumes the item (the owned count drops to 0) but
        // reports nativePurchaseFailed instead of nativePurchaseSuccess.
        verifyOver(-1, second.getString("orderId"));
        assertEquals(0, store.ownedCount());
        assertTrue(NativeSide.received("nativePurchaseFailed[" + sku2 + "]"));
        assertFalse(NativeSide.received("nativePurchaseSuccess[" + sku2 + "]"));

        // A row written straight into the database as unverified stands in for a purchase left
        // over from an earlier session.
        BillingManager.getInstance().db().insertData("user1", "{}", "s", "GPA.X", 0);
        assertTrue(Manager.checkUnverifiedPurchase("user1"));
        verifyOver(0, "GPA.X");
        assertNull(BillingManager.getInstance().db().queryOrder("GPA.X"));
        // Verifying a row sent by checkUnverifiedPurchase ends with the finished callback as well
        // as deleting the row.
        assertTrue(NativeSide.received("nativeCheckUnVerifiedPurchaseFinished[]"));
    }

    @Test
    public void checkUnverifiedPurchaseSendsFirstStoredRow() throws Exception {
        init();
        BillingDataBase db = BillingManager.getInstance().db();
        db.insertData("user2", "{\"n\":1}", "s1", "GPA.5", 0);
        db.insertData("user2", "{\"n\":2}", "s2", "GPA.6", 0);
        // Sends only the oldest stored row for this user, so one verification is recorded even
        // though two rows wait.
        assertTrue(Manager.checkUnverifiedPurchase("user2"));
        assertEquals(1, verifyOrders().size());
        JSONObject verify = verifyOrders().get(0);
        assertEquals("GPA.5", verify.getString("orderId"));
        assertEquals("{\"n\":1}", verify.getString("data"));
        assertEquals("s1", verify.getString("signature"));
        // Returns false when the user has no unverified rows.
        assertFalse(Manager.checkUnverifiedPurchase("user3"));
    }

    @Test
    public void dataBaseDuplicateAndUnverifiedRules() {
        BillingDataBase db = new BillingDataBase(RuntimeEnvironment.getApplication());
        // State 1 marks a verified row, which must never be listed as unverified.
        db.insertData("u", "d", "s", "V1", 1);
        for (int i = 0; i < 12; i++) {
            // insertData returns a positive value when a row is written.
            assertTrue(db.insertData("u", "d" + i, "s", "O" + i, 0) > 0);
        }
        db.insertData("v", "d", "s", "W1", 0);
        // A second row with an order id that already exists is refused with 0, even when the user
        // and data differ.
        assertEquals(0, db.insertData("v", "other", "s", "W1", 0));
        List<BillingDataBase.BillingRecord> list = db.getUnVerifiedPurchase("u");
        // Of user u's twelve unverified rows, only the first ten come back, in insertion order,
        // and the verified V1 row is left out.
        assertEquals(10, list.size());
        for (int i = 0; i < 10; i++) {
            assertEquals("O" + i, list.get(i).orderId);
            assertEquals("d" + i, list.get(i).purchaseData);
        }
        assertEquals(1, db.getUnVerifiedPurchase("v").size());
        db.close();
    }

    @Test
    public void emptyOrderIdUsesMd5OfTimeAndPayload() throws Exception {
        store.own("", "gem", "user1", "sig");
        init();
        JSONObject verify = verifyOrders().get(0);
        // With an empty order id, the id becomes the md5 of purchaseTime followed by the user id;
        // for example, purchaseTime 1000 gives md5("1000user1").
        String id = IOUtils.md5(new JSONObject(verify.getString("data")).getLong("purchaseTime") + "user1");
        assertEquals(id, verify.getString("orderId"));
        // The row is stored under the generated id, so verifyOver with that id finds and deletes
        // it.
        assertNotNull(BillingManager.getInstance().db().queryOrder(id));
        verifyOver(0, id);
        assertTrue(NativeSide.received("nativePurchaseSuccess[gem]"));
        assertNull(BillingManager.getInstance().db().queryOrder(id));
    }
}
