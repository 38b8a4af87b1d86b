/*
 * Schedules, shows and cancels local reminder notifications. startLocalMessagePush sets five
 * wall-clock alarms, at 3, 24, 48 and 72 hours and at 7 days, unless "switch_of_notice" is stored
 * as false. Each alarm broadcasts PushAction back to this receiver. onReceive then shows a
 * notification with that alarm's title and body and logs the event. cancelLocalMessagePush
 * rebuilds the same five PendingIntents and hands them to AlarmManager.cancel.
 */
package com.es.fcm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.quaviro.scape.android.free.AppActivity;
import com.quaviro.scape.android.free.R;
import com.norbelor.sdk.HolaAnalysis;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class EleLocalMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "MessageService";

    /**
     * onReceive ignores broadcasts with any other action, and cancelling depends on using this
     * same action so the rebuilt intent matches the scheduled one.
     */
    public final static String PushAction = "com.es.fcm.EleLocalMessageReceiver.ACTION";

    /**
     * All local notifications share this id, so each new one replaces the one on screen; alarms
     * use request codes 100 to 104.
     */
    private static final int LOCAL_NOTIFY_ID = 100;

    @Override
    public void onReceive(Context context, Intent intent) {

        if ( intent.getAction().equals(PushAction))
        {
            sendNotification( context, intent.getStringExtra("title"), intent.getStringExtra("body") );

            // log message
            try {
                // The "id" extra always holds "100", the local notification id set when the alarm
                // was scheduled.
                HolaAnalysis.log("T0H", intent.getStringExtra("id") );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Create and show a simple notification with the given title and text.
     *
     * @param notice notification text.
     */
    public static void sendNotification(Context context, String title, String  notice ) {


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, AppActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("local_msg", notice );
        bundle.putString( "id", String.valueOf(LOCAL_NOTIFY_ID));
        intent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new local notification rewrites the
        // extras of the one PendingIntent that earlier local notifications also point to.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Building notification.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notice))
                .setContentText(notice)
                .setLights( Color.BLUE, 1, 1)
                .setSound(defaultSoundUri);

        notificationBuilder.setContentIntent(pendingIntent);

        // Build the notification and issues it with notification manager.
        Notification notification = notificationBuilder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(LOCAL_NOTIFY_ID, notification);
    }


    public static void startLocalMessagePush() {

        // A missing key counts as enabled.
        boolean isEnableNotice = Cocos2dxHelper.getBoolForKey("switch_of_notice", true);

        if (!isEnableNotice) {

            return;
        }

        int[] delay_times = { 3, 24, 48, 72, 7*24  };
        String title = Cocos2dxActivity.getContext().getString(R.string.app_name);
        // The array needs at least five entries, one per delay, or the loop below throws.
        String[] bodys = Cocos2dxActivity.getContext().getResources().getStringArray(R.array.push_tips);

        for( int i = 0; i < 5; i ++ ) {

            // Index i gives each alarm its own request code 100+i, so the five coexist; calling
            // this again replaces each earlier alarm instead of adding a duplicate.
            startLocalMessageNotify(i, title, bodys[i], 3600*delay_times[i] );
        }
    }

    public static void cancelLocalMessagePush() {

        for( int i = 0; i < 5; i ++ ) {

            cancelLocalMessageNotify(i);
        }
    }

    private static void startLocalMessageNotify(int id, String title, String body, int timeInSecond){

        // The product is int arithmetic: 604800 s * 1000 = 604,800,000 ms fits in an int, but
        // delays beyond about 24.8 days would overflow.
        long futureInMillis = System.currentTimeMillis() + timeInSecond*1000;

        Intent intent = new Intent(Cocos2dxActivity.getContext(), EleLocalMessageReceiver.class);
        intent.setAction(PushAction);
        // stored as a string so that onReceive can read it with getStringExtra
        intent.putExtra("id", String.valueOf(LOCAL_NOTIFY_ID));
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        PendingIntent sender = PendingIntent.getBroadcast(Cocos2dxActivity.getContext(), LOCAL_NOTIFY_ID + id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) Cocos2dxActivity.getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device; a due alarm fires when the device
        // next wakes.
        am.set(AlarmManager.RTC, futureInMillis, sender);
    }

    private static void cancelLocalMessageNotify(int id){

        Intent intent = new Intent(Cocos2dxActivity.getContext(), EleLocalMessageReceiver.class);
        intent.setAction(PushAction);
        // The match needs only the component, action and request code, because extras are ignored
        // when PendingIntents are compared.
        PendingIntent sender = PendingIntent.getBroadcast(Cocos2dxActivity.getContext(), LOCAL_NOTIFY_ID+id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) Cocos2dxActivity.getContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

}
