// Stand-in for Fabric (io.fabric.sdk.android), not served here: prints the app and the kits it is
// started with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Only prints; real Fabric initializes the given kits.
     */
    public static void with(Context context, Object... kits) {
        StringBuilder names = new StringBuilder();
        for (Object kit : kits) {
            names.append(' ').append(kit.getClass().getSimpleName());
        }
        System.out.println("Fabric.with(" + context.getPackageName() + "," + names + ")");
    }
}
