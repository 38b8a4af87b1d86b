// Stand-in for the game's C++ side: Robolectric shadows receive every native method of Manager,
// FBManager and PluginMgr, print it with its arguments and keep it in calls for the tests.
package standin;

import com.es.analytis.PluginMgr;
import com.es.billing.Manager;
import com.es.facebook.FBManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadowed method only records its call and returns, where the real methods run native code;
 * nothing the native side would do in answer happens here.
 */
public class NativeSide {
    public static final List<String> calls = new ArrayList<String>();

    static synchronized void call(String name, Object... args) {
        String call = name + Arrays.toString(args);
        calls.add(call);
        System.out.println("[native] " + call);
    }

    public static synchronized boolean received(String call) {
        return calls.contains(call);
    }

    @Implements(Manager.class)
    public static class ShadowManager {
        @Implementation
        protected static void nativeVerifyOrder(String orderid, String manager) { call("nativeVerifyOrder", orderid, manager); }
        @Implementation
        protected static void nativePurchaseSuccess(String productId) { call("nativePurchaseSuccess", productId); }
        @Implementation
        protected static void nativePurchaseFailed(String productId) { call("nativePurchaseFailed", productId); }
        @Implementation
        protected static void nativeCheckUnVerifiedPurchaseFinished() { call("nativeCheckUnVerifiedPurchaseFinished"); }
        @Implementation
        protected static void nativeAllowPermission(int isAllow) { call("nativeAllowPermission", isAllow); }
    }

    @Implements(FBManager.class)
    public static class ShadowFBManager {
        @Implementation
        protected static void nativeLoginFailed(String message) { call("nativeLoginFailed", message); }
        @Implementation
        protected static void nativeLoginSuccess() { call("nativeLoginSuccess"); }
        @Implementation
        protected static void nativeInsertInfo(String fieldName, String fieldVal) { call("nativeInsertInfo", fieldName, fieldVal); }
        @Implementation
        protected static void nativeSendInviteSuccess(String tos) { call("nativeSendInviteSuccess", tos); }
        @Implementation
        protected static void nativeSendMessageSuccess() { call("nativeSendMessageSuccess"); }
        @Implementation
        protected static void nativeSendMessageFailed() { call("nativeSendMessageFailed"); }
    }

    @Implements(PluginMgr.class)
    public static class ShadowPluginMgr {
        @Implementation
        protected static void nativeOnAdmobResult(int result, String cuID) { call("nativeOnAdmobResult", result, cuID); }
    }
}
