/*
 * Sends "coming up" alerts for the user's schedule. Each intent resets the helpers, loads the ids
 * of events already notified from a file and reads two preferences. If alerts are on, it parses
 * the user's schedule file into CalendarEntry objects. For each entry whose start lies within
 * minsAlertBeforeSched minutes ahead of the current time and whose id is not yet recorded, it
 * posts a notification and saves the id back to the file, so a later run does not alert the same
 * event again. All notifications share NOTIFICATION_ID 2, so only the last one sent stays visible.
 */
package com.taldarel;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.FileHelper;
import com.taldarel.support.TimeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleNotificationService extends IntentService {
    // Sets an ID for the notifications, so it can be updated
    public static final int NOTIFICATION_ID = 2;
    NotificationCompat.Builder builder;

    // Context and helper classes
    Context mContext;
    TimeHelper timeHelper;
    FileHelper fileHelper;
    PTDUser user;

    // Date variables
    Date dateNow;

    // User prefs
    Boolean alertsOnOff = true;
    /**
     * Holds the same default as the preference lookup in loadSettings, which replaces this value
     * on every intent.
     */
    int minsAlertBeforeSched = 15;

    // Lists
    List<CalendarEntry> notificationMessages = new ArrayList<CalendarEntry>();
    /**
     * Replaced in onHandleIntent by the ids read from the file, stored as strings so they match
     * the saved array directly.
     */
    List<String> notifiedEventIds = new ArrayList<String>();

    // File names
    String notifiedEventIdsArrayName = "notifiedEvents";

    public ScheduleNotificationService() {
        super("ScheduleNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Context and helper classes
        mContext = this;
        timeHelper = new TimeHelper();
        fileHelper = new FileHelper(mContext);
        user = new PTDUser(mContext);
        dateNow = new Date();

        // Load already notified event ids
        String[] notifiedEventIdsArray = fileHelper.loadArray(notifiedEventIdsArrayName);
        // Arrays.asList returns a fixed-size list. Copying it into an ArrayList is what lets
        // sendNotifForEvent add and remove ids.
        notifiedEventIds = new ArrayList<String>(Arrays.asList(notifiedEventIdsArray));

        loadSettings();

        // With alerts off, the schedule file is not read and nothing is posted.
        if(alertsOnOff) {
            checkScheduleAndSendNotifications();
        }
    }

    private void loadSettings() {
        alertsOnOff = getPrefs(mContext).getBoolean("alertsOnOff",true);
        minsAlertBeforeSched = getPrefs(mContext).getInt("minsAlertBeforeSched",15);
    }

    private void checkScheduleAndSendNotifications() {
        scheduleFileToArrayList();

        for (int i = 0; i < notificationMessages.size(); i++) {
            CalendarEntry calendarEntry = notificationMessages.get(i);

            // Get date item for event & minus 'minsAlertBeforeSched' from it
            Date alertDate = calendarEntry.getDate();
            // Converts minutes to milliseconds, for example 15 * 60 * 1000 = 900000. The product
            // is computed as an int before it widens to long, so it stays exact only up to 35791
            // minutes.
            long mSec = minsAlertBeforeSched * 60 * 1000;
            Date alertDateMinus15Mins = new Date(alertDate.getTime() - mSec);
            // Both bounds are exclusive. For an event at 10:00 with a 15-minute lead, a run at
            // 09:50 sends the alert, while runs at 09:45 or 10:00 exactly do not.
            if (dateNow.before(alertDate) && dateNow.after(alertDateMinus15Mins)) {
                // If alert hasn't been sent yet
                if (!notifiedEventIds.contains(Integer.toString(calendarEntry.getEventId()))) {
                    sendNotifForEvent(calendarEntry);
                }
            }
        }
    }

    private SharedPreferences getPrefs(Context context) {
        // Uses the same preferences file and keys that Settings writes, so changes made there take
        // effect on the next intent.
        return context.getSharedPreferences("com.taldarel",
                Context.MODE_PRIVATE);
    }

    private void sendNotifForEvent(CalendarEntry calendarEntry) {
        // The title is the entry's time text, then a space, then its title; the notes become the
        // body text.
        makeNotification(calendarEntry.getTimeText24NoAMPM() + " " + calendarEntry.getTitle(), calendarEntry.getNotes());

        // Add eventId to already notified array & prune if necessary
        String eventId = Integer.toString(calendarEntry.getEventId());
        notifiedEventIds.add(eventId);
        // Caps the history at 250 ids. New ids are appended, so index 0 is the oldest and is
        // dropped first.
        if (notifiedEventIds.size() > 250) {
            notifiedEventIds.remove(0);
        }

        // Save already notified array in file
        String[] eventIdArray = new String[notifiedEventIds.size()];
        // The whole list is saved after every send, so an id is on disk as soon as its alert has
        // gone out.
        eventIdArray = notifiedEventIds.toArray(eventIdArray);
        fileHelper.saveArray(eventIdArray, notifiedEventIdsArrayName);
    }

    // Converts the schedule file contents to a CalendarEntry list
    private void scheduleFileToArrayList() {
        // Emptied first, so an entry dropped from the file since an earlier intent is not alerted.
        notificationMessages.clear();
        // The schedule file is per user; for user id 7 the name is "PTD_Schedule_7.txt".
        String filenameGetter = "PTD_Schedule_" + Integer.toString(user.getUserId()) + ".txt";
        String fileContents = fileHelper.readFromFile(filenameGetter);

        // Testing for when no file is there or some sort of error
        if (!fileContents.equals("prob") && !fileContents.equals("none")) {
            try {
                JSONArray myJSONArray = new JSONArray(fileContents);

                for (int i = 0; i < myJSONArray.length(); i++) {
                    JSONObject Event = myJSONArray.getJSONObject(i);
                    CalendarEntry calendarEntry = new CalendarEntry(mContext, Event);
                    notificationMessages.add(calendarEntry);
                }
            } catch (Exception e) {
                Log.e("Exception", "File write failed3: " + e.toString());
            }
        }

        // The list is sorted newest first. Since every notification reuses one ID, when several
        // events are in their window the earliest-dated one is posted last and is the one left
        // showing.
        Collections.sort(notificationMessages, new CalendarEntryTimeComparator());
    }

    public class CalendarEntryTimeComparator implements Comparator<CalendarEntry> {
        @Override
        public int compare(CalendarEntry left, CalendarEntry right) {
            Date timeLeft = left.getDate();
            Date timeRight = right.getDate();
            // Arguments are reversed against the natural Date order to sort in descending order.
            return timeRight.compareTo(timeLeft);   // This sorts newest date first
        }
    }

    // Make notif
    private void makeNotification(String notifTitle, String notifContent) {
        long[] pattern = {500, 500, 500, 500};
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a registered channel; these alerts share the one
        // ScheduleAlarmJobService registers for the same kind of alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(ScheduleAlarmJobService.CHANNEL_ID,
                    ScheduleAlarmJobService.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, ScheduleAlarmJobService.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(notifTitle)
                        .setSound(soundUri)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notifContent))
                        .setContentText(notifContent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        Notification n = mBuilder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent notificationIntent = new Intent(getBaseContext(), ScheduleActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the intent that will fire when the user taps the notification
        mBuilder.setContentIntent(contentIntent);
        // Uses NOTIFICATION_ID 2, so each call replaces the notification already shown, including
        // one from ScheduleAlarmJobService.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }


    /**
     * Assigned on each makeNotification call rather than at construction.
     */
    private NotificationManager mNotificationManager;
}
