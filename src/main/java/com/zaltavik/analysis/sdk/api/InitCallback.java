/*
 * Hooks around init: one work callback on the SDK's thread, a promotion flag query, and a callback
 * for after a user id arrives.
 */
package com.zaltavik.analysis.sdk.api;

public interface InitCallback {
    /** Runs on the SDK's thread during init with the saved referrer flag and the user id. */
    void doBackgroundOnInting(String navigationSilent, String eventBodyFromServer);

    boolean isApkPromotion();

    /** Runs after a user id arrived, for APK promotions or when a referrer was saved. */
    void doSomethingAfterInit();
}
