// Stand-in for Play services' install campaign receiver (com.google.android.gms.analytics), not
// served here: prints the broadcast's action and referrer extra.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("CampaignTrackingReceiver: " + intent.getAction()
                + " referrer=" + intent.getStringExtra("referrer"));
    }
}
