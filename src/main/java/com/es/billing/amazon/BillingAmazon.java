/*
 * Amazon in-app purchasing behind the BillingBase hooks. The constructor registers a listener and
 * asks for the user data and purchase updates. The user id arrives asynchronously, and
 * buyProductWithId starts a purchase only once it is known. Each successful receipt goes through
 * handleReceipt, which stores a new order in the shared database and sends its JSON, encrypted, to
 * native code for server verification. verifyOver takes the server's answer, reports success or
 * failure on the GL thread, confirms fulfillment, deletes the row and moves on to the next
 * unverified purchase.
 */
package com.es.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.es.billing.BillingBase;
import com.es.billing.BillingDataBase;
import com.es.billing.BillingManager;
import com.es.billing.Manager;
import com.es.utils.IOUtils;
import com.es.utils.LangUtils;
import com.es.utils.LogUtils;
import com.norbelor.pay.HolaPay;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class BillingAmazon extends BillingBase {
	private static final String TAG = "BillingAmazon";
	private String elestormUserId = "";
	private String amazonUserId = "";
	/**
	 * Always empty, so every stored purchase carries an empty appid.
	 */
	private final String appid = "";
	
	public BillingAmazon(Context ctx) {
		Log.d(TAG, "SDK version:" + PurchasingService.SDK_VERSION);
		AmazonListener listener = new AmazonListener();
		// The listener must be registered before the two requests below, since their responses
		// arrive through it.
		PurchasingService.registerListener(Cocos2dxActivity.getContext(), listener);
		PurchasingService.getUserData();
		PurchasingService.getPurchaseUpdates(false);
	}
	
	public class AmazonListener implements PurchasingListener {
		@Override
		public void onUserDataResponse(UserDataResponse response) {
			Log.d(TAG, "onUserDataResponse: " + response.toString());
			// Until this callback sets amazonUserId, buyProductWithId only asks for user data
			// again, and no purchase starts.
			amazonUserId = response.getUserData().getUserId();
		}
		
		@Override
		public void onProductDataResponse(ProductDataResponse response) {
			Log.d(TAG, "onProductDataResponse: RequestStatus (" + response.getRequestStatus() + ")");
		}
		
		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
			final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
			switch (status) {
			case SUCCESSFUL:
				// only the first receipt is handled here
				for (Receipt receipt : response.getReceipts()) {
					handleReceipt(receipt);
					return;
				}

				// Reached only when the response held no receipts, since the loop returns after
				// handling the first one.
				if (response.hasMore()) {
					PurchasingService.getPurchaseUpdates(false);
				}
				break;
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onProductDataResponse: failed, should retry request");
				break;
			}
		}
		
		@Override
	    public void onPurchaseResponse(PurchaseResponse response) {
	        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
	        switch (status) {
	            case SUCCESSFUL:
	                handleReceipt(response.getReceipt());
	                break;
	            case INVALID_SKU:
	            case FAILED:
	            case NOT_SUPPORTED:
	            	// A failed purchase is reported with an empty product id, queued to the GL
	            	// thread where the native calls are made.
	            	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						public void run() {
							Manager.nativePurchaseFailed("");
						}
					});
	                Log.d(TAG, "onPurchaseResponse: failed");
	                break;
	        }
	    }
	}

	/**
	 * userId is remembered for handleReceipt even when no purchase starts. Without a known Amazon
	 * user id, this call only requests it, and the purchase must be started again by a later call.
	 */
	public void buyProductWithId(final Activity act, final String itemId, final String userId){
		this.elestormUserId = userId;
		if(amazonUserId.isEmpty()) {
			PurchasingService.getUserData();
		} else {
			PurchasingService.purchase(itemId);
		}
	}
	
	public void verifyFromServer(String data, final String sign, String userId, String orderId){
		Log.i(TAG, data);
		// The purchase data is encrypted with IOUtils and URI-encoded, then passed to native code
		// on the GL thread with the PURCHASE_VERIFYORDER_AMAZON tag.
		final String param=Uri.encode(IOUtils.encrypt(data), publicKey);
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {  
			public void run() {  
				Manager.nativeVerifyOrder(param, "PURCHASE_VERIFYORDER_AMAZON");
			}  
		});

	}
	
	public void verifyFromServer(String data){
		verifyFromServer(data, "", "", "");
	}
	
	public void showMessage(final String message) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Cocos2dxHelper.getActivity(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Expects an encrypted JSON reply carrying status, orderId and itemId. The purchase counts as
	 * a success only if status is 0 and the order is still stored locally; for example, status 0
	 * for an order already deleted reports failure.
	 */
	public void verifyOver(String data){
		data =IOUtils.decrypt(data, publicKey);
		JSONObject info=LangUtils.parseJsonObject(data);
		Log.d(TAG, info.toString());
		final int ret=info.optInt("status");
		final String orderId = info.optString("orderId");
		final String sku = info.optString("itemId");
		final boolean result=(ret==0 && BillingManager.getInstance().db().queryOrder(orderId)!=null);
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {  
			public void run() {  				
				if(result) {
					Manager.nativePurchaseSuccess(sku); 
				} else {
					Manager.nativePurchaseFailed(sku); 
				}
			}
		});
		// Fulfillment is confirmed and the row is deleted whatever the result, so a failed
		// verification is not sent again from the database.
		PurchasingService.notifyFulfillment(orderId, FulfillmentResult.FULFILLED);
		BillingManager.getInstance().db().deleteOrder(orderId);
		// Passing null reuses the remembered user and sends the next stored record; when none is
		// left, native code is told the check has finished.
		if(!BillingManager.getInstance().checkUnverifiedPurchase(null)) { 
			Manager.nativeCheckUnVerifiedPurchaseFinished(); 
		}
	}
	
	/**
	 * The receipt id serves as both the signature and the order id of the stored row, so it is the
	 * key for queryOrder, deleteOrder and fulfillment.
	 */
	public void handleReceipt(Receipt receipt) {
		final String receiptId = receipt.getReceiptId();
		BillingDataBase.BillingRecord record = BillingManager.getInstance().db().queryOrder(receiptId);
		// A receipt that is already stored is only sent again for verification, so a redelivered
		// receipt is not stored or logged twice.
		if(record != null) {
			verifyFromServer(record.purchaseData);
		}
		else {
			AmazonIAPData data = new AmazonIAPData();
			data.setAmazonUserID(amazonUserId);
			data.setUserID(elestormUserId);
			data.setAppid(appid);
			data.setReceiptId(receiptId);
			data.setItemType(receipt.getProductType());
			data.setSKU(receipt.getSku());
			// Stored with state 0 before verification, so checkUnverifiedPurchase can send it
			// again if no reply arrives.
			BillingManager.getInstance().db().insertData(elestormUserId, data.getParams(), receiptId, receiptId, 0);
			verifyFromServer(data.getParams());
			JSONStringer purchase = new JSONStringer();
			try {
				purchase.object().key("receiptId").value(receiptId).key("userId").value(amazonUserId);
				purchase.endObject();
			} catch (JSONException e) {
				LogUtils.e(e, "Failed to construct Purchase Object");
			}
			
			// Logs the payment with the caller's user id and a JSON holding the receipt id and the
			// Amazon user id.
			HolaPay.logPayment(elestormUserId, purchase.toString(), "amazon");
		}
	}
}
