// Stand-in for Crashlytics (Fabric's crash reporting kit), not served here: a kit handed to
// Fabric.with, and the user id it would attach to reports, printed.
package com.crashlytics.android;

public class Crashlytics {
    /**
     * Only prints; nothing is kept for reports.
     */
    public static void setUserIdentifier(String identifier) {
        System.out.println("Crashlytics.setUserIdentifier(" + identifier + ")");
    }
}
