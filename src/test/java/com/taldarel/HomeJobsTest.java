/*
 * Drives the home screen, the client picker, attachments, log out and the PDF viewer through
 * Robolectric. Each test logs in with JobTest.logIn and builds the activity from the intent that
 * login started. It then runs waitFor, which turns the main looper until background replies are
 * handled, and checks views, preferences, started intents and the requests the backend recorded.
 * The state the steps share is the "com.taldarel" preferences and the queue of started activities.
 * Each waitForStartedActivity call takes one intent off that queue, so the order of picks and
 * waits decides which intent an assertion sees.
 */
package com.taldarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldarel.stubs.BackendStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Picking a client, the home screen, attachments, log out and the PDF viewer, in the start command's
 * graphics mode, where stored images are decoded and pages drawn for real. All in one mode: the stand-ins' records
 * live in the first sandbox's classes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest extends JobTest {

    /**
     * Opened with mode 0 (MODE_PRIVATE) under the name the assertions read; a key that is absent
     * gives back the default passed to getInt or getString, which is what many checks compare
     * against.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.taldarel", 0);
    }

    /** Opens home from the given intent and waits until the checkClientContent reply is applied. */
    private MainActivity home(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so the content request is
        // already under way when the wait starts.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> home.progressRotator.getVisibility() == View.GONE);
        return home;
    }

    /** Picks the spinner's row with this text as a user does, failing when no row shows it. */
    private static void pick(Spinner spinner, String row) throws Exception {
        Adapter rows = spinner.getAdapter();
        // The null check makes a spinner with no adapter yet fall through to the AssertionError
        // instead of a NullPointerException; rows match on each item's toString, so the text must
        // be exact.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (rows.getItem(i).toString().equals(row)) {
                spinner.setSelection(i);
                // An always-true condition turns the main looper once, so the selection listener
                // and the work it queues have run before the caller asserts.
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(row + " not offered");
    }

    /**
     * Unlike pick, this assumes an adapter is set, so it is only called after the screen's content
     * has loaded.
     */
    private static String[] rows(Spinner spinner) {
        String[] rows = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = spinner.getAdapter().getItem(i).toString();
        return rows;
    }

    /** Logs the trainer in, picks the client from the client picker and gives the home screen it opens. */
    private MainActivity homeOf(String email, String password, String client) throws Exception {
        // The login must open TrainerSelector, so only trainer accounts can come through here.
        TrainerSelector selector = Robolectric.buildActivity(TrainerSelector.class, logIn(email, password)).setup().get();
        Spinner clients = selector.findViewById(R.id.client_spinner);
        // Picking before both hold would find no rows: the adapter appears with the client list,
        // and the hidden rotator marks the load as finished.
        waitFor(() -> clients.getAdapter() != null && selector.progressRotator.getVisibility() == View.GONE);
        pick(clients, client);
        // The pick starts MainActivity; its intent is taken off the queue here and used to build
        // home.
        Intent home = waitForStartedActivity();
        // Robolectric's spinner reports the pick a second time (see pickProgram), starting home twice.
        shadowOf(app).clearNextStartedActivities();
        return home(home);
    }

    @Test
    public void trainerPicksAClient() throws Exception {
        TrainerSelector selector = Robolectric.buildActivity(TrainerSelector.class, logIn("tara@harbor.test", "tara-pass")).setup().get();
        Spinner clients = selector.findViewById(R.id.client_spinner);
        waitFor(() -> clients.getAdapter() != null && selector.progressRotator.getVisibility() == View.GONE);
        assertArrayEquals(new String[]{"Cara Lee", "Dan Moss", "Owen Park"}, rows(clients));

        selector.findViewById(R.id.select_client_spinner_button).performClick();
        pick(clients, "Dan Moss");
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        // The pick stores the chosen client's id (22) and the trainer's own id (11); 0 is the
        // default for a missing key, so an unsaved value fails here.
        assertEquals(22, prefs().getInt("clientId", 0));
        assertEquals(11, prefs().getInt("trainerId", 0));
    }

    @Test
    public void homeShowsTheClientsContent() throws Exception {
        MainActivity home = home(logIn("cara@harbor.test", "cara-pass"));
        // The content request sends both ids as strings: the client as cuid and her trainer, 11,
        // as truid.
        Map<String, String> asked = lastTaken("checkClientContent");
        assertEquals("21", asked.get("cuid"));
        assertEquals("11", asked.get("truid"));

        assertEquals("Cara Lee", home.getSupportActionBar().getTitle().toString());
        assertArrayEquals(new String[]{"Food Diary", "Adherence Chart", "Attachments", "Progress Photos", "Results Tracking"},
                rows(home.findViewById(R.id.coaching_spinner)));
        assertArrayEquals(new String[]{"Exercise Guide", "Squat Technique", "Training Log", "Meal Plan"},
                rows(home.findViewById(R.id.attachments_spinner)));
        // The schedule holder and the message badge must both be visible, and the badge must read
        // 3.
        assertEquals(View.VISIBLE, home.findViewById(R.id.schedule_button_holder).getVisibility());
        TextView badge = home.findViewById(R.id.messenger_button_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
    }

    @Test
    public void trainerSwitchesClientFromHome() throws Exception {
        TrainerSelector selector = Robolectric.buildActivity(TrainerSelector.class, logIn("tara@harbor.test", "tara-pass")).setup().get();
        Spinner clients = selector.findViewById(R.id.client_spinner);
        waitFor(() -> clients.getAdapter() != null && selector.progressRotator.getVisibility() == View.GONE);
        pick(clients, "Cara Lee");
        MainActivity home = home(waitForStartedActivity());
        assertEquals("Cara Lee", home.getSupportActionBar().getTitle().toString());

        // The select-client menu item brings up a client spinner on the home screen itself, and a
        // pick there starts a new MainActivity for that client.
        home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.menu_select_client));
        pick(home.findViewById(R.id.client_spinner), "Dan Moss");
        MainActivity next = home(waitForStartedActivity());
        // The switch overwrites clientId with 22 and sends a new content request; lastTaken
        // returns the latest match, so cuid 22 shows that it is the new request.
        assertEquals(22, prefs().getInt("clientId", 0));
        assertEquals("Dan Moss", next.getSupportActionBar().getTitle().toString());
        assertEquals("22", lastTaken("checkClientContent").get("cuid"));
    }

    /** Offline no trainers are known, so a trainer picking their own downloaded training stays where they are. */
    @Test
    public void offlineTrainerPicksTheirOwnTraining() throws Exception {
        // homeOf is used here only for the intent that opened home; clientId stays 22, the client
        // picked there.
        Intent next = homeOf("owen@harbor.test", "owen-pass", "Dan Moss").getIntent();
        // Owen's own training was downloaded earlier and its name cached.
        prefs().edit().putInt("downloadedClients_size", 1).putString("downloadedClients_0", "12")
                .putString("username12", "Owen Park").commit();
        // With wifi off and mobile data off, the same intent is rebuilt; waitFor(() -> true) just
        // drains the looper once, since no reply is awaited.
        setWifi(false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> true);
        home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.menu_select_client));
        // The downloaded list holds one id, 12, named through the username12 key, which is how
        // that row is offered; picking it must start nothing and leave clientId at 22.
        pick(home.findViewById(R.id.client_spinner), "Owen Park");
        // getNextStartedActivity gives null when no activity was started after the last one taken.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(22, prefs().getInt("clientId", 0));
    }

    @Test
    public void attachmentsOpenInTheirViewers() throws Exception {
        MainActivity home = home(logIn("cara@harbor.test", "cara-pass"));
        // The Attachments coaching row makes the attachments spinner the one in use; each pick
        // below starts one activity, taken off the queue before the next pick.
        pick(home.findViewById(R.id.coaching_spinner), "Attachments");
        Spinner attachments = home.findViewById(R.id.attachments_spinner);

        pick(attachments, "Exercise Guide");
        Intent pdf = waitForStartedActivity();
        assertEquals(PDFViewer.class.getName(), pdf.getComponent().getClassName());
        // A PDF goes to the in-app viewer with its server path and the "url" route, while the
        // video leaves the app as an ACTION_VIEW intent typed video/mp4.
        assertTrue(pdf.getStringExtra("path").endsWith("/attachments/guide.pdf"));
        assertEquals("url", pdf.getStringExtra("fileOrUrl"));

        pick(attachments, "Squat Technique");
        Intent video = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        assertTrue(video.getData().toString().endsWith("/attachments/technique.mp4"));

        pick(attachments, "Training Log");
        // The csv file is also handed out by its data uri.
        assertTrue(waitForStartedActivity().getData().toString().endsWith("/attachments/log.csv"));

        pick(attachments, "Meal Plan");
        Intent text = waitForStartedActivity();
        assertEquals(InstNut.class.getName(), text.getComponent().getClassName());
        // The served text file is read from the working directory as UTF-8 and trimmed on both
        // sides, so trailing whitespace differences don't fail the match.
        assertEquals(new String(Files.readAllBytes(new File("stubs/server/media/meal-plan.txt").toPath()), "UTF-8").trim(),
                text.getStringExtra("data").trim());
    }

    /** Selecting the coaching row already shown opens its sheet once. */
    @Test
    public void shownCoachingRowOpensOnce() throws Exception {
        MainActivity home = home(logIn("cara@harbor.test", "cara-pass"));
        NDSpinner coaching = home.findViewById(R.id.coaching_spinner);
        // Selecting the current position again, with animate true, re-selects the row already
        // shown; NDSpinner must still report it so the sheet opens.
        coaching.setSelection(coaching.getSelectedItemPosition(), true);
        assertEquals(FoodDiary.class.getName(), waitForStartedActivity().getComponent().getClassName());
        // After one more looper pass the queue must be empty, so a second report of the same pick
        // has not opened the diary again.
        waitFor(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void attachmentsDownloadForOfflineUse() throws Exception {
        MainActivity home = home(logIn("cara@harbor.test", "cara-pass"));
        downloadAttachments(home);
        // Downloads go to PTDVideos under the app's external files dir, and each saved file must
        // equal the served one byte for byte.
        File folder = new File(app.getExternalFilesDir(null), "PTDVideos");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/guide.pdf").toPath()),
                Files.readAllBytes(new File(folder, "guide.pdf").toPath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/technique.mp4").toPath()),
                Files.readAllBytes(new File(folder, "technique.mp4").toPath()));
        // downloadedClients is kept as a size key plus one key per index; after one download it
        // holds a single entry, the client id "21".
        assertEquals(1, prefs().getInt("downloadedClients_size", 0));
        assertEquals("21", prefs().getString("downloadedClients_0", null));
    }

    /** Picks the download menu item, confirms it and waits for the outcome toast. */
    private void downloadAttachments(MainActivity home) throws Exception {
        home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.download_attachments));
        // The latest alert dialog is the confirmation shown by the menu item, and its positive
        // button starts the download.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Matching "ttachments" lets either a success or a failure toast end the wait, so a
        // failure shows up as a wrong text in the next assert rather than as a timeout.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ttachments"));
        assertEquals("Attachments downloaded", ShadowToast.getTextOfLatestToast());
    }

    /** Dan's attachments saved under Tara are gone from the attachments spinner once his reply under Owen has none. */
    @Test
    public void attachmentsLeaveTheSpinnerWhenTheReplyHasNone() throws Exception {
        MainActivity tara = homeOf("tara@harbor.test", "tara-pass", "Dan Moss");
        // The trainer's download saves the client's attachments and adds him to the downloaded
        // list; the login screen that logout starts is taken off the queue so homeOf below sees
        // only its own starts.
        downloadAttachments(tara);
        tara.onOptionsItemSelected(shadowOf(tara).getOptionsMenu().findItem(R.id.action_logout));
        waitForStartedActivity();

        // The second trainer's reply for the same client has no attachments, so the spinner must
        // empty rather than keep listing the files saved earlier.
        Spinner attachments = homeOf("owen@harbor.test", "owen-pass", "Dan Moss").findViewById(R.id.attachments_spinner);
        assertEquals(0, attachments.getAdapter().getCount());
    }

    @Test
    public void logOutFromHome() throws Exception {
        MainActivity home = home(logIn("cara@harbor.test", "cara-pass"));
        home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.action_logout));
        assertEquals(Authenticate.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Logout sets userId and clientId to 0 and the token to "none"; the -1 and null defaults
        // make a key that was removed fail rather than pass.
        assertEquals(0, prefs().getInt("userId", -1));
        assertEquals(0, prefs().getInt("clientId", -1));
        assertEquals("none", prefs().getString("token", null));

        // A fresh login screen must still build and show its login button after the reset.
        Authenticate login = Robolectric.buildActivity(Authenticate.class).setup().get();
        assertNotNull(login.findViewById(R.id.loginButton));
    }

    /** Both routes, from the URL and from the stored file, show the document's page with its text drawn. */
    @Test
    public void pdfViewerDownloadsAndShowsThePdf() throws Exception {
        // The file URL comes from the serverUrl system property with the PHP endpoint swapped for
        // the attachment path, so it points at the same server.
        String url = System.getProperty("serverUrl").replace("app_server_android.php", "attachments/guide.pdf");
        Intent open = new Intent(app, PDFViewer.class).putExtra("title", "Exercise Guide").putExtra("path", url)
                .putExtra("fileOrUrl", "url").putExtra("backTo", "home");
        PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class, open).setup().get();
        // On the url route the viewer downloads the file before drawing it, and the hidden rotator
        // marks the end of that.
        waitFor(() -> viewer.progressRotator.getVisibility() == View.GONE);

        File pdf = new File(app.getExternalFilesDir(null), "PTDVideos/guide.pdf");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/guide.pdf").toPath()), Files.readAllBytes(pdf.toPath()));
        assertEquals(Uri.fromFile(pdf).toString(), viewer.path);
        assertTrue(darkPixels(viewer) > 0);

        // Reusing the intent with that uri and the "file" route checks that the second way in
        // draws a page without any download.
        open.putExtra("path", viewer.path).putExtra("fileOrUrl", "file");
        assertTrue(darkPixels(Robolectric.buildActivity(PDFViewer.class, open).setup().get()) > 0);
    }

    /** Offline, the URL route stops its rotator and tells the user it needs a connection. */
    @Test
    public void pdfViewerOfflineSaysItNeedsAConnection() throws Exception {
        setWifi(false);
        String url = System.getProperty("serverUrl").replace("app_server_android.php", "attachments/guide.pdf");
        PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class, new Intent(app, PDFViewer.class).putExtra("path", url)
                .putExtra("fileOrUrl", "url").putExtra("backTo", "home")).setup().get();
        // Checked right after setup, with no wait, so the rotator is already hidden and the toast
        // already shown while the activity was created.
        assertEquals(View.GONE, viewer.progressRotator.getVisibility());
        assertEquals("You need an internet connection to view this PDF", ShadowToast.getTextOfLatestToast());
    }

    /** From the schedule the back item is named for it; opened without "backTo" the viewer offers home. */
    @Test
    public void pdfViewerMenuNamesWhereItGoesBack() throws Exception {
        Intent open = new Intent(app, PDFViewer.class).putExtra("title", "Exercise Guide").putExtra("fileOrUrl", "file")
                .putExtra("path", Uri.fromFile(new File("stubs/server/media/guide.pdf").getAbsoluteFile()).toString());
        // new Intent(open) copies the intent, so backTo goes only to this viewer and the plain
        // case below opens without it.
        PDFViewer fromSchedule = Robolectric.buildActivity(PDFViewer.class, new Intent(open).putExtra("backTo", "sched")).setup().get();
        assertEquals("Schedule", shadowOf(fromSchedule).getOptionsMenu().findItem(R.id.back_to_schedule).getTitle().toString());

        PDFViewer plain = Robolectric.buildActivity(PDFViewer.class, open).setup().get();
        assertNotNull(shadowOf(plain).getOptionsMenu().findItem(R.id.action_home));
    }

    /** Draws the viewer's PDFView as the screen would and counts the dark pixels, the page's text. */
    private static int darkPixels(PDFViewer viewer) {
        // setup() must already have laid out contentView; createBitmap throws on a width or height
        // of 0.
        View page = viewer.contentView;
        Bitmap shown = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shown));
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        int dark = 0;
        // A pixel is dark when its alpha is over 128 and its red, green and blue add up to under
        // 200: black text (0,0,0 at alpha 255) counts, while a white page (765) or a transparent
        // background never does.
        for (int pixel : pixels) if (Color.alpha(pixel) > 128 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 200) dark++;
        return dark;
    }

    /** A stale login is refused: home shows "Unauthorized Login", the client picker its device problem, and both log out. */
    @Test
    public void refusedLoginLogsOut() throws Exception {
        Intent next = logIn("cara@harbor.test", "cara-pass");
        // The login saved a valid token; overwriting it with "stale" before home is built makes
        // home's content request be refused.
        prefs().edit().putString("token", "stale").commit();
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // The wait is on the toast text itself; after it, the login screen's start is taken off
        // the queue and userId must be back at 0.
        waitFor(() -> "Unauthorized Login".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Authenticate.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertEquals(0, prefs().getInt("userId", -1));

        Intent picker = logIn("tara@harbor.test", "tara-pass");
        prefs().edit().putString("token", "stale").commit();
        // The client picker with a stale token must also start the login screen and set the token
        // back to "none".
        Robolectric.buildActivity(TrainerSelector.class, picker).setup();
        assertEquals(Authenticate.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertEquals("none", prefs().getString("token", null));
    }

    @Test
    public void offlineHomeRebuildsFromWhatWasSaved() throws Exception {
        Intent next = logIn("cara@harbor.test", "cara-pass");
        downloadAttachments(home(next));
        // The number of requests recorded so far; offline home must send none, so the size must be
        // unchanged afterwards.
        int asked = BackendStandIn.TAKEN.size();

        setWifi(false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> true);
        // Offline, home shows this toast and rebuilds the title, the schedule button and the
        // coaching rows from what the download saved.
        assertEquals("Only programs you have downloaded to your device are available offline", ShadowToast.getTextOfLatestToast());
        assertEquals(asked, BackendStandIn.TAKEN.size());
        assertEquals("Cara Lee", home.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.schedule_button_holder).getVisibility());
        assertArrayEquals(new String[]{"Food Diary", "Adherence Chart", "Attachments", "Progress Photos", "Results Tracking"},
                rows(home.findViewById(R.id.coaching_spinner)));

        pick(home.findViewById(R.id.attachments_spinner), "Exercise Guide");
        Intent pdf = waitForStartedActivity();
        // The same attachment now opens by the "file" route, at the uri of the downloaded copy
        // rather than the server URL.
        assertEquals("file", pdf.getStringExtra("fileOrUrl"));
        assertEquals(Uri.fromFile(new File(app.getExternalFilesDir(null), "PTDVideos/guide.pdf")).toString(), pdf.getStringExtra("path"));
    }
}
