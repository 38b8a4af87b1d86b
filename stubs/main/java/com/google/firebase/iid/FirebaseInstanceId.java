// Stand-in for Firebase's instance id (com.google.firebase.iid), not served here: the token is a
// random UUID made once per install and kept in the app's preferences. As Firebase does, a new
// token is handed to the app's token refresh service (action INSTANCE_ID_EVENT).
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS_NAME = "com.google.firebase.iid.FirebaseInstanceId";
    private static FirebaseInstanceId instance;
    private final Context context;
    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * Answers at once with a token; Firebase's getToken can return null until its servers have
     * issued one.
     */
    public synchronized String getToken() {
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
            System.out.println("FirebaseInstanceId new token: " + token);
            Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
            for (ResolveInfo service : context.getPackageManager().queryIntentServices(refresh, 0)) {
                context.startService(new Intent(refresh).setClassName(context, service.serviceInfo.name));
            }
        }
        return token;
    }
}
