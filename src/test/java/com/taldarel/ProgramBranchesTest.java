/*
 * Tests the program phase screen offline and for a custom exercise that has no video. It reuses
 * ProgramJobsTest's texts and card helpers to read the cards. The inherited login, program pick,
 * wifi switch and started-activity waits move between screens as a user would. One test downloads
 * a phase while online, then turns wifi off and checks that the phase, its thumbnail and its
 * exercise video all come from stored files.
 */
package com.taldarel;

import static com.taldarel.ProgramJobsTest.card;
import static com.taldarel.ProgramJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class ProgramBranchesTest extends JobTest {

    /**
     * The toast text is matched verbatim, so it must stay identical to what the screen shows.
     */
    private static final String NEEDS_NETWORK = "You need an internet connection to load the program phase";

    @Test
    public void offlineAPhaseNeverStoredShowsNothingButTheNetworkToast() throws Exception {
        // The program is picked right after a fresh login, so nothing of this phase has been
        // downloaded when wifi goes off.
        Intent picked = pickProgram(Robolectric.buildActivity(MainActivity.class, logIn("cara@harbor.test", "cara-pass")).setup().get());
        setWifi(false);
        ShowProgram phase = Robolectric.buildActivity(ShowProgram.class, picked).setup().get();
        waitFor(() -> ShadowToast.showedToast(NEEDS_NETWORK));
        // No sections or cards are built when there is neither a network nor a stored copy.
        assertEquals(0, ((ViewGroup) phase.findViewById(R.id.prog_holder)).getChildCount());
    }

    @Test
    public void offlineADownloadedPhaseRunsFromItsStoredCopyAndFiles() throws Exception {
        ShowProgram online = openProgram();
        // Downloading asks for confirmation; the dialog's positive button starts it.
        online.onOptionsItemSelected(shadowOf(online).getOptionsMenu().findItem(R.id.menu_download));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This home activity is built but not set up, and is used only to read its stored arrays.
        // "101" appearing in recordProgramsFor21 shows the download of program 101 has been
        // recorded.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).get();
        waitFor(() -> Arrays.asList(home.loadArray("recordProgramsFor21", app)).contains("101"));

        setWifi(false);
        // Home is rebuilt with wifi off, so the spinner title, cards and thumbnail must all come
        // from what the download stored.
        MainActivity offlineHome = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShowProgram phase = Robolectric.buildActivity(ShowProgram.class, pickProgram(offlineHome)).setup().get();
        assertEquals("Phase 1 - Foundations", ((Spinner) offlineHome.findViewById(R.id.prog_spinner)).getSelectedItem().toString());
        assertTrue(texts(phase.findViewById(R.id.prog_holder)).contains("A1|Goblet Squat|Sets: 3|"));
        // Even offline, the first card's thumbnail holds a bitmap drawable.
        assertTrue(((ImageView) card(phase, 0).findViewById(R.id.exerciseThumb)).getDrawable() instanceof BitmapDrawable);

        // The stored video of the first exercise sits under the app's external files folder.
        // Offline, both the exercise screen and the record screen must use this file.
        String stored = new File(app.getExternalFilesDir(null), "PTDVideos/vd1mlow.mp4").getPath();
        card(phase, 0).findViewById(R.id.playExercise).performClick();
        ShowExercise exercise = Robolectric.buildActivity(ShowExercise.class, waitForStartedActivity()).setup().get();
        // ShowExercise sets a plain video path, while CompVideosRecord sets a URI string, so the
        // two checks read different shadow values.
        assertEquals(stored, shadowOf((VideoView) exercise.findViewById(R.id.exerciseVideo)).getVideoPath());

        ((Toolbar) card(phase, 0).findViewById(R.id.resultsToolbar)).getMenu().performIdentifierAction(R.id.videoToggle, 0);
        // The card's videoToggle item starts CompVideosRecord.
        CompVideosRecord record = Robolectric.buildActivity(CompVideosRecord.class, waitForStartedActivity()).setup().get();
        assertEquals(stored, shadowOf((VideoView) record.findViewById(R.id.exVidView)).getVideoURIString());
    }

    @Test
    public void aCustomExerciseWithoutItsOwnVideoHasNoVideoAnywhere() throws Exception {
        ShowProgram phase = openProgram();
        ((Spinner) phase.findViewById(R.id.prog_spinner)).setSelection(1);
        // The second workout loads asynchronously, so the test waits for its text before reading
        // cards.
        waitFor(() -> texts(phase.findViewById(R.id.prog_holder)).contains("Wall Sit"));
        // card counts only ExerciseView children, so index 2 is the third exercise card, whatever
        // other views sit between the cards.
        ExerciseView wallSit = card(phase, 2);
        assertTrue(texts(wallSit).contains("Wall Sit (Tara's)|Sets: 2|"));
        // Without a video of its own, the thumbnail is the no_vid_thumb drawable resource.
        assertEquals(R.drawable.no_vid_thumb,
                shadowOf(((ImageView) wallSit.findViewById(R.id.exerciseThumb)).getDrawable()).getCreatedFromResId());

        ((Toolbar) wallSit.findViewById(R.id.resultsToolbar)).getMenu().performIdentifierAction(R.id.videoToggle, 0);
        assertEquals("There is no video for this exercise", ShadowToast.getTextOfLatestToast());
        // A null next started activity proves the video toggle started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The exercise screen still opens; it hides the video holder but shows the exercise texts.
        wallSit.findViewById(R.id.playExercise).performClick();
        ShowExercise exercise = Robolectric.buildActivity(ShowExercise.class, waitForStartedActivity()).setup().get();
        assertEquals(View.GONE, exercise.findViewById(R.id.exerciseVideoHolder).getVisibility());
        assertFalse(texts(exercise.findViewById(R.id.exerciseHolder)).isEmpty());
    }
}
