/*
 * Binds to the Play Store billing service and wraps its version 3 calls for in-app items: setup
 * checks support, a purchase starts in launchPurchaseFlow and ends in handleActivityResult, and
 * owned items can be listed and consumed. startSetup must run and report success before the other
 * calls, because each of them fails with BILLING_UNAVAILABLE while mService is null. All methods
 * share mService, which the service connection sets and clears. mRequestCode and mPurchaseListener
 * carry one pending purchase from launch to result. The async methods do their work on the calling
 * thread and post only the listener call to the main looper.
 */
package com.es.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the Play Store's billing service (API version 3, in-app items). The purchase is not
 * checked here: BillingGoogle sends it to the game server for verification. Async results are
 * posted to the main thread.
 */
public class IabHelper {
	/**
	 * Codes at zero or above come from the billing service; the negative IABHELPER codes mark
	 * failures raised in this class itself.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Bundle and extra keys of the service's replies; RESPONSE_CODE is read through
	 * getResponseCode.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Paging key: queryInventory passes the last page's token back to getPurchases until none
	 * comes.
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String ITEM_TYPE_INAPP = "inapp";

	static final String TAG = "IabHelper";

	/**
	 * Application context, used for binding and for the package name sent with every service call.
	 */
	Context mContext;
	/**
	 * Null until onServiceConnected sets it, and again after a disconnect or dispose; every
	 * service call tests it first.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mDebugLog = false;
	/**
	 * Request code of the purchase in flight; handleActivityResult ignores results that carry any
	 * other code.
	 */
	int mRequestCode;
	/**
	 * Listener of the pending purchase; handleActivityResult takes and clears it, and dispose
	 * clears it too.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Handler on the main looper that the async methods post their listener calls to.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Keeps the application context rather than ctx itself, so the binding is not tied to the
	 * Activity that created the helper.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * The listener hears the result either from onServiceConnected, on the main thread once
	 * isBillingSupported has answered, or straight away here when bindService returns false.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the reference is dropped and mServiceConn stays bound, so the system can
				// reconnect; onServiceConnected then runs the support check and calls the listener
				// again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// asInterface gives null for a null binder, which is reported as billing
					// unavailable.
					if (mService == null) {
						result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
					} else {
						// Any non-zero answer from the support check is passed through unchanged
						// as the result code.
						int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				if (listener != null) listener.onIabSetupFinished(result);
			}
		};
		// Setting the package makes the intent explicit, as bindService requires of service
		// intents.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding fails no connection callback will follow, so the failure has to be reported
		// here.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE) && listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Clearing mPurchaseListener makes handleActivityResult return false for a purchase still
	 * open; clearing mService makes later calls report BILLING_UNAVAILABLE.
	 */
	public void dispose() {
		if (mServiceConn != null && mService != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * On success the outcome arrives later through handleActivityResult, to which the Activity
	 * must forward its result; every failure before the buy screen opens goes straight to the
	 * listener with a null purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			if (mService == null) {
				throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not set up.");
			}
			// extraData goes to the service as the developer payload and comes back in
			// Purchase.getDeveloperPayload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A reply without a response code counts as OK here.
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Unable to buy item");
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the buy screen opens so the result can be matched to this launch; a
			// second launch before the first finishes overwrites both.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The empty Intent adds nothing to the fill-in, and the three zeros set no flags.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return;
		} catch (IabException e) {
			result = e.getResult();
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		if (listener != null) listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Finishes a flow started with launchPurchaseFlow. Returns false for any other request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Also false when no purchase is pending, such as after dispose or when the same result
		// arrives a second time.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a listener that starts a new purchase keeps its own
		// listener set.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// Null data is checked before the result code, so a cancel that carries no data reports
		// BAD_RESPONSE rather than USER_CANCELLED.
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			try {
				if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
					// An OK code without purchase data becomes BAD_RESPONSE, so the listener never
					// sees success without a Purchase; a failing service code is passed on as it
					// is.
					throw new IabException(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item.");
				}
				// The signature may be absent and is stored as given; malformed JSON lands in the
				// JSONException branch.
				purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (IabException e) {
				result = e.getResult();
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		if (mDebugLog) Log.d(TAG, "Purchase result: " + result);
		// Runs on whatever thread delivered the activity result, not posted through mHandler.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Reads the owned in-app items, page by page.
	 */
	public Inventory queryInventory() throws IabException {
		// Every page is a blocking service call on the calling thread.
		if (mService == null) {
			throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not set up.");
		}
		Inventory inv = new Inventory();
		// A null token asks for the first page.
		String continueToken = null;
		try {
			do {
				Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(ownedItems);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(response, "Error refreshing inventory (querying owned items).");
				}
				// The two lists are read in step: signature i belongs to purchase data i.
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					// Items are keyed by sku, so a later page's item with the same sku replaces
					// the earlier one.
					inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
				}
				// A missing or empty token ends the loop; for example, a first page with token "a"
				// and a second page with none take two calls.
				continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			} while (continueToken != null && continueToken.length() > 0);
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inv;
	}

	/**
	 * The query itself runs synchronously on the calling thread; only the listener call is posted,
	 * so it runs after this method returns, even when called from the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		// Stays null on failure, so the listener gets a null inventory together with the failing
		// result.
		Inventory inv = null;
		try {
			inv = queryInventory();
		} catch (IabException e) {
			result = e.getResult();
		}
		final IabResult result_f = result;
		final Inventory inv_f = inv;
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(result_f, inv_f);
			}
		});
	}

	/**
	 * Consumes by purchase token, which a Purchase without one reads as "".
	 */
	public void consume(Purchase purchase) throws IabException {
		if (mService == null) {
			throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not set up.");
		}
		try {
			int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error consuming sku " + purchase.getSku());
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
		}
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		try {
			consume(purchase);
		} catch (IabException e) {
			result = e.getResult();
		}
		final IabResult result_f = result;
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result_f);
			}
		});
	}

	/**
	 * A null bundle or a missing key gives OK (0), any Number is narrowed to int, and any other
	 * type gives BAD_RESPONSE; for example a Long 7 gives 7, and a String gives -1002.
	 */
	int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Number) return ((Number) o).intValue();
		return IABHELPER_BAD_RESPONSE;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * inv is null whenever result is a failure.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * info is null whenever result is a failure.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
