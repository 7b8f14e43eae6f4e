/*
 * Turns one queued work intent into one notification: enqueueWork passes the intent to
 * JobIntentService under the fixed JOB_ID, and onHandleWork later reads its "title" and "content"
 * extras and hands them to makeNotification. onHandleWork stores the service in mContext before
 * makeNotification runs, because makeNotification gets the notification manager and builds the tap
 * intent from that field. On Android O and later the channel is registered before posting. Every
 * notification uses NOTIFICATION_ID 2, so a new one replaces the one already shown, and tapping it
 * opens ScheduleActivity.
 */
package com.taldarel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

public class ScheduleAlarmJobService extends JobIntentService {

    Context mContext;

    // CONSTANTS
    public static final String CHANNEL_NAME = "ptd_schedule_alarm_notification_channel";
    public static final String CHANNEL_ID = CHANNEL_NAME + "_01";
    public static final int JOB_ID = 2;
    public static final int NOTIFICATION_ID = 2;

    public static void enqueueWork(Context context, Intent work) {
        // All work from this service goes under JOB_ID 2, so every call feeds the same job queue.
        enqueueWork(context, ScheduleAlarmJobService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Must be assigned before makeNotification, which reads mContext rather than this.
        mContext = this;
        // The intent must carry extras; getString is called on the bundle without a null check.
        Bundle extras = intent.getExtras();
        String notifTitle = extras.getString("title");
        String notifContent = extras.getString("content");
        makeNotification(notifTitle, notifContent);
    }

    private void makeNotification(String notifTitle, String notifContent) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager mNotifyMgr =
                (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O, and a notification posted there needs a registered
        // channel. Registering the same CHANNEL_ID on every call keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel (CHANNEL_ID, CHANNEL_NAME, importance);
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(notifTitle)
                        .setSound(soundUri)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notifContent))
                        .setContentText(notifContent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        Notification n = mBuilder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        Context context = mContext;
        Intent notificationIntent = new Intent(context, ScheduleActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses and updates one
        // PendingIntent, not a new one per notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the intent that will fire when the user taps the notification
        mBuilder.setContentIntent(contentIntent);
        // The builder is built again after the content intent is added, so the posted notification
        // opens ScheduleActivity on tap. ScheduleNotificationService also posts under ID 2, so the
        // two services replace each other's notification.
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
