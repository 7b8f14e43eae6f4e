/*
 * Turns the extras of a queued Intent into a system notification. enqueueWork puts intents on the
 * job queue under one fixed job id. onHandleWork builds the helpers for each job and passes the
 * extras to sendNotification. That method creates the channel where the platform needs one, builds
 * the notification, picks what a tap opens, updates the unread badge and posts it.
 */
package com.taldarel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.taldarel.support.FileHelper;
import com.taldarel.support.TimeHelper;
import com.taldarel.support.instantMessenger.ImHelper;

public class NotificationService extends JobIntentService {

    public static final int JOB_ID = 1;
    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_NAME = "ptd_notification_channel";
    public static final String CHANNEL_ID = "ptd_notification_channel_01";

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * Every caller shares JOB_ID, so all notification work goes through the one job queue.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, NotificationService.class, JOB_ID, intent);
    }

    Context mContext;
    TimeHelper timeHelper;
    FileHelper fileHelper;
    ImHelper imHelper;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        mContext = this;
        timeHelper = new TimeHelper();
        fileHelper = new FileHelper(mContext);
        imHelper = new ImHelper(mContext);
        Bundle bundle = intent.getExtras();
        sendNotification(bundle);
    }
    private void sendNotification(Bundle data){
        // Every value is read as a string. The on/off options below count as enabled only when
        // they equal "1".
        String title = data.getString("title");
        String text = data.getString("text");
        String tickerText = data.getString("ticker_text");
        String sound = data.getString("sound");
        String vibrate = data.getString("vibrate");
        String lights = data.getString("lights");
        String link = data.getString("link");
        String dialogContent = data.getString("dialog_content");
        String dialogTitle = data.getString("dialog_title");
        String channel = data.getString(CHANNEL_ID);
        String message = data.getString("message");

        // Android reads this pattern as alternating off and on times in milliseconds: wait 500,
        // vibrate 500, wait 500, vibrate 500.
        long[] pattern = {500, 500, 500, 500};
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        mNotificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. Creating one with the same id on every
        // job still leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        //prep notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS);

        Notification n = builder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // By default a tap opens the messenger. A link or dialog below replaces this, because each
        // setContentIntent call overrides the one before.
        Intent resultIntent = new Intent(this, InstantMessengerMain.class);
        resultIntent.putExtra("channelId", CHANNEL_ID);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        if(!tickerText.equals("")){
            builder.setTicker(tickerText);
        }
        if(vibrate.equals("1")){
            builder.setVibrate(pattern);
        }
        if(sound.equals("1")){
            builder.setSound(alarmSound);
        }
        if(lights.equals("1")){
            builder.setLights(Color.BLUE, 500, 500);
        }

        // A link takes precedence over dialog content. For example, when both are non-empty, the
        // tap opens the link through ACTION_VIEW and the dialog is never shown.
        if(!link.equals("")){
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setData(Uri.parse(link));
            PendingIntent viewPendingIntent = PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(viewPendingIntent);
        }else if(!dialogContent.equals("")){
            Intent dialogIntent = new Intent(getBaseContext(), NotifyDialog.class);
            dialogIntent.putExtra("content", dialogContent);
            dialogIntent.putExtra("title", dialogTitle);
            PendingIntent dialogPendingIntent = PendingIntent.getActivity(this, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(dialogPendingIntent);
        }
        // The badge is updated before the notification is posted.
        imHelper.setBadgeToUnreadMessagesNumber();
        // The fixed NOTIFICATION_ID means each new notification replaces the previous one still on
        // screen instead of adding another.
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
