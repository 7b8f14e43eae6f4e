/*
 * Receives the schedule alarms ScheduleNotificationAlarmSetter sets and retargets the same intent,
 * with its "title" and "content" extras, at ScheduleAlarmJobService, which posts the notification.
 */
package com.taldarel;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ScheduleAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ComponentName comp = new ComponentName(context, ScheduleAlarmJobService.class);
        ScheduleAlarmJobService.enqueueWork(context, intent.setComponent(comp));
    }
}
