/*
 * Receives the schedule alarms ScheduleNotificationAlarmSetter sets, records the event as notified
 * (the saved array "notifiedEvents", so setting the alarms again skips it) and retargets the same
 * intent, with its "title" and "content" extras, at ScheduleAlarmJobService, which posts the
 * notification.
 */
package com.taldarel;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.taldarel.support.FileHelper;

public class ScheduleAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        new FileHelper(context).addToSavedArrayNoDuplicate(intent.getStringExtra("event_id"), "notifiedEvents");
        ComponentName comp = new ComponentName(context, ScheduleAlarmJobService.class);
        ScheduleAlarmJobService.enqueueWork(context, intent.setComponent(comp));
    }
}
