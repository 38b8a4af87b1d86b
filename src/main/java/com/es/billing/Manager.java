/*
 * Static bridge that native game code calls into, forwarding each call to the BillingManager
 * singleton. It also declares native methods that Java calls back to report verification requests,
 * purchase results and permission answers. initBillingMgr must run first so the manager has a
 * context and a billing object; it also tags crash reports with the user id.
 */
package com.es.billing;

import com.quaviro.scape.android.free.AppActivity;
import com.crashlytics.android.Crashlytics;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Manager {
	public static void initBillingMgr(String userId){
		BillingManager.getInstance().init(Cocos2dxActivity.getContext());
		Crashlytics.setUserIdentifier(userId);
	}

	public static void buyProductWithId(String itemId, String userId){
		BillingManager.getInstance().buyItem(Cocos2dxHelper.getActivity() , itemId, userId);
	}
	
	public static void verifyOver(String orderId){
		BillingManager.getInstance().verifyOver(orderId);
	}
	
	public static boolean checkUnverifiedPurchase(String userId){
		return BillingManager.getInstance().checkUnverifiedPurchase(userId);
	}
	
	public static boolean hasPermissionInAndroid() {
		return AppActivity.hasAllPermissionNeed();
	}

	/**
	 * Passes the answer to native code as 1 or 0 on the GL thread. If posting throws
	 * NullPointerException, the answer is delivered directly on the calling thread instead.
	 */
	public static void doesUserAllowTheNeededPermissions(final boolean allow) {
		try {
			Cocos2dxHelper.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					if (allow) {
						Manager.nativeAllowPermission(1);
					} else {
						Manager.nativeAllowPermission(0);
					}
				}
			});
		} catch (NullPointerException e) {
			if (allow) {
				nativeAllowPermission(1);
			} else {
				nativeAllowPermission(0);
			}
		}
	}

	public native static void nativeVerifyOrder(String orderid, String manager); 

    public native static void nativePurchaseSuccess(String product_id); 

    public native static void nativePurchaseFailed(String product_id); 

	public native static void nativeCheckUnVerifiedPurchaseFinished();

	public native static void nativeAllowPermission(int isAllow);
}
