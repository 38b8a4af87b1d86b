/*
 * Entry activity for a Cocos2d-x game that creates its OpenGL view and, in onCreate, brings up
 * crash reporting, billing, analytics, Facebook, Firebase and the ad SDK in a fixed order. Intent
 * extras are logged both on first launch and whenever a new intent reaches the running activity.
 * Lifecycle callbacks pass pause, resume, destroy and activity results on to the plugin, billing
 * and Facebook handlers. Local message pushes are started on pause and cancelled on resume, so
 * they run only while the game is in the background. A phone-state permission check reports its
 * answer to Manager through onRequestPermissionsResult.
 */
package com.quaviro.scape.android.free;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.es.analytis.PluginAWS;
import com.es.analytis.PluginAppsFlyer;
import com.es.analytis.PluginMgr;
import com.es.billing.BillingManager;
import com.es.billing.Manager;
import com.es.facebook.FBHandler;
import com.es.fcm.EleFirebaseInstanceIdService;
import com.es.fcm.EleLocalMessageReceiver;
import com.es.utils.MetaInfo;
import com.es.utils.NetworkService;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norbelor.sdk.HolaAnalysis;
import com.up.ads.UPAdsSdk;
import com.up.ads.tool.AccessPrivacyInfoManager;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Cocos2dxActivity {
    /**
     * Request code that hasAllPermissionNeed passes when asking for READ_PHONE_STATE.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 101;
    /**
     * Request code given to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set only when checkPlayServices succeeds, so it stays null on Amazon builds or when Play
     * services is unavailable.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    //创建GLSurfaceView对象并设置
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // 创建Cocos2dxGLSurfaceView并设置一些参数
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Arguments are red, green, blue, alpha, depth and stencil sizes: RGB565 with no alpha, a
        // 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8); //这里使用设置为16位
        return glSurfaceView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // Registers the billing listener with Cocos2dxHelper so that activity results can also
        // reach billing.
        Cocos2dxHelper.addOnActivityResultListener(BillingManager.getInstance().getResultListener());
        Intent intent = new Intent(this, NetworkService.class);
        this.startService(intent);
        FacebookSdk.sdkInitialize(getApplicationContext());
        FBHandler.getInstance().init(getApplication());
        {
            String packageName = Cocos2dxActivity.getContext().getPackageName();

            // 统计
            String productId = Cocos2dxActivity.getContext().getString(R.string.avidly_product_id);
            String channelId = Cocos2dxActivity.getContext().getString(R.string.avidly_channel_id);
            // For package names containing "amazon", the Android ID becomes the customer ID; it
            // has to be set before HolaAnalysis.init.
            if(packageName.indexOf("amazon") != -1){
                HolaAnalysis.setCustomerId(MetaInfo.getAndroidID());
            }
            HolaAnalysis.init(this, productId, channelId);

            HolaAnalysis.getOpenId(this);
            HolaAnalysis.log("T01");
        }
        PluginAppsFlyer.initAppsFlyer(this);
        PluginAppsFlyer.loginEvent();

        // Runs after HolaAnalysis.init because it logs through HolaAnalysis.
        processExtraData();

        if (checkPlayServices()) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            FirebaseApp.initializeApp(this);
            EleFirebaseInstanceIdService.getNewFirebaseToken();
        }


        // 横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // 常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PluginAWS.getInstance().initAWS(getApplicationContext());
        PluginMgr.addListener(PluginAWS.getInstance());


        // GDPR
        String localCountry = Locale.getDefault().getCountry();
        // Matched against the country of the default locale, not the device's location; an empty
        // country matches no entry.
        String eu[] = new String[]{
                "FR", "DE", "IT", "NL", "BE", "LU", "DK", "IE", "GB", "GR", "ES", "PT", "AT",
                "FI", "SE", "PL", "CS", "CZ", "HU", "SK", "SI", "CY", "MT", "LV", "LT", "EE",
                "BG", "RO"
        };
        int i = 0;
        for ( ; i < eu.length; ++i) {
            if (localCountry.equals(eu[i])) {
                //欧盟用户
                String gdprString = Cocos2dxHelper.getStringForKey("Europe_GDRP", "");
                // An EU user with a non-empty stored "Europe_GDRP" value is marked as accepted;
                // with no stored value, or outside the list, no privacy status is sent at all.
                if (!gdprString.equals("")) {

                    UPAdsSdk.updateAccessPrivacyInfoStatus(
                            this,
                            AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
                }
                break;
            }
        }
        // Runs after any privacy-status update and for every user, whether or not they are in the
        // EU.
        UPAdsSdk.init(getApplicationContext(),
                UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
    }

    private void processExtraData() {
        // Reads whatever intent is current; onNewIntent calls setIntent first, so this sees the
        // new extras.
        Bundle myBundle = getIntent().getExtras();
        if (myBundle != null) {
            try {
                String idString = myBundle.getString("id");
                if (idString != null) {
                    // For example, an intent carrying extra id="42" produces the log call ("T0I",
                    // "42").
                    HolaAnalysis.log("T0I",idString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Without this, getIntent would still return the launch intent and processExtraData would
        // log the old extras again.
        setIntent(intent);

        // 打印intent的内容
        processExtraData();
    }

    @Override
    protected void onPause() {
        // Schedules local messages before the activity is paused; onResume cancels them again.
        EleLocalMessageReceiver.startLocalMessagePush();
        PluginMgr.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EleLocalMessageReceiver.cancelLocalMessagePush();
        PluginMgr.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the NetworkService started in onCreate.
        Intent intent = new Intent(this, NetworkService.class);
        this.stopService(intent);
        BillingManager.getInstance().onDestroy();
        PluginMgr.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // facebook
        FBHandler.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        PluginMgr.onActivityResult( requestCode, resultCode, data);
    }

    public boolean checkPlayServices() {
        // Amazon builds skip Play services entirely, so Firebase is never initialized on them.
        if (BillingManager.getInstance().isAmazon()) {
            return false;
        }
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Logs the raw availability code; ConnectionResult.SUCCESS is 0.
        HolaAnalysis.log("T0G", "" + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Shows a dialog only for errors the user can resolve; every non-success code still
            // returns false.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }
            return false;
        }
        return true;
    }

    public static boolean hasAllPermissionNeed() {
        // Below API 23, permissions are granted at install time, so no runtime check is needed.
        if(Build.VERSION.SDK_INT < 23)
            return true;

        int status = ContextCompat.checkSelfPermission(Cocos2dxActivity.getContext(),
                android.Manifest.permission.READ_PHONE_STATE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(),
                    new String[] { android.Manifest.permission.READ_PHONE_STATE,},
                    REQUEST_CODE_ASK_PERMISSIONS);
            // False here means a request is pending; the answer arrives later in
            // onRequestPermissionsResult.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // requestCode is ignored; an empty grantResults array (for example, a cancelled request)
        // counts as denied.
        Manager.doesUserAllowTheNeededPermissions(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}
