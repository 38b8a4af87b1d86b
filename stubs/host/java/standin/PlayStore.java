// Stand-in for the Play Store's billing service and its purchase screen on this Robolectric host.
// It answers unpaid (the user cancels) unless a test's own call to pay() puts a purchase in it.
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class PlayStore extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;
    private static PlayStore instance;

    /** Owned, not yet consumed purchases: token -> {json, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private String payOrderId, paySignature;
    private String buySku, buyPayload;
    private Application app;

    /** Makes this store the billing service that bindService reaches. */
    public static PlayStore install(Application app) {
        instance = new PlayStore();
        instance.app = app;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), instance);
        System.out.println("[play store] installed");
        return instance;
    }

    /** The next purchase is paid, under this order id and signature. */
    public void pay(String orderId, String signature) {
        payOrderId = orderId;
        paySignature = signature;
    }

    /** Puts an owned purchase straight into the store, as one left from an earlier session. */
    public String own(String orderId, String sku, String payload, String signature) {
        String token = UUID.randomUUID().toString();
        // The signature is stored as given, not computed; the Play Store signs the purchase JSON
        // with the app's key.
        owned.put(token, new String[] {json(orderId, sku, payload, token), signature});
        return token;
    }

    public int ownedCount() {
        return owned.size();
    }

    /** The purchase screen closes: paid when pay() was called, else cancelled by the user. */
    public void answer(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (payOrderId != null) {
            String token = own(payOrderId, buySku, buyPayload, paySignature);
            data.putExtra("RESPONSE_CODE", OK);
            data.putExtra("INAPP_PURCHASE_DATA", owned.get(token)[0]);
            data.putExtra("INAPP_DATA_SIGNATURE", paySignature);
            resultCode = Activity.RESULT_OK;
            payOrderId = null;
        } else {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        System.out.println("[play store] purchase of " + buySku + (resultCode == Activity.RESULT_OK ? " paid" : " not paid"));
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
    }

    private String json(String orderId, String sku, String payload, String token) {
        try {
            return new JSONObject().put("orderId", orderId).put("packageName", app.getPackageName())
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", payload).put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions and API versions other than 3 get 3, billing unavailable, where the Play
        // Store supports them.
        return apiVersion == 3 && "inapp".equals(type) ? OK : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // There is no check for an SKU already owned, which the Play Store refuses with response
        // code 7.
        buySku = sku;
        buyPayload = developerPayload;
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and continuation token are ignored, and all purchases come in one page without the
        // INAPP_PURCHASE_ITEM_LIST of SKUs that the Play Store also sends.
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] p : owned.values()) {
            data.add(p[0]);
            signatures.add(p[1]);
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", OK);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
