/*
 * Tests the results tracking sheet, and the results screen with its chart, notes and records tabs.
 * Rows are found by exercise name in the sheet's contentView, and each set's input field uses the
 * set id as its view id. Tests switch between online and offline with setWifi, make posts fail
 * with failingPosts, and read the recordsToServer queue to see what is waiting to be sent. Chart
 * data is read by reflection, and a cached reply written to a resultsexerciseId file lets results
 * open offline with chosen record sets and records.
 */
package com.taldarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResultsJobsTest extends JobTest {

    /** Logs cara in and opens her results tracking sheet from the home screen's coaching spinner. */
    private ResultsTrackingSheet openSheet() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, logIn("cara@harbor.test", "cara-pass")).setup().get();
        Spinner coaching = home.findViewById(R.id.coaching_spinner);
        // The coaching spinner fills only after the logged-in data loads, so the test waits for a
        // non-empty adapter.
        waitFor(() -> coaching.getAdapter() != null && coaching.getAdapter().getCount() > 0);
        int at = 0;
        while (!coaching.getAdapter().getItem(at).equals("Results Tracking")) at++;
        coaching.setSelection(at);
        Intent sheet = waitForStartedActivity();
        assertEquals(ResultsTrackingSheet.class.getName(), sheet.getComponent().getClassName());
        // The sheet is built from the intent that home started, just as the system would do.
        return loadSheet(sheet);
    }

    private ResultsTrackingSheet loadSheet(Intent intent) throws Exception {
        ResultsTrackingSheet sheet = Robolectric.buildActivity(ResultsTrackingSheet.class, intent).setup().get();
        // The sheet counts as loaded at exactly five rows, the number of tracked items in the test
        // data.
        waitFor(() -> sheet.contentView.getChildCount() == 5);
        return sheet;
    }

    /**
     * Casts every child to ExerciseView, so contentView must hold only rows. The exerciseName text
     * is matched exactly.
     */
    private static ExerciseView row(ResultsTrackingSheet sheet, String name) {
        for (int i = 0; i < sheet.contentView.getChildCount(); i++) {
            ExerciseView row = (ExerciseView) sheet.contentView.getChildAt(i);
            if (((TextView) row.findViewById(R.id.exerciseName)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        // Every child must be a TextView, as in the records flow layouts.
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    private static List<String> lastRecords(ExerciseView row) {
        return texts(row.findViewById(R.id.lastResultsFlow));
    }

    private static void tapToolbar(ExerciseView row, int item) {
        ((Toolbar) row.findViewById(R.id.resultsToolbar)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Set fields use the set id as their view id, so set 2 is findViewById(2).
     */
    private static void type(ExerciseView row, int setId, String value) {
        ((EditText) row.findViewById(setId)).setText(value);
    }

    private static String field(ExerciseView row, int setId) {
        return ((EditText) row.findViewById(setId)).getText().toString();
    }

    @Test
    public void trackingSheetShowsARowPerItemAndOfflineFromTheCache() throws Exception {
        ResultsTrackingSheet sheet = openSheet();
        ExerciseView squat = row(sheet, "Goblet Squat");
        // Last records read "name: value unit" in set order.
        assertEquals("[Weight: 42.5 kg, Reps: 10 reps]", lastRecords(squat).toString());
        assertEquals("Felt strong, depth improving.", ((TextView) squat.findViewById(R.id.lastNote)).getText().toString());
        assertEquals("[Time: 45s]", lastRecords(row(sheet, "Plank")).toString());

        setWifi(false);
        // With wifi off, the same intent reloads the sheet from its cached data.
        ResultsTrackingSheet offline = loadSheet(sheet.getIntent());
        assertEquals("[Heart Rate: 61 bpm]", lastRecords(row(offline, "Resting Heart Rate")).toString());
        // Calling row() is the check itself: it throws when the row is missing.
        row(offline, "Body Fat (7-site)");
        row(offline, "Band Pull-apart (Tara's)");
    }

    @Test
    public void aSetTheLastSessionLacksStillGetsItsField() throws Exception {
        setWifi(false);
        JSONArray sets = new JSONArray()
                .put(new JSONObject().put("set_id", "1").put("name", "Weight").put("units", "kg").put("units_id", "1"))
                .put(new JSONObject().put("set_id", "2").put("name", "Reps").put("units", "reps").put("units_id", "2"));
        // A standalone row built on a sheet's context; it is never added to the sheet.
        ExerciseView row = new ExerciseView(Robolectric.buildActivity(ResultsTrackingSheet.class).setup().get());
        row.setOnTrackingResults(true);
        // The last session has only set 1. Set 2 still gets an entry, with an empty value ("Reps:
        // reps"), and an empty input field.
        row.setRecordsFromJSON(new JSONObject().put("time", "1772442000").put("time_string", "Mon Mar 02 2026 09:00:00 AM")
                .put("records", new JSONObject().put("1", new JSONObject().put("record", "40"))), sets);
        assertEquals("[Weight: 40 kg, Reps:  reps]", lastRecords(row).toString());
        assertEquals("", field(row, 2));
    }

    @Test
    public void recordsAndNotesSaveOnlineAndQueueOffline() throws Exception {
        ResultsTrackingSheet sheet = openSheet();
        ExerciseView plank = row(sheet, "Plank");
        // The more arrow reveals the other controls. Set 3, the plank's time, opens a minutes and
        // seconds picker instead of taking typed text.
        plank.findViewById(R.id.moreArrow).performClick();
        plank.findViewById(3).performClick();
        SecondsTimePickerDialog picker = (SecondsTimePickerDialog) ShadowDialog.getLatestDialog();
        SecondsTimePicker time = (SecondsTimePicker) picker.findViewById(R.id.timePicker);
        time.setCurrentMinute(1);
        time.setCurrentSecond(5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 1 minute and 5 seconds is written back as "1m 5s".
        waitFor(() -> field(plank, 3).equals("1m 5s"));
        ((EditText) plank.findViewById(R.id.notesEditText)).setText("Held steady");
        tapToolbar(plank, R.id.saveResults);

        ExerciseView bodyFat = row(sheet, "Body Fat (7-site)");
        // Skinfold sets 11 to 17 each get 10 and weight set 10 gets 60. The computed percent in
        // set 20 is read before saving so it can be compared after reloading.
        for (int set = 11; set <= 17; set++) type(bodyFat, set, "10");
        type(bodyFat, 10, "60");
        String percent = field(bodyFat, 20);
        tapToolbar(bodyFat, R.id.saveResults);
        waitFor(() -> sheet.savingRecordsInProgress == 0);

        setWifi(false);
        ExerciseView heart = row(sheet, "Resting Heart Rate");
        type(heart, 4, "58");
        ((EditText) heart.findViewById(R.id.notesEditText)).setText("After coffee");
        tapToolbar(heart, R.id.saveResults);
        type(row(sheet, "Band Pull-apart (Tara's)"), 2, "15");
        tapToolbar(row(sheet, "Band Pull-apart (Tara's)"), R.id.saveResults);
        // Queue keys end with today's date as yyyyMMdd, so the expected keys are built with the
        // same format.
        String day = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        FileHelper files = new FileHelper(app);
        // Entries follow save order: the heart rate record, its note, then the band row's record.
        // Each key also names a file holding that entry's map.
        assertArrayEquals(new String[]{"recmaps4e0extra2d" + day, "notemape0extra2d" + day, "recmaps2e0exercise0d" + day},
                files.loadArray("recordsToServer"));
        Map<String, String> queued = files.readMapFromFile("recmaps4e0extra2d" + day);
        assertEquals("saveTrackingRecord", queued.get("rtype"));
        assertEquals("58", queued.get("record"));
        assertEquals("After coffee", files.readMapFromFile("notemape0extra2d" + day).get("content"));

        setWifi(true);
        // Back online, the reload shows the offline saves as last records, so the queued entries
        // have reached the server by then.
        ResultsTrackingSheet next = loadSheet(sheet.getIntent());
        assertEquals("[Time: 1m 5s]", lastRecords(row(next, "Plank")).toString());
        assertEquals("Held steady", ((TextView) row(next, "Plank").findViewById(R.id.lastNote)).getText().toString());
        assertTrue(lastRecords(row(next, "Body Fat (7-site)")).contains("Body Fat Percentage: " + percent + " %"));
        assertEquals("[Heart Rate: 58 bpm]", lastRecords(row(next, "Resting Heart Rate")).toString());
        assertEquals("After coffee", ((TextView) row(next, "Resting Heart Rate").findViewById(R.id.lastNote)).getText().toString());
        assertEquals("[Reps: 15 reps]", lastRecords(row(next, "Band Pull-apart (Tara's)")).toString());
        // The last date label uses the "EEE d MMM yy" format, here today's date.
        assertEquals("LAST: " + new SimpleDateFormat("EEE d MMM yy").format(Calendar.getInstance().getTime()),
                ((TextView) row(next, "Band Pull-apart (Tara's)").findViewById(R.id.lastDate)).getText().toString());
    }

    @Test
    public void aSaveWhosePostFailsIsQueuedForLater() throws Exception {
        ResultsTrackingSheet sheet = openSheet();
        // With posts failing, both records and the note are queued in save order, and the
        // connection toast is shown.
        sheet.fileHelper = failingPosts(sheet);
        ExerciseView squat = row(sheet, "Goblet Squat");
        type(squat, 1, "45");
        type(squat, 2, "6");
        ((EditText) squat.findViewById(R.id.notesEditText)).setText("New belt");
        tapToolbar(squat, R.id.saveResults);
        waitFor(() -> sheet.savingRecordsInProgress == 0);
        String day = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        assertArrayEquals(new String[]{"recmaps1e0exercise0d" + day, "recmaps2e0exercise0d" + day, "notemape0exercise0d" + day},
                new FileHelper(app).loadArray("recordsToServer"));
        assertEquals("There was a problem with your intenet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsScreenChartsNotesAndRecordsWithAxisAndDatePickers() throws Exception {
        ExerciseView squat = row(openSheet(), "Goblet Squat");
        squat.findViewById(R.id.moreArrow).performClick();
        // drawChart opens ResultsMain with hasRecordsets set to "has".
        tapToolbar(squat, R.id.drawChart);
        Intent intent = waitForStartedActivity();
        assertEquals("has", intent.getStringExtra("hasRecordsets"));
        ResultsMain results = Robolectric.buildActivity(ResultsMain.class, intent).setup().get();
        ResultsChartFragment chart = results.resultsChartFragment;
        // The chart is filled asynchronously and has one data set per record set: weight and reps.
        waitFor(() -> data(chart) != null && data(chart).getDataSets().size() == 2);

        LineDataSet weight = data(chart).getDataSets().get(0);
        assertEquals("Weight kg", weight.getLabel());
        assertEquals(42.5f, weight.getYVals().get(3).getVal(), 0f);
        assertEquals("Reps reps", data(chart).getDataSets().get(1).getLabel());
        // The left axis shows one decimal for weight (40.0), the right axis whole numbers for reps
        // (8).
        assertEquals("40.0", chart.chartHolder.getAxisLeft().getValueFormatter().getFormattedValue(40f, null));
        assertEquals("8", chart.chartHolder.getAxisRight().getValueFormatter().getFormattedValue(8f, null));

        chart.chartToolbar.getMenu().performIdentifierAction(R.id.pickYAxisLeft, 0);
        AlertDialog axis = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking item 1 in the left-axis dialog moves reps to the left axis and to data set 0.
        axis.getListView().performItemClick(null, 1, 1);
        assertEquals("Reps reps", data(chart).getDataSets().get(0).getLabel());

        chart.chartToolbar.getMenu().performIdentifierAction(R.id.choose_date, 0);
        // The date action opens one dialog for the start date and another for the end date; the
        // range of 30 to 10 days ago gives 15 x values and 3 weight points.
        pickDate(-30);
        pickDate(-10);
        LineData range = data(chart);
        assertEquals(15, range.getXVals().length);
        assertEquals(3, range.getDataSets().get(0).getYVals().size());
        chart.chartToolbar.getMenu().performIdentifierAction(R.id.choose_date, 0);
        // No records fall between 6 days and 1 day ago, so the chart has no x values.
        pickDate(-6);
        pickDate(-1);
        assertEquals(0, data(chart).getXVals().length);

        TabLayout tabs = results.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        waitFor(() -> results.resultsNotesFragment.getView() != null);
        // The notes tab (index 1) holds the one note; the records tab (index 2) lists four saves,
        // the first being 37.5 kg and 8 reps.
        assertEquals(1, results.resultsNotesFragment.notesHolder.getChildCount());
        assertEquals("Felt strong, depth improving.",
                ((TextView) results.resultsNotesFragment.notesHolder.getChildAt(0).findViewById(R.id.noteContent)).getText().toString());
        tabs.getTabAt(2).select();
        waitFor(() -> results.resultsRecordsFragment.getView() != null);
        ViewGroup records = results.resultsRecordsFragment.recordsHolder;
        assertEquals(4, records.getChildCount());
        assertEquals("[Weight: 37.5 kg, Reps: 8 reps]", texts(records.getChildAt(0).findViewById(R.id.recordsFlow)).toString());
    }

    @Test
    public void resultsKeepEveryRecordAndTheWholeDaysOfTheRange() throws Exception {
        setWifi(false);
        // Timestamps use the server's English date format, in the form time_string carries.
        SimpleDateFormat server = new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aaa", Locale.ENGLISH);
        // Pairs of weight and reps, one per save: the first has an empty weight and the fourth has
        // no reps entry at all.
        String[][] saved = {{"", "8"}, {"40", "8"}, {"42", "10"}, {"44", null}, {"46", "12"}};
        // Saved at midnight, the first with no weight and the fourth before the reps set was added.
        JSONArray records = new JSONArray();
        for (int i = 0; i < saved.length; i++) {
            Calendar midnight = Calendar.getInstance();
            // Save i lands i - 9 days from today, at midnight: from day -9 to day -5.
            midnight.add(Calendar.DAY_OF_MONTH, i - 9);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            JSONObject entries = new JSONObject().put("1", new JSONObject().put("record", saved[i][0]).put("record_id", "1"));
            if (saved[i][1] != null) entries.put("2", new JSONObject().put("record", saved[i][1]).put("record_id", "2"));
            records.put(new JSONObject().put("time_string", server.format(midnight.getTime())).put("save_time", String.valueOf(i))
                    .put("records", entries));
        }
        JSONArray sets = new JSONArray()
                .put(new JSONObject().put("name", "Weight").put("units", "kg").put("set_id", "1").put("units_id", "1"))
                .put(new JSONObject().put("name", "Reps").put("units", "reps").put("set_id", "2").put("units_id", "2"));
        ResultsMain results = openCachedResults("Goblet Squat", "1", sets, records);
        ResultsChartFragment chart = results.resultsChartFragment;
        LineDataSet weight = data(chart).getDataSets().get(0);
        assertEquals("Weight kg", weight.getLabel());
        // The first save has an empty weight, so it has no weight point, leaving 4 points from 40
        // to 46. The left axis starts at 39.
        assertEquals(4, weight.getYVals().size());
        assertEquals(39f, chart.chartHolder.getAxisLeft().getAxisMinimum(0f), 0f);

        chart.chartToolbar.getMenu().performIdentifierAction(R.id.choose_date, 0);
        // The range -8 to -5 holds saves 1 to 4, made at midnight on the first and last days too;
        // all 4 weight points (40, 42, 44, 46) stay, so whole days count.
        pickDate(-8);
        pickDate(-5);
        assertEquals(4, data(chart).getDataSets().get(0).getYVals().size());

        ((TabLayout) results.findViewById(R.id.tabs)).getTabAt(2).select();
        waitFor(() -> results.resultsRecordsFragment.getView() != null);
        // The records tab lists all five saves, the one with no weight included.
        assertEquals(5, results.resultsRecordsFragment.recordsHolder.getChildCount());
    }

    /** Opens an exercise's results from its cached reply, holding these record sets and records, once the chart is drawn. */
    private ResultsMain openCachedResults(String title, String id, JSONArray sets, JSONArray records) throws Exception {
        // The file name joins the extra type and the id, matching the extras set below. Its errors
        // and notes arrays are empty.
        new FileHelper(app).writeToFile(new JSONObject().put("errors", new JSONArray()).put("recordsets", sets)
                .put("notes", new JSONArray()).put("records", records).toString(), "resultsexerciseId" + id + ".txt");
        Intent intent = new Intent(app, ResultsMain.class).putExtra("backTo", "tracking").putExtra("extraExerciseType", "exerciseId")
                .putExtra("title", title).putExtra("theId", id).putExtra("hasRecordsets", "has");
        ResultsMain results = Robolectric.buildActivity(ResultsMain.class, intent).setup().get();
        waitFor(() -> data(results.resultsChartFragment) != null);
        return results;
    }

    /**
     * Reads the chart view's mData field by reflection; it is null until the chart has data.
     */
    private static LineData data(ResultsChartFragment chart) {
        return ReflectionHelpers.getField(chart.chartHolder, "mData");
    }

    /**
     * Moves the latest date dialog to today plus the offset and confirms it. Called in pairs, for
     * the start date and then the end date.
     */
    private static void pickDate(int daysFromToday) throws Exception {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }
    /** A body-fat row set up as the tracking sheet sets one up, for a client of the given sex aged 30. */
    private ExerciseView bodyFatRow(String sex) throws Exception {
        Calendar born = Calendar.getInstance();
        born.set(born.get(Calendar.YEAR) - 30, Calendar.JANUARY, 1);
        JSONArray sets = new JSONArray();
        String[] names = {"Weight", "Triceps", "Chest", "Sub Scapular", "Mid Axillary", "Abdominal", "Suprailliac", "Thigh",
                "Fat Mass", "Lean Mass", "Body Fat Percentage"};
        // Set ids run from 10 to 20: 10 is weight, 11 to 17 are the seven skinfolds, then 18 fat
        // mass, 19 lean mass and 20 body fat percentage.
        for (int i = 0; i < names.length; i++)
            sets.put(new JSONObject().put("set_id", String.valueOf(10 + i)).put("name", names[i]).put("units", "mm").put("units_id", "5"));
        ExerciseView row = new ExerciseView(Robolectric.buildActivity(ResultsTrackingSheet.class).setup().get());
        // Preset "bf" takes the sex, and the birth date in epoch seconds, for the calculation.
        row.setPresetId("bf", new JSONObject().put("sex", sex).put("dob", String.valueOf(born.getTimeInMillis() / 1000)));
        row.setType("extra");
        row.setOnTrackingResults(true);
        // Time "0" and no records give the row an empty last session.
        row.setRecordsFromJSON(new JSONObject().put("time", "0"), sets);
        return row;
    }

    @Test
    public void bodyFatFiguresFollowTheSevenSkinfoldsSexAndAge() throws Exception {
        setWifi(false);
        int[] skinfolds = {10, 12, 14, 16, 18, 20, 10};
        for (String[] expected : new String[][]{{"m", "11.8", "68.2", "14.8"}, {"f", "16.2", "63.8", "20.3"}}) {
            ExerciseView row = bodyFatRow(expected[0]);
            for (int i = 0; i < skinfolds.length; i++) type(row, 11 + i, String.valueOf(skinfolds[i]));
            // The figures stay empty until the weight is typed, even with every skinfold filled.
            assertEquals("", field(row, 20));
            type(row, 10, "80");
            // For men, 14.8% of 80 kg is 11.84, shown as 11.8 kg fat and 68.2 kg lean. For women,
            // 20.3% gives 16.2 and 63.8.
            assertEquals(expected[0], expected[1] + " " + expected[2] + " " + expected[3],
                    field(row, 18) + " " + field(row, 19) + " " + field(row, 20));
            // The computed percentage field cannot be edited.
            assertFalse(row.findViewById(20).isEnabled());
        }
    }

    @Test
    public void timeRecordsAreChartedInSecondsWithTimeLabels() throws Exception {
        setWifi(false);
        JSONArray records = new JSONArray();
        String[] holds = {"1m 5s", "1m 30s", "1h 2m 3s"};
        SimpleDateFormat server = new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aaa", Locale.ENGLISH);
        for (int i = 0; i < holds.length; i++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, i - 3);
            records.put(new JSONObject().put("time_string", server.format(day.getTime())).put("save_time", String.valueOf(i))
                    .put("records", new JSONObject().put("3", new JSONObject().put("record", holds[i]).put("record_id", "1"))
                            .put("9", new JSONObject().put("record", "30s").put("record_id", "2"))));
        }
        JSONArray sets = new JSONArray()
                .put(new JSONObject().put("name", "Hold").put("units", "Time").put("set_id", "3").put("units_id", "3"))
                .put(new JSONObject().put("name", "Rest").put("units", "Time").put("set_id", "9").put("units_id", "3"));
        ResultsChartFragment chart = openCachedResults("Plank", "3", sets, records).resultsChartFragment;

        assertEquals(1, data(chart).getDataSets().size());
        // Only one data set is drawn and the right axis is disabled.
        assertFalse(chart.chartHolder.getAxisRight().isEnabled());
        LineDataSet hold = data(chart).getDataSets().get(0);
        List<Float> seconds = new ArrayList<>();
        for (Entry e : hold.getYVals()) seconds.add(e.getVal());
        // Times are charted in seconds: 1m 5s = 65, 1m 30s = 90, 1h 2m 3s = 3600 + 120 + 3 = 3723.
        assertEquals("[65.0, 90.0, 3723.0]", seconds.toString());
        // Both the axis and the data set formatters turn seconds back into time labels.
        assertEquals("1h 2m 3s", chart.chartHolder.getAxisLeft().getValueFormatter().getFormattedValue(3723f, null));
        assertEquals("1m 30s", hold.getValueFormatter().getFormattedValue(90f, hold.getYVals().get(1), 0, null));
    }
}
