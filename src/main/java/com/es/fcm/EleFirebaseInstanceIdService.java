/*
 * Keeps one process-wide copy of the Firebase instance-ID token. The refresh callback replaces the
 * copy and stores it under the "FCMToken" key through Cocos2dxHelper. The static getter asks
 * FirebaseInstanceId again only while the cached copy is null or empty.
 */
package com.es.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.cocos2dx.lib.Cocos2dxHelper;

public class EleFirebaseInstanceIdService extends FirebaseInstanceIdService {

    static final String TAG = "FirebaseService";
    private static String fcmToken = "";

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        fcmToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + fcmToken);

        // save the regisration in local
        saveRegistrationInLocal();
    }

    public static String getNewFirebaseToken(){

        if (fcmToken == null || fcmToken.isEmpty() ) {
            fcmToken = FirebaseInstanceId.getInstance().getToken();
        }

        Log.d(TAG, "token: " + fcmToken);

        return fcmToken;
    }

    private void saveRegistrationInLocal() {

        // Skips the write while no Cocos2d-x activity is set, so the refreshed token then stays
        // only in memory.
        if ( Cocos2dxHelper.getActivity() != null ) {
            Cocos2dxHelper.setStringForKey("FCMToken", fcmToken);
        }
    }


}
