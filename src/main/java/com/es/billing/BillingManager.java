/*
 * Single entry point that picks a store and forwards purchase calls to it. getInstance creates the
 * singleton and sets the market to Google Play, so isAmazon stays false unless _market changes.
 * init must run before buyItem, verifyOver or checkUnverifiedPurchase do anything, since each
 * skips its work while billing is null. The store classes reach the shared database through db(),
 * and onDestroy releases both the database and the billing object.
 */
package com.es.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.es.billing.amazon.BillingAmazon;
import com.es.billing.google.BillingGoogle;

import java.util.ArrayList;
import java.util.Iterator;

public class BillingManager {
	public static final String MARKET_GOOGLE = "Google Play";
	public static final String MARKET_AMAZON = "Amazon";
    private static BillingManager instance;

	private BillingBase billing=null;
	private BillingDataBase billingDb=null;
    private String _market = "";
	private String _userId = null;

    public static BillingManager getInstance()
    {
        if (instance == null)
        {
            instance = new BillingManager();
            instance.initMarket();
        }

        return instance;
    }
    
    public String getMarket() {
        return _market;
    }
    
    public void initMarket() {
        _market = MARKET_GOOGLE;
    }
    
    public boolean isGoogle() {
        return _market.equals(MARKET_GOOGLE);
    }

    public boolean isAmazon() {
        return _market.equals(MARKET_AMAZON);
    }

	public void init(Context ctx) {
		if(billingDb==null)
			billingDb = new BillingDataBase(ctx);		
	    // An existing Amazon billing object is reused, while the Google one is created anew on
	    // every init.
	    if(isAmazon()) {
            if (billing == null) 
			    billing = new BillingAmazon(ctx);
        } else{
            billing = new BillingGoogle(ctx);
        }

	}

	public BillingDataBase db() {
		return billingDb;
	}
	
	public void buyItem(Activity activity, String itemId, String userId ){
		if ( billing != null )
			billing.buyProductWithId(activity, itemId, userId);
	}
	
	public void verifyOver(String orderId){
		if ( billing != null )
			billing.verifyOver(orderId);	
	}
	
	public PreferenceManager.OnActivityResultListener getResultListener(){
		return resultListener;
	}
	
	/**
	 * Always reports the result as handled, whether or not a billing object exists.
	 */
	PreferenceManager.OnActivityResultListener resultListener = new PreferenceManager.OnActivityResultListener() {
		public boolean onActivityResult(int requestCode, int resultCode,
				Intent data) {
			if ( billing != null )
				billing.onActivityResult(requestCode, resultCode, data);
			return true;
		}
	};
	
	public boolean checkUnverifiedPurchase(String userId){
        // A null or empty userId keeps the last one remembered, so a caller such as
        // BillingAmazon.verifyOver can pass null to continue with the same user.
        if(userId != null && userId.length() > 0)
            _userId = userId;
		if(_userId == null || billing == null || billingDb == null )
			return false;
			
		ArrayList<BillingDataBase.BillingRecord> list = billingDb.getUnVerifiedPurchase(_userId);
		if(list == null || list.size() == 0)
			return false;
		Iterator<BillingDataBase.BillingRecord> iter=list.iterator();
		// Only one record is sent per call: the first one with purchase data goes to
		// verifyFromServer and the method returns true. BillingAmazon.verifyOver calls this again
		// after deleting the verified row, so the list is worked through one at a time.
		while(iter.hasNext()){
			BillingDataBase.BillingRecord record = iter.next();
			if(record.purchaseData != null){
				billing.verifyFromServer(record.purchaseData, record.signature, _userId, record.orderId);
				return true;
			}
		}
		return false;
	}
	
	public void onDestroy() {
		if(billing != null) {
			billing.onDestroy();
			billing = null;
		}
		if(billingDb != null) {
			billingDb.close();
			billingDb = null;
		}
	}
	
}
