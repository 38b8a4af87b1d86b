/*
 * Robolectric run of the app's launcher activity. It starts AnalysisServer, installs PlayStore
 * into the application, resolves the launcher class through the package manager, and drives that
 * activity through create, start and resume, a pause/resume cycle, and finally pause, stop and
 * destroy. Along the way it prints scheduled alarms, cached AppsFlyerCache requests, shown dialogs
 * and the events AnalysisServer received. Teardown waits until there is at least one analytics
 * event and more than one cached request.
 */
package com.quaviro.scape.android.free;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AnalysisServer;
import standin.AppsFlyerCache;
import standin.PlayStore;
import standin.Wait;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity under Robolectric and takes it through
 * create, resume, pause and destroy. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        // Started before the application is touched, so it is already running when the app starts
        // sending.
        AnalysisServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PlayStore.install(app);
        // The launcher is resolved from the package manager rather than named, so the run follows
        // whatever activity handles the launch intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("[start] launching " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launch);
        controller.create().start().resume();
        // Runs the main-looper tasks posted during startup before the first pause.
        ShadowLooper.idleMainLooper();
        controller.pause();
        System.out.println("[start] paused: alarms scheduled " + alarms(app));
        controller.resume();
        System.out.println("[start] resumed: alarms scheduled " + alarms(app));
        // Needs at least one server event and more than one cached request (>1, not >0) before
        // going on.
        Wait.until(() -> AnalysisServer.events().size() > 0 && AppsFlyerCache.requests(app).size() > 1);
        for (JSONObject data : AppsFlyerCache.requests(app)) {
            // optString falls back to "launch" when a cached request has no eventName.
            System.out.println("[start] AppsFlyer request cached (no network): " + data.optString("eventName", "launch"));
        }
        System.out.println("[start] dialogs shown: " + ShadowDialog.getShownDialogs().size());
        controller.pause().stop().destroy();
        System.out.println("[start] destroyed; events the analytics server received: " + AnalysisServer.events());
    }

    private static int alarms(Application app) {
        // Counts the alarms that the Robolectric shadow of AlarmManager holds at that moment.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }
}
