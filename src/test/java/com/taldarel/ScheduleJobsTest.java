/*
 * Tests the client's schedule screen and the schedule alarms under Robolectric. The first test
 * opens home, taps its schedule button and exercises each row's check-in and view buttons. The
 * other two tests change the alert lead time and the on/off switch in Settings, then inspect the
 * alarms this sets in the shadow AlarmManager. Firing an alarm runs its job to post a
 * notification. Login, the started-activity queue, waitFor and the app context come from JobTest.
 * Each helper that opens a screen empties the queue of started activities before tapping, so the
 * next started activity it reads comes from that tap.
 */
package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldarel.support.FileHelper;
import com.taldarel.support.TimeHelper;
import com.taldarel.views.ScheduleEntryView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

/** The schedule from the home screen's button, the alert settings and the alarms they set. */
public class ScheduleJobsTest extends JobTest {

    @Test
    public void scheduleChecksInUndoesAndViewsEachEntryType() throws Exception {
        logIn("cara@harbor.test", "cara-pass");
        ScheduleActivity schedule = openSchedule();
        // Eleven rows are expected from the loaded schedule, and one of them ("Lower Body")
        // already arrives checked in, so its button reads "Undo check in".
        assertEquals(11, ((ViewGroup) schedule.findViewById(R.id.schedule_holder)).getChildCount());
        assertEquals("Undo check in", button(schedule, "Lower Body", R.id.schedCheckIn).getText().toString());

        // check in to today's session, and the next load shows it checked in; then undo it
        Button checkIn = button(schedule, "Heavier squats today", R.id.schedCheckIn);
        assertEquals("Check in", checkIn.getText().toString());
        checkIn.performClick();
        // The check-in completes asynchronously; the test waits until the rotator_holder view is
        // hidden before reloading.
        waitFor(() -> schedule.findViewById(R.id.rotator_holder).getVisibility() == View.GONE);
        // The schedule is reopened through home, which deletes and reloads the cached schedule, so
        // the button text reflects the reloaded data rather than the old screen's state.
        ScheduleActivity reloaded = openSchedule();
        checkIn = button(reloaded, "Heavier squats today", R.id.schedCheckIn);
        assertEquals("Undo check in", checkIn.getText().toString());
        checkIn.performClick();
        waitFor(() -> reloaded.findViewById(R.id.rotator_holder).getVisibility() == View.GONE);
        assertEquals("Check in", button(openSchedule(), "Heavier squats today", R.id.schedCheckIn).getText().toString());

        // "view" of each type
        assertEquals(View.GONE, button(schedule, "Spread it through the day.", R.id.schedView).getVisibility());
        assertEquals(View.GONE, button(schedule, "30 minutes outdoors.", R.id.schedView).getVisibility());
        assertEquals(ShowProgram.class.getName(), view(schedule, "Heavier squats today").getComponent().getClassName());
        // Viewing a program row also stores that program's id, 101 here, in PTDUser.
        assertEquals(101, new PTDUser(app).getProgramId());
        button(schedule, "Fitness Assessment", R.id.schedView).performClick();
        assertEquals("Assessments must be completed on the main website", alertMessage());
        button(schedule, "Health Questionnaire", R.id.schedView).performClick();
        assertEquals("Forms must be viewed on the main website", alertMessage());
        Intent pdf = view(schedule, "Read the Exercise Guide");
        assertEquals(PDFViewer.class.getName(), pdf.getComponent().getClassName());
        assertTrue(pdf.getStringExtra("path").endsWith("/attachments/guide.pdf"));
        assertTrue(view(schedule, "Read the Meal Plan").getStringExtra("data").length() > 0);
        Intent video = view(schedule, "Watch the Squat Technique");
        assertEquals("video/mp4", video.getType());
        assertTrue(video.getData().toString().endsWith("/attachments/technique.mp4"));
        assertTrue(view(schedule, "Fill in the Training Log").getData().toString().endsWith("/attachments/log.csv"));
        button(schedule, "Weekly check-in", R.id.schedView).performClick();
        // The view button of this entry opens a support AlertDialog with a list of four choices;
        // picking the first opens FoodDiary with dateSet "no".
        ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, options.getCount());
        shadowOf(options).performItemClick(0);
        Intent diary = waitForStartedActivity();
        assertEquals(FoodDiary.class.getName(), diary.getComponent().getClassName());
        assertEquals("no", diary.getStringExtra("dateSet"));
    }

    @Test
    public void alertSettingsSetAlarmsThatPostComingUpNotifications() throws Exception {
        Settings settings = openSettings();
        Spinner before = settings.findViewById(R.id.schedNotifTimeBeforeSpinner);
        // Spinner position 3 is saved as a 30-minute lead time.
        before.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, app.getSharedPreferences("com.taldarel", 0).getInt("minsAlertBeforeSched", 0));

        ScheduledAlarm alarm = alarmFor("Fitness Assessment");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // The alarm is due at 9:30 tomorrow: the event's 10:00 start, as the notification title
        // below shows, minus the 30-minute lead.
        assertEquals(tomorrow.getTimeInMillis(), alarm.triggerAtTime);

        fire(alarm);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ScheduleAlarmJobService.NOTIFICATION_ID);
        assertEquals("10:00 Fitness Assessment", posted.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the posted notification opens the schedule screen.
        posted.contentIntent.send();
        assertEquals(ScheduleActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());

        // The schedule service alerts an event now inside the lead time, on a channel the system has.
        FileHelper files = new FileHelper(app);
        // The first cached event is moved to 10 minutes from now (10 * 60 * 1000 = 600000 ms),
        // inside the 30-minute lead, and the file is rewritten with that one event.
        JSONObject soon = new JSONArray(files.readFromFile("PTD_Schedule_21.txt")).getJSONObject(0)
                .put("date_string", new TimeHelper().scheduleDatetoString(new Date(System.currentTimeMillis() + 10 * 60 * 1000)));
        files.writeToFile(new JSONArray().put(soon).toString(), "PTD_Schedule_21.txt");
        // The service is run by calling onHandleIntent directly.
        Robolectric.buildService(ScheduleNotificationService.class).create().get().onHandleIntent(new Intent(app, ScheduleNotificationService.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        posted = shadowOf(manager).getNotification(ScheduleNotificationService.NOTIFICATION_ID);
        assertTrue(posted.extras.getString(Notification.EXTRA_TITLE).endsWith(" " + soon.getString("title")));
        assertNotNull(posted.getChannelId());
        // The posted notification's channel has to exist in the NotificationManager, not just be
        // named on the notification.
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
    }

    @Test
    public void alertsOffOrAnEventAlreadyNotifiedSetNoAlarm() throws Exception {
        Settings settings = openSettings();
        Spinner before = settings.findViewById(R.id.schedNotifTimeBeforeSpinner);
        before.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing this alarm notifies the event, which the later lead-time change has to remember.
        fire(alarmFor("Fitness Assessment"));

        // a shorter lead time sets the alarms again, but not for the event already notified
        before.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, app.getSharedPreferences("com.taldarel", 0).getInt("minsAlertBeforeSched", 0));
        alarmFor("Health Questionnaire");
        // Health Questionnaire got a new alarm, but the event already notified got none.
        assertEquals(null, findAlarm("Fitness Assessment"));

        // Switching alerts off stores false under alertsOnOff and leaves no alarm scheduled at
        // all.
        settings.findViewById(R.id.alertsOnOff).performClick();
        assertFalse(app.getSharedPreferences("com.taldarel", 0).getBoolean("alertsOnOff", true));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /** Logs in, opens home and picks Settings from its menu. */
    private Settings openSettings() throws Exception {
        // logIn's result is the intent home is built with; the wait then holds until the schedule
        // file reads as something other than "prob".
        MainActivity home = Robolectric.buildActivity(MainActivity.class, logIn("cara@harbor.test", "cara-pass")).setup().get();
        waitFor(() -> !new FileHelper(app).readFromFile("PTD_Schedule_21.txt").equals("prob"));
        // Drains activities started while home set up, so waitForStartedActivity returns the one
        // the menu item starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        return Robolectric.buildActivity(Settings.class, waitForStartedActivity()).setup().get();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Matches on the end of the title extra after a space, so a prefix such as the time in "10:00
     * Fitness Assessment" doesn't block the match. Returns the first match in scheduled order, or
     * null when none matches.
     */
    private static ScheduledAlarm findAlarm(String title) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getStringExtra("title").endsWith(" " + title)) return alarm;
        return null;
    }

    /**
     * Fails the test with the missing title instead of returning null.
     */
    private static ScheduledAlarm alarmFor(String title) {
        ScheduledAlarm alarm = findAlarm(title);
        if (alarm == null) throw new AssertionError("no alarm for " + title);
        return alarm;
    }

    /** Fires the alarm to its receiver, which enqueues the job; the job then runs as JobScheduler would run it. */
    private void fire(ScheduledAlarm alarm) throws Exception {
        alarms().fireAlarm(alarm);
        // Idling the main looper lets the receiver run and enqueue the job.
        shadowOf(Looper.getMainLooper()).idle();
        // The job must be pending under JOB_ID and point at ScheduleAlarmJobService.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(ScheduleAlarmJobService.JOB_ID);
        assertEquals(ScheduleAlarmJobService.class.getName(), job.getService().getClassName());
        // The job is run by calling onHandleWork with the intent the alarm carried.
        Robolectric.buildService(ScheduleAlarmJobService.class).create().get().onHandleWork(shadowOf(alarm.operation).getSavedIntent());
    }

    /** Opens home (which loads the client's content) and taps its schedule button. */
    private ScheduleActivity openSchedule() throws Exception {
        // Deleting the cached schedule first keeps the wait below from passing on a file left by
        // an earlier load.
        new FileHelper(app).deleteFile("PTD_Schedule_21.txt");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !new FileHelper(app).readFromFile("PTD_Schedule_21.txt").equals("prob"));
        while (shadowOf(app).getNextStartedActivity() != null) { }
        home.findViewById(R.id.schedule_button_holder).performClick();
        return Robolectric.buildActivity(ScheduleActivity.class, waitForStartedActivity()).setup().get();
    }

    /** The button of the row whose title or notes hold the text. */
    private static Button button(ScheduleActivity schedule, String text, int id) {
        // Every child of schedule_holder is cast to ScheduleEntryView. The first row whose title
        // or notes contain the text wins, so a partial text is enough.
        ViewGroup rows = schedule.findViewById(R.id.schedule_holder);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ScheduleEntryView row = (ScheduleEntryView) rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.titleText)).getText().toString().contains(text)
                    || ((TextView) row.findViewById(R.id.noteText)).getText().toString().contains(text))
                return row.findViewById(id);
        }
        throw new AssertionError("no row " + text);
    }

    private Intent view(ScheduleActivity schedule, String text) throws Exception {
        // Returns the intent of the activity the view button starts; entries that show a dialog
        // instead use alertMessage.
        button(schedule, text, R.id.schedView).performClick();
        return waitForStartedActivity();
    }

    private static String alertMessage() {
        // Reads the message of the most recent dialog, which must be a support AlertDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
