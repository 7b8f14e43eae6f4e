/*
 * Tests the program phase screen opened through the inherited openProgram. It covers section and
 * card text, the workout spinner with an event's overrides, the note and instructions screens,
 * media download, the play button, queuing of records whose post fails, and the timer button.
 * texts flattens a view tree into one string separated by "|", so order and visibility can be
 * checked with contains or a regex; card returns the nth exercise card. Both helpers are
 * package-visible and are also used by ProgramBranchesTest.
 */
package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.taldarel.support.FileHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ProgramJobsTest extends JobTest {

    /** The visible texts of a view and its children, each followed by "|". */
    static String texts(View view) {
        // A view that is not VISIBLE drops its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        // Depth first, each TextView's text comes before its children's. EditTexts are TextViews
        // too, so typed values appear; a card yields, for example, "A1|Goblet Squat|Sets: 3|...".
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * Returns the nth ExerciseView among prog_holder's direct children, counting from 0 and
     * skipping any other child views. n is decremented only on cards, so it reaches 0 on the
     * wanted card.
     */
    static ExerciseView card(ShowProgram phase, int n) {
        ViewGroup holder = phase.findViewById(R.id.prog_holder);
        for (int i = 0; i < holder.getChildCount(); i++)
            if (holder.getChildAt(i) instanceof ExerciseView && n-- == 0) return (ExerciseView) holder.getChildAt(i);
        throw new AssertionError("no card " + n);
    }

    @Test
    public void openingThePhaseShowsItsSectionsAndCards() throws Exception {
        ShowProgram phase = openProgram();
        String shown = texts(phase.findViewById(R.id.prog_holder));
        // The regex requires this order: Strength, then A1 and A2, then Core with B1. The whole
        // text is the assertion message, so a failure shows what was actually displayed.
        assertTrue(shown, shown.matches(".*Strength.*A1\\|Goblet Squat\\|Sets: 3\\|Reps: 10\\|.*A2\\|Romanian Deadlift\\|.*Core.*B1\\|Plank\\|.*Time: 45s.*"));
        assertEquals("Lower Body", ((Toolbar) phase.findViewById(R.id.progToolbar)).getTitle().toString());
        assertEquals("Phase 1 - Foundations", phase.getSupportActionBar().getTitle().toString());
        // Opening the phase also writes it to PTD_program_101.txt in internal files.
        assertTrue(new File(app.getFilesDir(), "PTD_program_101.txt").isFile());
    }

    @Test
    public void theWorkoutSpinnerSwitchesWorkoutsAndEventsWithTheirOverrides() throws Exception {
        ShowProgram phase = openProgram();
        Spinner workouts = phase.findViewById(R.id.prog_spinner);
        // Four entries; the one at index 3 is an event, chosen further down.
        assertEquals(4, workouts.getAdapter().getCount());

        // Switching workouts reloads asynchronously, so the test waits on the first card's text.
        workouts.setSelection(1);
        waitFor(() -> texts(card(phase, 0)).contains("Push-up"));
        assertEquals("Upper Body", ((Toolbar) phase.findViewById(R.id.progToolbar)).getTitle().toString());

        workouts.setSelection(3);
        waitFor(() -> texts(card(phase, 0)).contains("Goblet Squat"));
        String event = texts(card(phase, 0));
        // The event overrides the workout's defaults for the same exercise: 4 sets of 8 instead of
        // 3 of 10, plus rest and intensity values.
        assertTrue(event, event.contains("Sets: 4|Reps: 8|") && event.contains("Rest: 120|") && event.contains("Intensity: RPE 8|"));
        // An event's toolbar title ends with its time and workout name.
        assertTrue(((Toolbar) phase.findViewById(R.id.progToolbar)).getTitle().toString().endsWith(" - 18:00 - Lower Body"));
        // Selecting the event stores its id, 501, for the user.
        assertEquals(501, new PTDUser(app).getEventId());
    }

    @Test
    public void theWorkoutNoteAndThePhaseInstructionsOpenInInstNut() throws Exception {
        ShowProgram phase = openProgram();
        ((Toolbar) phase.findViewById(R.id.progToolbar)).getMenu().performIdentifierAction(R.id.view_note, 0);
        // The toolbar's view_note item opens InstNut with the workout name as title and its note
        // as text.
        InstNut note = Robolectric.buildActivity(InstNut.class, waitForStartedActivity()).setup().get();
        assertEquals("Lower Body", ((TextView) note.findViewById(R.id.instNutTitle)).getText().toString());
        assertEquals("Control the lowering phase.", ((TextView) note.findViewById(R.id.instNutData)).getText().toString());

        // The options menu exists only once the activity is set up; its menu_instructions item
        // opens InstNut with the phase instructions.
        Menu menu = shadowOf(phase).getOptionsMenu();
        phase.onOptionsItemSelected(menu.findItem(R.id.menu_instructions));
        InstNut instructions = Robolectric.buildActivity(InstNut.class, waitForStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.instructions), ((TextView) instructions.findViewById(R.id.instNutTitle)).getText().toString());
        assertEquals("Warm up for 10 minutes before each workout and keep a log of every session.",
                ((TextView) instructions.findViewById(R.id.instNutData)).getText().toString());
    }

    @Test
    public void downloadingThePhaseStoresItsMediaAndRecordsItForHome() throws Exception {
        ShowProgram phase = openProgram();
        ((Spinner) phase.findViewById(R.id.prog_spinner)).setSelection(1);
        // The download starts with the second workout selected. The stored files still include the
        // first workout's media, so the download is not limited to the workout shown.
        Menu menu = shadowOf(phase).getOptionsMenu();
        phase.onOptionsItemSelected(menu.findItem(R.id.menu_download));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MainActivity home = Robolectric.buildActivity(MainActivity.class).get();
        waitFor(() -> Arrays.asList(home.loadArray("recordProgramsFor21", app)).contains("101"));
        // downloadedClients lists user 21 and p101title keeps the phase title; home reads these
        // stored values offline.
        assertTrue(Arrays.asList(home.loadArray("downloadedClients", app)).contains("21"));
        assertEquals("Phase 1 - Foundations", app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).getString("p101title", ""));
        List<String> stored = Arrays.asList(new File(app.getExternalFilesDir(null), "PTDVideos").list());
        assertTrue(stored.toString(), stored.containsAll(Arrays.asList("vd1mlow.mp4", "vd1m_thumb.png", "vd4mlow.mp4", "vd3m_thumb.png",
                "vd2mlow.mp4", "cvd5.mp4", "cvd5_thumb_00001.png", "guide.pdf", "technique.mp4")));
        // No stored file name contains cvd6.
        assertFalse(stored.toString(), stored.toString().contains("cvd6"));
        // After the download the toolbar still shows the workout that was selected.
        assertEquals("Upper Body", ((Toolbar) phase.findViewById(R.id.progToolbar)).getTitle().toString());
        // The stored video has the same length as the source file, so it was saved whole.
        assertEquals(new File("stubs/server/media/technique.mp4").length(), new File(app.getExternalFilesDir(null), "PTDVideos/vd1mlow.mp4").length());
    }

    @Test
    public void theCardsPlayButtonOpensTheExerciseWithItsVideoAndRecords() throws Exception {
        ShowProgram phase = openProgram();
        card(phase, 0).findViewById(R.id.playExercise).performClick();
        Intent started = waitForStartedActivity();
        assertEquals(ShowExercise.class.getName(), started.getComponent().getClassName());
        ShowExercise exercise = Robolectric.buildActivity(ShowExercise.class, started).setup().get();
        assertEquals("Goblet Squat", exercise.getTitle().toString());
        // Online, the video URI is Constants.exerciseVideoPath plus the file name, not a stored
        // copy.
        assertEquals(Constants.exerciseVideoPath + "vd1mlow.mp4", shadowOf((VideoView) exercise.findViewById(R.id.exerciseVideo)).getVideoURIString());
        assertEquals("Keep your heels down.", ((TextView) exercise.findViewById(R.id.exerciseNote)).getText().toString());
        String shown = texts(exercise.findViewById(R.id.exerciseHolder));
        // The exercise holder shows the set targets and the last recorded weight, 42.5.
        assertTrue(shown, shown.contains("Sets: 3|Reps: 10|") && shown.contains("42.5"));
    }

    @Test
    public void aRecordWhosePostFailsIsQueuedFromTheCardAndTheExercise() throws Exception {
        ShowProgram phase = openProgram();
        // failingPosts replaces the screen's file helper, so record posts fail and the record is
        // queued in recordsToServer.
        phase.fileHelper = failingPosts(phase);
        saveFirstSet(card(phase, 0));
        // savingRecordsInProgress counts saves in flight; 0 means every save has finished, failed
        // ones included.
        waitFor(() -> phase.savingRecordsInProgress == 0);
        assertTrue(Arrays.toString(new FileHelper(app).loadArray("recordsToServer")), new FileHelper(app).loadArray("recordsToServer")[0].startsWith("recmaps1e"));
        assertEquals("There was a problem with your intenet connection", ShadowToast.getTextOfLatestToast());

        // The queue is emptied so that the second check sees only the exercise screen's entry.
        new FileHelper(app).saveArray(new String[0], "recordsToServer");
        card(phase, 0).findViewById(R.id.playExercise).performClick();
        ShowExercise exercise = Robolectric.buildActivity(ShowExercise.class, waitForStartedActivity()).setup().get();
        // ShowExercise has its own fileHelper, so it must be replaced the same way.
        exercise.fileHelper = failingPosts(exercise);
        saveFirstSet(exercise.exerciseView);
        waitFor(() -> exercise.savingRecordsInProgress == 0);
        assertTrue(new FileHelper(app).loadArray("recordsToServer")[0].startsWith("recmaps1e"));
    }

    /**
     * Types 45 into the field for set 1 (a set's field uses the set id as its view id), then taps
     * saveResults on the results toolbar.
     */
    private static void saveFirstSet(ExerciseView card) {
        ((EditText) card.findViewById(1)).setText("45");
        ((Toolbar) card.findViewById(R.id.resultsToolbar)).getMenu().performIdentifierAction(R.id.saveResults, 0);
    }

    @Test
    public void theTimerButtonShowsAndHidesTheTimer() throws Exception {
        ShowProgram phase = openProgram();
        View timer = phase.findViewById(R.id.timerView);
        phase.findViewById(R.id.fabTimer).performClick();
        assertEquals(View.VISIBLE, timer.getVisibility());
        phase.findViewById(R.id.fabTimer).performClick();
        // isShown is false whether the timer itself or one of its parents is hidden.
        assertFalse(timer.isShown());
    }
}
