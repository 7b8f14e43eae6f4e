/*
 * Exercises the three coaching sheets reached from the home screen's coaching spinner: the food
 * diary, the adherence chart and the progress photo grid. Each test logs in, picks a spinner row,
 * and builds the sheet from the intent that row started. It then edits through the sheet's own
 * views and toolbar and checks what the sheet shows, toasts and stores. Offline saves and failed
 * uploads land in named FileHelper queues ("foodLater", "adherenceLater", "progressPhotoLater"),
 * and each queue entry is a map file. The private helpers reach the custom meal and chart views
 * through fixed child positions: child 1 is the editor or spinner.
 */
package com.taldarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.taldarel.stubs.BackendStandIn;
import com.taldarel.support.FileHelper;
import com.taldarel.support.Photo;
import com.taldarel.views.AdherenceChartEntryView;
import com.taldarel.views.FoodDiaryMealView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ProxySelector;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The food diary, the adherence chart and the progress photos, opened from the home screen. */
public class CoachingSheetJobsTest extends JobTest {

    @Test
    public void foodDiaryShowsADayChangesDateAndSaves() throws Exception {
        FoodDiary diary = open(FoodDiary.class, openCoaching("Food Diary"));
        // Waits for the day's diary to load before reading the panels; until then they do not yet
        // hold it.
        waitFor(() -> meal(diary, R.id.breakfastEdit).equals("Porridge with banana"));
        assertEquals("1.5 litres", meal(diary, R.id.waterEdit));

        // The date picker finishes this sheet and restarts it for the chosen day, so the old
        // instance is left behind.
        Intent yesterday = pickYesterday(diary);
        FoodDiary before = open(FoodDiary.class, yesterday);
        waitFor(() -> meal(before, R.id.breakfastEdit).equals("Eggs on toast"));
        assertEquals("Orange juice", meal(before, R.id.otherDrinksEdit));

        type(before, R.id.breakfastEdit, "Eggs on toast, beans");
        type(before, R.id.otherDrinksEdit, "Apple juice");
        // The diary and the adherence chart both use the same save_food_diary menu id.
        tap(before.dateToolBar, R.id.save_food_diary);
        waitFor(() -> "Diary saved".equals(ShadowToast.getTextOfLatestToast()));

        // Reopening with the same intent reloads the day, so the new values must have been saved,
        // not just kept on screen.
        FoodDiary again = open(FoodDiary.class, yesterday);
        waitFor(() -> meal(again, R.id.breakfastEdit).equals("Eggs on toast, beans"));
        assertEquals("Apple juice", meal(again, R.id.otherDrinksEdit));
    }

    @Test
    public void adherenceChartShowsADayChangesDateAndSaves() throws Exception {
        Adherence chart = open(Adherence.class, openCoaching("Adherence Chart"));
        // Waits on the last panel to be read, then checks the others without waiting.
        waitFor(() -> mark(chart, R.id.meal3Edit).equals("Non Compliant (*)"));
        assertEquals("Compliant (X)", mark(chart, R.id.meal1Edit));
        assertEquals("N/A", mark(chart, R.id.meal4Edit));

        Intent yesterday = pickYesterday(chart);
        Adherence before = open(Adherence.class, yesterday);
        waitFor(() -> mark(before, R.id.meal4Edit).equals("Missed (O)"));

        // Changes one entry only, so the untouched drink entry checked below must keep its loaded
        // value.
        choose(before, R.id.meal4Edit, "Compliant (X)");
        tap(before.dateToolBar, R.id.save_food_diary);
        waitFor(() -> "Adherence chart saved".equals(ShadowToast.getTextOfLatestToast()));

        Adherence again = open(Adherence.class, yesterday);
        waitFor(() -> mark(again, R.id.meal4Edit).equals("Compliant (X)"));
        assertEquals("Missed (O)", mark(again, R.id.drinkEdit));
    }

    @Test
    public void progressPhotoIsAddedUploadedAndOpenedFullScreen() throws Exception {
        ProgressPhotoSheet sheet = open(ProgressPhotoSheet.class, openCoaching("Progress Photos"));
        GridView grid = sheet.findViewById(R.id.grid_view);
        // The sheet starts with two photos.
        assertEquals(2, grid.getAdapter().getCount());

        addPhoto(sheet, "Week 4");
        // The new photo is shown and its queue entry is gone once the upload is answered.
        waitFor(() -> grid.getAdapter().getCount() == 3 && new FileHelper(app).loadArray("progressPhotoLater").length == 0);
        // Only one file is in PTDProgressPhotos after the first upload, so list()[0] is that
        // upload.
        String uploaded = new File(app.getExternalFilesDir(null), "PTDProgressPhotos").list()[0];
        assertTrue(uploaded.startsWith("pp221_"));
        // 1 March 2024 at local midnight, in seconds. This matches the date addPhoto picks, and
        // the cached sheet keeps dates as epoch seconds in a string.
        long march1 = new GregorianCalendar(2024, Calendar.MARCH, 1).getTimeInMillis() / 1000;
        String cached = new FileHelper(app).readFromFile("PTD_progress_photo_sheet_221.txt");
        assertTrue(cached.contains("\"photo_name\":\"Week 4\",\"filename\":\"" + uploaded + "\""));
        assertTrue(cached.contains("\"date\":\"" + march1 + "\""));

        // The third tile is the new photo, and tapping it opens the full-screen view with that
        // file's path.
        grid.getAdapter().getView(2, null, grid).performClick();
        Intent full = waitForStartedActivity();
        assertTrue(full.getStringExtra("filepath").endsWith("/PTDProgressPhotos/" + uploaded));
        ProgressPhotoFullscreen photo = open(ProgressPhotoFullscreen.class, full);
        assertTrue(((ImageView) photo.findViewById(R.id.photoImageView)).getDrawable() instanceof BitmapDrawable);

        // A photo added while the one before still waits for the server's answer: each is sent once.
        synchronized (BackendStandIn.TAKEN) {
            addPhoto(sheet, "Week 5");
            Thread.sleep(1000); // the sheet names each new JPEG by the second
            addPhoto(sheet, "Week 6");
        }
        // The main looper stays still until the last one is taken, so no reply is handled before then.
        for (long end = System.currentTimeMillis() + 20000; uploadsOf("Week 6") == 0 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        waitFor(() -> new FileHelper(app).loadArray("progressPhotoLater").length == 0);
        // Week 5 was sent exactly once, even though Week 6 was added while Week 5's reply was
        // still outstanding.
        assertEquals(1, uploadsOf("Week 5"));
        // Five tiles: the two from the start plus Weeks 4, 5 and 6.
        assertEquals(5, grid.getAdapter().getCount());
    }

    @Test
    public void photoUploadThatCannotReachTheServerStaysQueued() throws Exception {
        ProgressPhotoSheet sheet = open(ProgressPhotoSheet.class, openCoaching("Progress Photos"));
        GridView grid = sheet.findViewById(R.id.grid_view);
        int shown = grid.getAdapter().getCount();
        FileHelper files = new FileHelper(app);
        // The default selector is kept so the finally block can restore it for later tests.
        ProxySelector direct = ProxySelector.getDefault();
        // From here on every connection goes to a proxy that is not there, so each request fails.
        ProxySelector.setDefault(unreachable());
        try {
            addPhoto(sheet, "Week 4");
            // The progress spinner hides once the failed try has been handled.
            waitFor(() -> sheet.progressRotator.getVisibility() == View.GONE);
            String[] queued = files.loadArray("progressPhotoLater");
            assertEquals(1, queued.length);
            // The photo is shown even though it is still only queued.
            assertEquals(shown + 1, grid.getAdapter().getCount());

            // SaveService's try fails as well and keeps it for the next, counting the try.
            Robolectric.buildService(SaveService.class, new Intent(app, SaveService.class)).create().startCommand(0, 1);
            // The retry writes a saveAttempts count into the entry's own map file.
            waitFor(() -> files.readMapFromFile(queued[0]).containsKey("saveAttempts"));
            assertEquals("1", files.readMapFromFile(queued[0]).get("saveAttempts"));
            // The queue still holds the same single entry under the same name.
            assertArrayEquals(queued, files.loadArray("progressPhotoLater"));
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    // ---------------------------------------------------------------- branches

    @Test
    public void offlineSavesAreQueuedAndShownAgain() throws Exception {
        MainActivity home = home();
        setWifi(false);
        FileHelper files = new FileHelper(app);
        Calendar today = Calendar.getInstance();
        // The queue key for today, for example 5 March 2024 gives d5m3y2024; Calendar.MONTH counts
        // from 0, hence the +1.
        String day = "d" + today.get(Calendar.DAY_OF_MONTH) + "m" + (today.get(Calendar.MONTH) + 1) + "y" + today.get(Calendar.YEAR);

        Intent diaryIntent = select(home, "Food Diary");
        FoodDiary diary = open(FoodDiary.class, diaryIntent);
        // Read at once, without waiting, since no request can be answered while wifi is off.
        assertEquals("Porridge with banana", meal(diary, R.id.breakfastEdit));
        type(diary, R.id.breakfastEdit, "Porridge, no banana");
        tap(diary.dateToolBar, R.id.save_food_diary);
        assertEquals("Your diary will be saved when you are back online.", ShadowToast.getTextOfLatestToast());
        // One entry, named for the day, is queued for the diary.
        assertArrayEquals(new String[]{"foodsavelater" + day}, files.loadArray("foodLater"));
        assertEquals("foodSave", files.readMapFromFile("foodsavelater" + day).get("rtype"));
        // A reopened diary shows the edited text from the local copy, not the server's version.
        assertEquals("Porridge, no banana", meal(open(FoodDiary.class, diaryIntent), R.id.breakfastEdit));

        Intent chartIntent = select(home, "Adherence Chart");
        Adherence chart = open(Adherence.class, chartIntent);
        assertEquals("Compliant (X)", mark(chart, R.id.meal1Edit));
        choose(chart, R.id.meal5Edit, "Missed (O)");
        tap(chart.dateToolBar, R.id.save_food_diary);
        assertEquals("Your adherence chart will be saved when you are back online.", ShadowToast.getTextOfLatestToast());
        // The adherence chart keeps its own queue, keyed by the same day form.
        assertArrayEquals(new String[]{"adherencesavelater" + day}, files.loadArray("adherenceLater"));
        assertEquals("Missed (O)", mark(open(Adherence.class, chartIntent), R.id.meal5Edit));

        Intent photosIntent = select(home, "Progress Photos");
        ProgressPhotoSheet sheet = open(ProgressPhotoSheet.class, photosIntent);
        addPhoto(sheet, "Offline");
        String[] queued = files.loadArray("progressPhotoLater");
        assertEquals(1, queued.length);
        // The queued entry points at a local JPEG named photoToUpload…, which is the file that
        // will be sent later.
        String jpeg = files.readMapFromFile(queued[0]).get("filePath");
        assertTrue(new File(jpeg).getName().startsWith("photoToUpload"));
        GridView grid = open(ProgressPhotoSheet.class, photosIntent).findViewById(R.id.grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        // The waiting photo is listed first in the reopened grid, next to the two it started with.
        assertEquals(jpeg, ((Photo) grid.getAdapter().getItem(0)).getFilePath());
    }

    @Test
    public void noauthSaveReplySignsTheUserOut() throws Exception {
        MainActivity home = home();
        Intent diaryIntent = select(home, "Food Diary"), chartIntent = select(home, "Adherence Chart");
        // Revoked before the sheets open, so that their loads already meet the unknown token.
        revokeLogin();
        for (Activity sheet : new Activity[]{open(FoodDiary.class, diaryIntent), open(Adherence.class, chartIntent)}) {
            // Revoked again for each sheet because the previous sheet's sign-out reset the token
            // to "none" and userId to 0.
            revokeLogin();
            // Cleared so the wait below returns the activity this sheet starts, not an earlier
            // one.
            shadowOf(app).clearNextStartedActivities();
            tap(sheet.findViewById(R.id.dateToolbar), R.id.save_food_diary);
            Intent next = waitForStartedActivity();
            String name = sheet.getClass().getSimpleName();
            assertEquals(name, Authenticate.class.getName(), next.getComponent().getClassName());
            // Signing out leaves token "none" and userId 0, and the sheet closes itself.
            assertEquals(name, "none", prefs().getString("token", null));
            assertEquals(name, 0, prefs().getInt("userId", -1));
            assertTrue(name, sheet.isFinishing());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The stored login as it is while the server no longer knows its token. */
    private void revokeLogin() {
        prefs().edit().putInt("userId", 21).putString("token", "revoked").commit();
    }

    /** How many photos of this title the stand-in has taken, read without running the main looper. */
    private static long uploadsOf(String title) {
        synchronized (BackendStandIn.TAKEN) {
            // Counts only uploadPhoto requests whose title field matches.
            return BackendStandIn.TAKEN.stream().filter(p -> "uploadPhoto".equals(p.get("rtype")) && title.equals(p.get("title"))).count();
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
    }

    /** Logs cara in and opens the home screen it leads to. */
    private MainActivity home() throws Exception {
        return open(MainActivity.class, logIn("cara@harbor.test", "cara-pass"));
    }

    /** Picks the coaching spinner's row on the home screen and gives the intent of the sheet it opens. */
    private Intent select(MainActivity home, String row) throws Exception {
        Spinner coaching = home.findViewById(R.id.coaching_spinner);
        // The spinner's rows arrive after the home screen loads, and position gives -1 until the
        // row exists.
        waitFor(() -> position(coaching, row) >= 0);
        coaching.setSelection(position(coaching, row));
        return waitForStartedActivity();
    }

    private Intent openCoaching(String row) throws Exception {
        return select(home(), row);
    }

    /**
     * Gives -1 when there is no adapter yet or no row equals the label.
     */
    private static int position(Spinner spinner, String row) {
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
            if (spinner.getAdapter().getItem(i).equals(row)) return i;
        return -1;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume, so the sheet has begun loading when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the sheet's date picker from its toolbar, picks yesterday and gives the intent the sheet restarts with. */
    private Intent pickYesterday(Activity sheet) throws Exception {
        tap(sheet.findViewById(R.id.dateToolbar), R.id.choose_date);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar's month is 0-based, which is also what DatePickerDialog expects.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent restart = waitForStartedActivity();
        assertTrue(sheet.isFinishing());
        // The restarted sheet receives the day of the month as a string in the "day" extra.
        assertEquals(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), restart.getStringExtra("day"));
        return restart;
    }

    private static void tap(Toolbar toolbar, int item) {
        toolbar.getMenu().performIdentifierAction(item, 0);
    }

    private static String meal(Activity diary, int panel) {
        // Reads the text the meal panel holds.
        return ((FoodDiaryMealView) diary.findViewById(panel)).getDescription();
    }

    private static void type(Activity diary, int panel, String text) {
        ((EditText) ((FoodDiaryMealView) diary.findViewById(panel)).getChildAt(1)).setText(text);
    }

    private static String mark(Activity chart, int entry) {
        // The chart entry's spinner is child 1, and its selected label is what the tests compare.
        return ((Spinner) ((AdherenceChartEntryView) chart.findViewById(entry)).getChildAt(1)).getSelectedItem().toString();
    }

    private static void choose(Activity chart, int entry, String label) throws Exception {
        Spinner spinner = (Spinner) ((AdherenceChartEntryView) chart.findViewById(entry)).getChildAt(1);
        spinner.setSelection(position(spinner, label));
        // Runs the selection callback that the spinner posts, so the chart sees the change before
        // the caller saves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button, answers the picker with a camera shot and fills the preview's title and date. */
    private void addPhoto(ProgressPhotoSheet sheet, String title) throws Exception {
        sheet.findViewById(R.id.fab).performClick();
        // The add button asks for a result through a chooser, and the test answers that chooser
        // itself.
        Intent chooser = shadowOf(sheet).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(app).getNextStartedActivity(); // the chooser, answered here rather than by the next waitForStartedActivity
        // A 30 by 40 bitmap is returned in the "data" extra, the way a camera returns a thumbnail.
        Bitmap shot = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        shadowOf(sheet).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", shot));

        // The result brings up a preview dialog, where the title and date are set.
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        sheet.newPhotoTitle.setText(title);
        sheet.newPhotoDate.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.MARCH, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date field shows the picked day as "1 Mar 24" once the picker's answer is handled.
        waitFor(() -> sheet.newPhotoDate.getText().toString().equals("1 Mar 24"));
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the preview to close, by which time the sheet has either queued or started
        // sending the photo.
        waitFor(() -> !preview.isShowing());
    }
}
