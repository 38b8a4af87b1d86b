package com.quaviro.scape.android.free;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.AnalysisServer;
import standin.PlayStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity under Robolectric and takes it through
 * create, resume, pause and destroy. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        AnalysisServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PlayStore.install(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("[start] launching " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launch);
        controller.create().start().resume();
        ShadowLooper.idleMainLooper();
        controller.pause();
        System.out.println("[start] paused: alarms scheduled " + alarms(app));
        controller.resume();
        System.out.println("[start] resumed: alarms scheduled " + alarms(app));
        for (int i = 0; i < 50 && AnalysisServer.events().size() == 0; i++) {
            Thread.sleep(100);
        }
        for (File f : new File(app.getFilesDir(), "AFRequestCache").listFiles()) {
            for (String line : Files.readAllLines(f.toPath())) {
                if (line.startsWith("data=")) {
                    JSONObject data = new JSONObject(line.substring(5));
                    System.out.println("[start] AppsFlyer request cached (no network): " + data.optString("eventName", "launch"));
                }
            }
        }
        controller.pause().stop().destroy();
        System.out.println("[start] destroyed; events the analytics server received: " + AnalysisServer.events());
    }

    private static int alarms(Application app) {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }
}
