package com.es.utils;

import android.util.Log;

public class BaseConfig {
    public static final String TAG = "elestorm";

    public static final boolean LOG_LINE_NUMBER = false;

    public final static int MODEL = 6;

    // version number x.y.z x:major y:minor z:build
    // version code xyz
    public final static int VERSION = 150;


    public static boolean IN_APP_BILLING = true;

    // in test build or not
    public static boolean DEV_BUILD;

    public static String LANG;

    public static String SOURCE;

    /**
     * This is computed once at class load, while DEV_BUILD is still false. Setting DEV_BUILD later
     * leaves it at Log.INFO.
     */
    public static int MIN_LOG_LEVEL = DEV_BUILD ? Log.DEBUG : Log.INFO;
}
