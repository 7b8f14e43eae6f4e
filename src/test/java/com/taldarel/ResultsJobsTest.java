package com.taldarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.squareup.picasso.Picasso;
import com.taldarel.support.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ResultsJobsTest extends JobTest {

    @Before
    public void givePicassoAContext() {
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(app).build());
        } catch (IllegalStateException alreadySet) {
        }
    }

    /** Logs cara in and opens her results tracking sheet from the home screen's coaching spinner. */
    private ResultsTrackingSheet openSheet() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, logIn("cara@harbor.test", "cara-pass")).setup().get();
        Spinner coaching = home.findViewById(R.id.coaching_spinner);
        waitFor(() -> coaching.getAdapter() != null && coaching.getAdapter().getCount() > 0);
        int at = 0;
        while (!coaching.getAdapter().getItem(at).equals("Results Tracking")) at++;
        coaching.setSelection(at);
        Intent sheet = waitForStartedActivity();
        assertEquals(ResultsTrackingSheet.class.getName(), sheet.getComponent().getClassName());
        return loadSheet(sheet);
    }

    private ResultsTrackingSheet loadSheet(Intent intent) throws Exception {
        ResultsTrackingSheet sheet = Robolectric.buildActivity(ResultsTrackingSheet.class, intent).setup().get();
        waitFor(() -> sheet.contentView.getChildCount() == 5);
        return sheet;
    }

    private static ExerciseView row(ResultsTrackingSheet sheet, String name) {
        for (int i = 0; i < sheet.contentView.getChildCount(); i++) {
            ExerciseView row = (ExerciseView) sheet.contentView.getChildAt(i);
            if (((TextView) row.findViewById(R.id.exerciseName)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    private static List<String> lastRecords(ExerciseView row) {
        return texts(row.findViewById(R.id.lastResultsFlow));
    }

    private static void tapToolbar(ExerciseView row, int item) {
        ((Toolbar) row.findViewById(R.id.resultsToolbar)).getMenu().performIdentifierAction(item, 0);
    }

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
        assertEquals("[Weight: 42.5 kg, Reps: 10 reps]", lastRecords(squat).toString());
        assertEquals("Felt strong, depth improving.", ((TextView) squat.findViewById(R.id.lastNote)).getText().toString());
        assertEquals("[Time: 45s]", lastRecords(row(sheet, "Plank")).toString());

        setWifi(false);
        ResultsTrackingSheet offline = loadSheet(sheet.getIntent());
        assertEquals("[Heart Rate: 61 bpm]", lastRecords(row(offline, "Resting Heart Rate")).toString());
        row(offline, "Body Fat (7-site)");
        row(offline, "Band Pull-apart (Tara's)");
    }

    @Test
    public void recordsAndNotesSaveOnlineAndQueueOffline() throws Exception {
        ResultsTrackingSheet sheet = openSheet();
        ExerciseView plank = row(sheet, "Plank");
        plank.findViewById(R.id.moreArrow).performClick();
        plank.findViewById(3).performClick();
        SecondsTimePickerDialog picker = (SecondsTimePickerDialog) ShadowDialog.getLatestDialog();
        SecondsTimePicker time = (SecondsTimePicker) picker.findViewById(R.id.timePicker);
        time.setCurrentMinute(1);
        time.setCurrentSecond(5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> field(plank, 3).equals("1m 5s"));
        ((EditText) plank.findViewById(R.id.notesEditText)).setText("Held steady");
        tapToolbar(plank, R.id.saveResults);

        ExerciseView bodyFat = row(sheet, "Body Fat (7-site)");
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
        String day = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        FileHelper files = new FileHelper(app);
        assertArrayEquals(new String[]{"recmaps4e0extra2d" + day, "notemape0extra2d" + day}, files.loadArray("recordsToServer"));
        Map<String, String> queued = files.readMapFromFile("recmaps4e0extra2d" + day);
        assertEquals("saveTrackingRecord", queued.get("rtype"));
        assertEquals("58", queued.get("record"));
        assertEquals("After coffee", files.readMapFromFile("notemape0extra2d" + day).get("content"));

        setWifi(true);
        ResultsTrackingSheet next = loadSheet(sheet.getIntent());
        assertEquals("[Time: 1m 5s]", lastRecords(row(next, "Plank")).toString());
        assertEquals("Held steady", ((TextView) row(next, "Plank").findViewById(R.id.lastNote)).getText().toString());
        assertTrue(lastRecords(row(next, "Body Fat (7-site)")).contains("Body Fat Percentage: " + percent + " %"));
        assertEquals("[Heart Rate: 58 bpm]", lastRecords(row(next, "Resting Heart Rate")).toString());
        assertEquals("After coffee", ((TextView) row(next, "Resting Heart Rate").findViewById(R.id.lastNote)).getText().toString());
    }

    @Test
    public void resultsScreenChartsNotesAndRecordsWithAxisAndDatePickers() throws Exception {
        ExerciseView squat = row(openSheet(), "Goblet Squat");
        squat.findViewById(R.id.moreArrow).performClick();
        tapToolbar(squat, R.id.drawChart);
        Intent intent = waitForStartedActivity();
        assertEquals("has", intent.getStringExtra("hasRecordsets"));
        ResultsMain results = Robolectric.buildActivity(ResultsMain.class, intent).setup().get();
        ResultsChartFragment chart = results.resultsChartFragment;
        waitFor(() -> data(chart) != null && data(chart).getDataSets().size() == 2);

        LineDataSet weight = data(chart).getDataSets().get(0);
        assertEquals("Weight kg", weight.getLabel());
        assertEquals(42.5f, weight.getYVals().get(3).getVal(), 0f);
        assertEquals("Reps reps", data(chart).getDataSets().get(1).getLabel());
        assertEquals("40.0", chart.chartHolder.getAxisLeft().getValueFormatter().getFormattedValue(40f, null));
        assertEquals("8", chart.chartHolder.getAxisRight().getValueFormatter().getFormattedValue(8f, null));

        chart.chartToolbar.getMenu().performIdentifierAction(R.id.pickYAxisLeft, 0);
        AlertDialog axis = (AlertDialog) ShadowDialog.getLatestDialog();
        axis.getListView().performItemClick(null, 1, 1);
        assertEquals("Reps reps", data(chart).getDataSets().get(0).getLabel());

        chart.chartToolbar.getMenu().performIdentifierAction(R.id.choose_date, 0);
        pickDate(-30);
        pickDate(-10);
        LineData range = data(chart);
        assertEquals(15, range.getXVals().length);
        assertEquals(3, range.getDataSets().get(0).getYVals().size());

        results.findViewById(R.id.tabs);
        ((android.support.design.widget.TabLayout) results.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor(() -> results.resultsNotesFragment.getView() != null);
        assertEquals(1, results.resultsNotesFragment.notesHolder.getChildCount());
        assertEquals("Felt strong, depth improving.",
                ((TextView) results.resultsNotesFragment.notesHolder.getChildAt(0).findViewById(R.id.noteContent)).getText().toString());
        ((android.support.design.widget.TabLayout) results.findViewById(R.id.tabs)).getTabAt(2).select();
        waitFor(() -> results.resultsRecordsFragment.getView() != null);
        ViewGroup records = results.resultsRecordsFragment.recordsHolder;
        assertEquals(4, records.getChildCount());
        assertEquals("[Weight: 37.5 kg, Reps: 8 reps]", texts(records.getChildAt(0).findViewById(R.id.recordsFlow)).toString());
    }

    private static LineData data(ResultsChartFragment chart) {
        return ReflectionHelpers.getField(chart.chartHolder, "mData");
    }

    private static void pickDate(int daysFromToday) throws Exception {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }
}
