/*
 * Exercises the push paths: Firebase remote messages and token refresh, alarm-driven local
 * notifications, and their analytics logging. setUp starts the AnalysisServer and resumes
 * AppActivity so that app start-up has run before each test; settle runs both after setup and
 * after every test. Notifications are read through Robolectric's shadow NotificationManager by id,
 * 1 for remote messages and 100 for local ones. Opens are checked through the saved intent of each
 * notification's PendingIntent, and logging through the T0H events on the server.
 */
package com.es.fcm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.quaviro.scape.android.free.AppActivity;
import com.quaviro.scape.android.free.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.AnalysisServer;
import standin.Wait;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the local-push test can pause the game, which is what schedules the local alarm.
     */
    private ActivityController<AppActivity> game;

    @Before
    public void setUp() throws Exception {
        AnalysisServer.start();
        // Only create, start and resume are called, not setup, and the activity stays resumed
        // until a test pauses it.
        game = Robolectric.buildActivity(AppActivity.class).create().start().resume();
        settle();
    }

    // Test ends drop the SDK threads' queued work; its 20 ms rule skips events under a still clock: settle, move it.
    @After
    public void settle() throws Exception {
        Wait.settle();
        // Moving the main looper's clock forward by one second lets time pass between events.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static boolean logged(String key, String value) {
        // Matches one event by its key and value among everything the server has received.
        for (Map<String, String> e : AnalysisServer.events()) {
            if (key.equals(e.get("key")) && value.equals(e.get("value"))) return true;
        }
        return false;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification n, String extra) {
        CharSequence s = n.extras.getCharSequence(extra);
        // Returns null for an extra that is missing, which the title checks rely on.
        return s == null ? null : s.toString();
    }

    @Test
    public void job19RemoteMessageShowsNotificationAndLogsT0H() throws Exception {
        EleFirebaseMessagingService service = Robolectric.setupService(EleFirebaseMessagingService.class);
        // The message id "m19" goes to the notification's open intent and to the T0H log; the data
        // "title" becomes the notification title and the body becomes its text.
        service.onMessageReceived(new RemoteMessage("sender", "m19", Collections.singletonMap("title", "Gift"), "Come back"));
        // Remote messages are shown under notification id 1.
        Notification n = notifications().getNotification(1);
        assertEquals("Gift", text(n, Notification.EXTRA_TITLE));
        assertEquals("Come back", text(n, Notification.EXTRA_TEXT));
        // Opening the notification must launch AppActivity with the message id and body as extras.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("m19", open.getStringExtra("id"));
        assertEquals("Come back", open.getStringExtra("remote_msg"));
        // The T0H event is sent asynchronously, so the test polls until it is logged with the
        // message id.
        assertTrue(Wait.until(() -> logged("T0H", "m19")));
        // a later local notification leaves the remote one's extras as they were
        EleLocalMessageReceiver.sendNotification(app, "Local", "Play again");
        // Reads the saved intent again from the same PendingIntent.
        open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("m19", open.getStringExtra("id"));
        assertEquals("Come back", open.getStringExtra("remote_msg"));
    }

    @Test
    public void remoteTitleFromDataElseDefaultOnlyWithoutData() {
        EleFirebaseMessagingService service = Robolectric.setupService(EleFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage("sender", "m1", Collections.singletonMap("k", "v"), "b"));
        // Data with no "title" entry leaves the title empty; the default title is used only when
        // the message has no data at all.
        assertNull(text(notifications().getNotification(1), Notification.EXTRA_TITLE));
        service.onMessageReceived(new RemoteMessage("sender", "m2", null, null));
        Notification n = notifications().getNotification(1);
        // A message with no data and no body gets the title "Bingo" and an empty text.
        assertEquals("Bingo", text(n, Notification.EXTRA_TITLE));
        assertEquals("", text(n, Notification.EXTRA_TEXT));
        // Both messages used id 1, so the second replaced the first instead of adding a
        // notification.
        assertEquals(1, notifications().size());
    }

    @Test
    public void job20TokenRefreshKeepsAndSavesToken() {
        EleFirebaseInstanceIdService service = Robolectric.setupService(EleFirebaseInstanceIdService.class);
        // A refreshed token is stored in Cocos2dx preferences under "FCMToken" and is also kept so
        // getNewFirebaseToken can return it.
        service.onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        assertEquals(token, Cocos2dxHelper.getStringForKey("FCMToken", null));
        assertEquals(token, EleFirebaseInstanceIdService.getNewFirebaseToken());
    }

    @Test
    public void job21LocalPushAlarmShowsNotificationAndLogsT0H() throws Exception {
        // Pausing the game schedules the local push alarm, so the first scheduled alarm is the one
        // under test.
        game.pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The body is read from the alarm's intent before firing, so it can be compared with the
        // notification text.
        String body = shadowOf(alarm.operation).getSavedIntent().getStringExtra("body");
        alarms.fireAlarm(alarm);
        // The receiver's work is posted, so the looper is idled before the notification is read.
        ShadowLooper.idleMainLooper();
        // Local pushes use notification id 100, and that id is also the value logged under T0H.
        Notification n = notifications().getNotification(100);
        assertEquals(app.getString(R.string.app_name), text(n, Notification.EXTRA_TITLE));
        assertEquals(body, text(n, Notification.EXTRA_TEXT));
        // The body is one of the push_tips strings.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.push_tips)).contains(body));
        assertTrue(Wait.until(() -> logged("T0H", "100")));
    }

    @Test
    public void localReceiverIgnoresOtherActions() {
        // An intent with a different action is ignored even when its title, body and id extras are
        // all set.
        new EleLocalMessageReceiver().onReceive(app, new Intent("other").putExtra("title", "t").putExtra("body", "b").putExtra("id", "100"));
        assertEquals(0, notifications().size());
    }
}
