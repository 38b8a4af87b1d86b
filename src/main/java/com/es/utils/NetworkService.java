/*
 * A started Android service with no work of its own, kept for the app's lifetime.
 */
package com.es.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started in AppActivity.onCreate and stopped in onDestroy. It binds to nothing and only logs its
 * start and stop.
 */
public class NetworkService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.i("NetworkService started");
        // The superclass returns START_STICKY unless compatibility mode is set, so the system may
        // recreate the service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtils.i("NetworkService stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null refuses binding, so only startService and stopService reach it.
        return null;
    }
}
