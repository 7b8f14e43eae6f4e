/*
 * Receives a broadcast and dispatches on its "task" extra, retargeting the same intent at
 * NotificationService for notification work.
 */
package com.taldarel;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

//routes incoming messages by their "task" extra
public class AndroidGCMReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String task = intent.getStringExtra("task");
        // A missing task counts as a notification; only the exact values "notification" and
        // "update_colours" are matched.
        if(task == null || task.equals("notification")){
            ComponentName comp = new ComponentName(context, NotificationService.class);
            NotificationService.enqueueWork(context, intent.setComponent(comp));
        } else if (task.equals("update_colours")) {
            ComponentName comp = new ComponentName(context, UpdateColors.class);
            context.startService(intent.setComponent(comp));
        }
    }
}
