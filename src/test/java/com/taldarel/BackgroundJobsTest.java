/*
 * Drives the app's push and connectivity receivers, and the services they start, the way the
 * platform would. Each test sends a broadcast and idles the main looper so the receiver runs. It
 * then checks which job or service the receiver asked for and builds and runs that service by
 * hand. Results are read back from posted notifications, the activity a notification tap starts,
 * SharedPreferences and the FileHelper queues. Login, waiting, network switching and colour
 * reading come from the inherited JobTest helpers and the shared app context.
 */
package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldarel.support.FileHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** Pushes, the trainer's colours and the offline save queue. */
public class BackgroundJobsTest extends JobTest {

    @Test
    public void pushNotificationTapOpensItsLinkDialogOrTheMessenger() throws Exception {
        // A push with a link and no dialog text: tapping it gives a plain ACTION_VIEW intent for
        // that link.
        Intent link = pushAndTap("http://127.0.0.1/news", "");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/news", link.getDataString());

        // No link but dialog text: the tap opens NotifyDialog, which shows dialog_title as its
        // title and the text in its dialog_content view.
        Intent dialog = pushAndTap("", "Gym closed on Monday.");
        assertEquals(NotifyDialog.class.getName(), dialog.getComponent().getClassName());
        NotifyDialog shown = Robolectric.buildActivity(NotifyDialog.class, dialog).setup().get();
        assertEquals("Note from Tara", shown.getTitle().toString());
        assertEquals("Gym closed on Monday.", ((TextView) shown.findViewById(R.id.dialog_content)).getText().toString());
        // The dialog text reaches NotifyDialog in the intent's "content" extra.
        assertEquals("Group class at 6pm.", pushAndTap("", "Group class at 6pm.").getStringExtra("content"));

        // With neither a link nor dialog text, the tap falls back to the messenger screen.
        assertEquals(InstantMessengerMain.class.getName(), pushAndTap("", "").getComponent().getClassName());
    }

    @Test
    public void trainerColoursFromRepliesAndPushAreSavedAndShown() throws Exception {
        // Logging in stores the colours from the login reply, so the action bar colour is already
        // in prefs here.
        Intent next = logIn("cara@harbor.test", "cara-pass");
        SharedPreferences prefs = app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        assertEquals("#1f3a5f", prefs.getString("actBarBgString", ""));
        // Removed so that the wait below proves the home screen fetches and stores the colour
        // again by itself.
        prefs.edit().remove("actBarBgString").commit();

        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> prefs.getString("actBarBgString", "").equals("#1f3a5f"));
        // The custom background is downloaded into PTDVideos and then set on the main layout as a
        // bitmap.
        waitFor(() -> home.findViewById(R.id.main_main).getBackground() instanceof BitmapDrawable);
        assertTrue(new File(app.getExternalFilesDir(null), "PTDVideos/bg_harbor.png").isFile());
        assertEquals(Color.parseColor("#1f3a5f"), actionBarColor(home));

        // An update_colours push with no custom background and notify set to "1", so a
        // notification is expected once the colours are saved.
        Intent push = new Intent("pushy.me").setPackage(app.getPackageName()).putExtra("task", "update_colours")
                .putExtra("red_color", "#ad1457").putExtra("green_color", "#00695c").putExtra("action_bar_bg", "#4e342e")
                .putExtra("action_bar_text", "#fff3e0").putExtra("background_filename_android", "")
                .putExtra("using_custom_background_android", "0").putExtra("notify", "1").putExtra("clients_can_update_android", "1");
        app.sendBroadcast(push);
        // Running the looper delivers the broadcast; unlike a content push, this one starts
        // UpdateColors as a plain service rather than a job.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateColors.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is created and given its start
        // command here.
        Robolectric.buildService(UpdateColors.class, started).create().startCommand(0, 1);
        // The notification is posted after the new colours are written, so once it exists prefs
        // can be read safely.
        waitFor(() -> notification(UpdateColors.NOTIFICATION_ID) != null);
        assertEquals("#4e342e", prefs.getString("actBarBgString", ""));
        assertEquals("Colors Updated", notification(UpdateColors.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));
        // A newly built Settings screen picks up the pushed colour from prefs.
        assertEquals(Color.parseColor("#4e342e"), actionBarColor(Robolectric.buildActivity(Settings.class).setup().get()));
    }

    @Test
    public void savesQueuedOfflineAreSentWhenTheNetworkIsBack() throws Exception {
        Robolectric.buildActivity(MainActivity.class, logIn("cara@harbor.test", "cara-pass")).setup();
        SharedPreferences prefs = app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        // Waits until the home screen's startup work has stored 201 under FDIdForUser21 before the
        // diary is opened offline.
        waitFor(() -> prefs.getInt("FDIdForUser21", 0) == 201);

        setWifi(false);
        FoodDiary offline = openDiary();
        ((EditText) ((ViewGroup) offline.findViewById(R.id.breakfastEdit)).getChildAt(1)).setText("Oats and berries");
        ((Toolbar) offline.findViewById(R.id.dateToolbar)).getMenu().performIdentifierAction(R.id.save_food_diary, 0);
        // With wifi off, saving does not send anything and instead adds one entry to the foodLater
        // queue.
        assertEquals(1, new FileHelper(app).loadArray("foodLater").length);

        setWifi(true);
        // The connectivity broadcast makes the receiver start SaveService, which is then run by
        // hand as above.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SaveService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SaveService.class, started).create().startCommand(0, 1);
        // The queue is empty once the saved entry has been sent.
        waitFor(() -> new FileHelper(app).loadArray("foodLater").length == 0);

        EditText breakfast = (EditText) ((ViewGroup) openDiary().findViewById(R.id.breakfastEdit)).getChildAt(1);
        // A diary reopened online loads the text back, which shows the queued save reached the
        // server.
        waitFor(() -> breakfast.getText().toString().equals("Oats and berries"));
    }

    private FoodDiary openDiary() {
        return Robolectric.buildActivity(FoodDiary.class, new Intent(app, FoodDiary.class).putExtra("dateSet", "no")).setup().get();
    }

    /** A push as Pushy broadcasts it; the job it enqueues runs as JobScheduler would run it, then its notification is tapped. */
    private Intent pushAndTap(String link, String dialogContent) throws Exception {
        Intent push = new Intent("pushy.me").setPackage(app.getPackageName()).putExtra("title", "Harbor news")
                .putExtra("text", "Something new from Tara").putExtra("ticker_text", "").putExtra("sound", "1")
                .putExtra("vibrate", "0").putExtra("lights", "0").putExtra("link", link)
                .putExtra("dialog_content", dialogContent).putExtra("dialog_title", "Note from Tara").putExtra("message", "");
        app.sendBroadcast(push);
        // The receiver runs on the main looper and enqueues a job instead of posting the
        // notification itself.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The pending job must target NotificationService under its fixed job id.
        assertEquals(NotificationService.class.getName(), jobs.getPendingJob(NotificationService.JOB_ID).getService().getClassName());
        // Cancelled so the scheduler does not keep the job, since the test runs its work directly
        // with the same push intent.
        jobs.cancel(NotificationService.JOB_ID);
        Robolectric.buildService(NotificationService.class).create().get().onHandleWork(push);
        Notification posted = notification(NotificationService.NOTIFICATION_ID);
        assertEquals("Harbor news", posted.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent stands for the user's tap; the activity it starts is what the
        // caller checks.
        posted.contentIntent.send();
        return waitForStartedActivity();
    }

    /**
     * Gives the notification posted under this id, or null while none is posted, which is what the
     * waits poll for.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }
}
