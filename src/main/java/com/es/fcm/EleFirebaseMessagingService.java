package com.es.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quaviro.scape.android.free.AppActivity;
import com.quaviro.scape.android.free.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norbelor.sdk.HolaAnalysis;

public class EleFirebaseMessagingService extends FirebaseMessagingService {

    private static final int NOTIFICATION_ID = 1;
    private static final String TAG = "FirebaseMessaging";


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Log.d(TAG, "From: " + from);

        String id = remoteMessage.getMessageId();
        // The default title is kept only when the message has no data payload.
        String title = "Bingo";
        String body = "";

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            // A data payload without a "title" key sets title to null, replacing the default.
            title = remoteMessage.getData().get("title");
            Log.d(TAG, "Message data payload: " + title);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            body = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Message Notification Body: " + body);
        }



        // show remote notification
        sendNotification(id, title, body);


        // log message
        try {
            HolaAnalysis.log("T0H", id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notice FCM message body received.
     */
    private void sendNotification(String id, String title, String notice) {


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, AppActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString( "remote_msg", notice);
        bundle.putString( "id", id);
        intent.putExtras(bundle);
        // The request code keeps this PendingIntent apart from the local notifications' (code 0),
        // so a local one does not overwrite its extras. FLAG_UPDATE_CURRENT gives it the newest
        // remote message's extras, as that message replaces the shown one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Building notification.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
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

        // The fixed ID makes each new remote message replace the previous one.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
