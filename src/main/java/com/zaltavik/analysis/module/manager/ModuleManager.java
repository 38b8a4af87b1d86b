/*
 * Process-wide singleton whose init registers a connectivity receiver on the application context.
 * The receiver forwards each broadcast to EventDispatcher as the current availability plus whether
 * it is the sticky broadcast delivered on registration. init is synchronized, and any call after
 * the first returns early, so only one receiver is ever registered.
 */
package com.zaltavik.analysis.module.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zaltavik.analysis.network.event.EventDispatcher;
import com.zaltavik.analysis.utils.AppInfo;

/**
 * Starts the SDK's parts that live beside the core: the connectivity receiver that feeds the
 * EventDispatcher.
 */
public class ModuleManager {
    private static final ModuleManager instance = new ModuleManager();
    /**
     * Written inside the synchronized init but read without the lock by isInitialized.
     */
    private boolean initialized;

    public static ModuleManager getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        // The receiver is registered on the application context, so it does not hold on to a
        // caller's Activity.
        final Context appContext = context.getApplicationContext();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Availability is queried afresh from ConnectivityManager, not read from the
                // intent. isInitialStickyBroadcast is true for the delivery that comes right after
                // registration, and listeners receive it as firstInit.
                EventDispatcher.getInstance().dispatchNetworkResult(AppInfo.isNetworkAvailable(appContext),
                        isInitialStickyBroadcast());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        initialized = true;
    }
}
