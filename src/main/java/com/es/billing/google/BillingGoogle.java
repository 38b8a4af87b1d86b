/*
 * Runs Google Play in-app purchases for the Cocos2d-x game through IabHelper. After setup it
 * queries owned items, and each owned or newly bought purchase is recorded in the local order
 * table and handed to native code for server verification. When verifyOver receives the
 * verification reply, the matching purchase is consumed, its order row is deleted and native code
 * is told of success or failure on the GL thread, after which inventory is queried again. Pending
 * purchases sit in a map keyed by order id, while currentOrderId and currentStatus carry the last
 * requested order and the server status from verification to consumption.
 */
package com.es.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.es.billing.BillingBase;
import com.es.billing.BillingManager;
import com.es.billing.Manager;
import com.es.utils.IOUtils;
import com.es.utils.LangUtils;
import com.es.utils.LogUtils;
import com.norbelor.pay.HolaPay;

import java.util.HashMap;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class BillingGoogle extends BillingBase {

	static final String TAG = "BillingGoogle";
	/**
	 * Request code passed to launchPurchaseFlow; the result reaches the helper through
	 * onActivityResult.
	 */
	static final int RC_REQUEST = 10001;

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Maps a stored integer to a state by position and treats any out-of-range value as
		 * CANCELED: 2 gives REFUNDED, while -1 or 3 give CANCELED.
		 */
		public static PurchaseState valueOf(int ordinal) {
			PurchaseState[] values = PurchaseState.values();
			if (ordinal < 0 || ordinal >= values.length) {
				return CANCELED;
			}
			return values[ordinal];
		}
	}
	
	/**
	 * Purchases awaiting consumption, keyed by order id or by the hash used in place of an empty
	 * one; verifyOver looks them up here.
	 */
	private HashMap<String, Purchase> purchases = new HashMap<>();
	/**
	 * Last status from the verification reply; a negative value makes the consume callback report
	 * failure even when consumption succeeded.
	 */
	private int currentStatus;
	/**
	 * Order id of the most recent verification request, used when a reply or a consumed purchase
	 * carries no order id of its own.
	 */
	private String currentOrderId;
	private IabHelper mHelper;

	public BillingGoogle(Context context) {
		String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(context, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		// Setup runs asynchronously, and the inventory is queried only if it succeeds, so owned
		// but unconsumed purchases get verified.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "Setup failed.");
					return;
				}
				if (mHelper == null) {
					return;
				}
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (mHelper == null) {
				return;
			}
			if (result.isFailure()) {
				return;
			}
			// The loop stops after the first owned SKU; the rest are reached because each finished
			// consumption queries inventory again.
			for (String sku : inventory.getAllOwnedSkus()) {
				Purchase purchase = inventory.getPurchase(sku);
				verifyPurchases(purchase);
				break;
			}
		}
	};

	// Purchase
	@Override
	public void buyProductWithId(Activity activity, String itemId, String developerPayload) {
		mHelper.launchPurchaseFlow(activity, itemId, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
	}

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, final IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + "\nresult: " + result);
			if (mHelper == null) {
				return;
			}
			// remove consumed order
			String orderId = purchase.getOrderId();
			// A purchase without an order id falls back to the id last sent for verification,
			// which for such purchases is the hash that verifyPurchases substituted.
			if (orderId.isEmpty()) {
				orderId = currentOrderId;
			}
			BillingManager.getInstance().db().deleteOrder(orderId);

			// notify
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				@Override
				public void run() {
					final String productId = purchase.getSku();
					// verifyOver sets currentStatus just before it starts consumption, so a
					// negative server status overrides the consume result.
					if (currentStatus < 0) {
						Manager.nativePurchaseFailed(productId);
						return;
					}
					if (result.isSuccess()) {
						Manager.nativePurchaseSuccess(productId);
					} else {
						Manager.nativePurchaseFailed(productId);
					}
				}
			});

			Log.d(TAG, "End consumption flow.");

			// query if the user has more unconsumed purchases
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (mHelper == null) {
				return;
			}
			if (result.isFailure()) {
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						// A failed flow has no purchase, so native code receives an empty product
						// id.
						Manager.nativePurchaseFailed("");
					}
				});
				return;
			}
			Log.d(TAG, "Purchase successful.");
			verifyPurchases(purchase);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After onDestroy clears the helper, results are ignored.
		if (mHelper == null) {
			return;
		}
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// Keeps the purchase, stores its order in the local db and, if newly
	// inserted, sends it for verification
	public void verifyPurchases(Purchase purchase) {
		String orderId = purchase.getOrderId();
		// An empty order id is replaced by the MD5 of the purchase time and developer payload
		// joined as text, so the same purchase always maps to the same key.
		if (orderId.isEmpty()) {
			String newOrderId = IOUtils.md5(purchase.getPurchaseTime() + purchase.getDeveloperPayload());
			Log.d(TAG, "newOrderId" + newOrderId);
			orderId = newOrderId;
		}
		// A duplicate id keeps the purchase stored first; either way the database insert below is
		// still attempted.
		if (!purchases.containsKey(orderId)) {
			synchronized (purchases) {
				purchases.put(orderId, purchase);
			}
		} else {
			Log.i(TAG, "purchase contains purchase for orderid:" + orderId);
		}
		long result = BillingManager.getInstance().db().insertData(purchase.getDeveloperPayload(), purchase.getOriginalJson(),
				purchase.getSignature(), orderId, 0);
		Log.e(TAG, "insert result: " + result);
		// Verification is requested only when insertData returns a positive value.
		if (result > 0) {
			verifyFromServer(purchase.getOriginalJson(), purchase.getSignature(), purchase.getDeveloperPayload(), orderId);
		}
	}

	@Override
	public void verifyFromServer(String originalJson, String signature, String userId, String orderId) {
		// Stored before the request is built so that verifyOver and the consume callback can fall
		// back to it.
		this.currentOrderId = orderId;
		JSONStringer jsonStringer = new JSONStringer();
		try {
			// The request holds the purchase JSON, its signature, a payments object whose secret
			// is the current time in milliseconds, the order id, the app package name and, when
			// given, the user id, which verifyPurchases fills with the developer payload.
			jsonStringer.object().key("data").value(originalJson).key("signature").value(signature);
			JSONStringer payments = new JSONStringer();
			payments.object();
			payments.key("secret").value(System.currentTimeMillis());
			payments.endObject();
			jsonStringer.key("payments").value(payments);
			jsonStringer.key("orderId").value(orderId);
			jsonStringer.key("packagename").value(Cocos2dxActivity.getContext().getPackageName());
			if (userId != null) {
				jsonStringer.key("userid").value(userId);
			}
			jsonStringer.endObject();
			final String json = jsonStringer.toString();
			// The JNI call is queued onto the GL thread, where native code runs.
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				@Override
				public void run() {
					Manager.nativeVerifyOrder(json, "PURCHASE_VERIFYORDER_NEW");
				}
			});
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to construct Purchase Object");
		}
		// Runs even when building the JSON failed.
		HolaPay.logPayment(userId, originalJson, signature);
	}

	@Override
	public void verifyOver(String json) {
		JSONObject jobj = LangUtils.parseJsonObject(json);
		Log.d(TAG, jobj.toString());
		// optInt yields 0 when status is absent, and the consume callback treats 0 as
		// non-negative.
		currentStatus = jobj.optInt("status");
		String orderId = jobj.optString("orderId");
		// The reply's order id may be missing or the literal text null, in which case the last
		// requested order id is used.
		if (orderId.isEmpty() || "null".equals(orderId)) {
			Log.d(TAG, "fix orderid " + currentOrderId);
			orderId = currentOrderId;
		}
		Purchase purchase = purchases.get(orderId);
		Log.d(TAG, "verifyOver finished: " + orderId + "\n" + purchase);
		// A known purchase is consumed and reported through mConsumeFinishedListener. An unknown
		// order only has its row removed, and native code hears that checking has ended when
		// checkUnverifiedPurchase(null) returns false.
		if (purchase != null) {
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		} else {
			BillingManager.getInstance().db().deleteOrder(orderId);
			if (!BillingManager.getInstance().checkUnverifiedPurchase(null)) {
				Manager.nativeCheckUnVerifiedPurchaseFinished();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// destroy billing helper
		Log.d(TAG, "Destroying helper.");
		// Setting the helper to null makes the pending callbacks above return early.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

}
