/*
 * Sets one AlarmManager alarm per coming schedule entry, minsAlertBeforeSched minutes before it
 * starts. setAllAlarms first cancels the alarms it set last time (their event ids are kept in the
 * saved array "scheduleAlarms"), then, when the "alertsOnOff" preference is on, reads the saved
 * schedule of the current client and sets an alarm for every entry whose alert time is still ahead
 * and that has not been alerted yet (the saved array "notifiedEvents", which ScheduleAlarmReceiver
 * adds to, as ScheduleNotificationService does). Each alarm is a broadcast to ScheduleAlarmReceiver
 * carrying the "event_id", the "title" ("HH:mm <title>", as ScheduleNotificationService words it) and
 * "content" (the notes) that ScheduleAlarmJobService posts as the notification. The request code is
 * the event id, so setting again replaces an alarm.
 */
package com.taldarel.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.taldarel.PTDUser;
import com.taldarel.ScheduleAlarmReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleNotificationAlarmSetter {

    Context mContext;
    FileHelper fileHelper;
    PTDUser user;
    AlarmManager alarmManager;

    // User prefs, with the defaults Settings and ScheduleNotificationService use
    Boolean alertsOnOff = true;
    int minsAlertBeforeSched = 15;

    // Saved array of the event ids that have an alarm set
    String alarmEventIdsArrayName = "scheduleAlarms";

    public ScheduleNotificationAlarmSetter(Context context) {
        mContext = context;
        fileHelper = new FileHelper(mContext);
        user = new PTDUser(mContext);
        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    public void setAllAlarms() {
        loadSettings();
        cancelAllAlarms();

        List<String> alarmEventIds = new ArrayList<String>();
        List<String> notifiedEventIds = Arrays.asList(fileHelper.loadArray("notifiedEvents"));
        if (alertsOnOff) {
            Date dateNow = new Date();
            long mSec = minsAlertBeforeSched * 60L * 1000L;
            for (CalendarEntry calendarEntry : scheduleFileToArrayList()) {
                long alertTime = calendarEntry.getDate().getTime() - mSec;
                // Entries whose alert time has already passed, or that were alerted already, get no alarm.
                if (alertTime > dateNow.getTime() && !notifiedEventIds.contains(Integer.toString(calendarEntry.getEventId()))) {
                    setAlarm(calendarEntry, alertTime);
                    alarmEventIds.add(Integer.toString(calendarEntry.getEventId()));
                }
            }
        }

        String[] eventIdArray = new String[alarmEventIds.size()];
        eventIdArray = alarmEventIds.toArray(eventIdArray);
        fileHelper.saveArray(eventIdArray, alarmEventIdsArrayName);
    }

    private void loadSettings() {
        alertsOnOff = getPrefs(mContext).getBoolean("alertsOnOff", true);
        minsAlertBeforeSched = getPrefs(mContext).getInt("minsAlertBeforeSched", 15);
    }

    private SharedPreferences getPrefs(Context context) {
        // The preferences file Settings writes the two keys to.
        return context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
    }

    private void cancelAllAlarms() {
        for (String eventId : fileHelper.loadArray(alarmEventIdsArrayName)) {
            Intent intent = new Intent(mContext, ScheduleAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, Integer.parseInt(eventId), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    private void setAlarm(CalendarEntry calendarEntry, long alertTime) {
        Intent intent = new Intent(mContext, ScheduleAlarmReceiver.class);
        intent.putExtra("event_id", Integer.toString(calendarEntry.getEventId()));
        intent.putExtra("title", calendarEntry.getTimeText24NoAMPM() + " " + calendarEntry.getTitle());
        intent.putExtra("content", calendarEntry.getNotes());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, calendarEntry.getEventId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alertTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alertTime, pendingIntent);
        }
    }

    // Reads the schedule MainActivity saves for the current client, as ScheduleActivity does
    private List<CalendarEntry> scheduleFileToArrayList() {
        List<CalendarEntry> calendarEntries = new ArrayList<CalendarEntry>();
        String fileName = "PTD_Schedule_" + Integer.toString(user.getClientId()) + ".txt";
        String fileContents = fileHelper.readFromFile(fileName);

        if (!fileContents.equals("prob")) {
            try {
                JSONArray myJSONArray = new JSONArray(fileContents);
                for (int i = 0; i < myJSONArray.length(); i++) {
                    JSONObject event = myJSONArray.getJSONObject(i);
                    calendarEntries.add(new CalendarEntry(mContext, event));
                }
            } catch (Exception e) {
                Log.e("Exception", "Schedule alarms: " + e.toString());
            }
        }
        return calendarEntries;
    }
}
