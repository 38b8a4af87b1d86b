// Stand-in for Firebase Analytics (com.google.firebase.analytics), not served here: one instance,
// printed when made.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            System.out.println("FirebaseAnalytics.getInstance(" + context.getPackageName() + ")");
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
