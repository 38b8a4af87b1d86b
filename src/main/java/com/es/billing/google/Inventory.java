/*
 * Holds purchases by sku; IabHelper.queryInventory fills it.
 */
package com.es.billing.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, keyed by sku.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	void addPurchase(Purchase p) {
		// A second purchase with the same sku replaces the first; a purchase without a productId
		// is stored under "".
		mPurchaseMap.put(p.getSku(), p);
	}
}
