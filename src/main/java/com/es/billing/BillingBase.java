/*
 * Base class whose billing hooks all do nothing, so a store subclass overrides only the calls it
 * needs; publicKey is the key BillingAmazon passes to its decrypt call.
 */
package com.es.billing;

import android.app.Activity;
import android.content.Intent;

public class BillingBase {
	protected final static String publicKey="YOUR_ENCRYPTION_KEY";
	
	public BillingBase(){
		
	}
	
	public void verifyFromServer(String signedData, String signature, String userId, String orderId){}
	public void verifyOver(String data){}
	public void buyProductWithId(Activity activity, String sku, String userId){}
	public void onDestroy(){}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
