/*
 * Background IntentService tied to the app's color scheme: updateColors rebuilds CustomColors from
 * a Bundle of extras and, when that reports a change, notifyUser posts a notification with sound,
 * vibration and a blue light. onHandleIntent runs on the service's worker thread and reads the
 * intent's extras. The notification always uses the same id.
 */
package com.taldarel;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class UpdateColors extends IntentService
{
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    CustomColors colors;

    /**
     * A fixed id makes each new color notification replace the previous one rather than stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    public UpdateColors()
    {
        // The name passed to IntentService labels its worker thread.
        super("UpdateColors");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        updateColors(intent.getExtras());
    }

    private void updateColors(Bundle extras)
    {
        colors = new CustomColors(this);
        // Only a reported change triggers the notification.
        boolean updated = colors.updateFromBundle(extras);
        if(updated)
        {
            notifyUser();
        }
    }

    public void notifyUser()
    {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later show only notifications on a registered channel: the push channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(NotificationService.CHANNEL_ID,
                    NotificationService.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, NotificationService.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("Colors Updated")
                        .setSound(soundUri)
                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText("The app's colors have been updated"))
                        .setContentText("The app's colors have been updated")
                        .setTicker("Colors Updated")
                        .setVibrate(new long[] { 500, 500, 500, 500})
                        .setSound(soundUri)
                        .setLights(Color.BLUE, 500, 500);

        // Reuses NOTIFICATION_ID so a later update overwrites this notification.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
