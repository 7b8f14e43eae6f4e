/*
 * Draws a line chart of per-day record values for up to two recordsets, one on each Y axis,
 * limited to a chosen date range. updateFromMain parses recordset and record JSON into the
 * recordsets and records lists. showChart then picks default axes with defaultAxisUnit and calls
 * drawChart when either axis has more than two chartable points. drawChart builds the day labels,
 * padded axis bounds and line sets, then rebuilds the toolbar so the axis-picker items match the
 * number of sets drawn. The toolbar opens chained start/end date pickers or a per-axis recordset
 * list, and both redraw through drawChart using the shared startDate, endDate, y1PickerRecordset
 * and y2PickerRecordset fields.
 */
package com.taldarel;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.taldarel.support.EnhancedMenuInflater;
import com.taldarel.support.Helper;
import com.taldarel.support.Record;
import com.taldarel.support.RecordEntry;
import com.taldarel.support.Recordset;
import com.taldarel.support.SplitToolbar;
import com.taldarel.support.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsChartFragment extends Fragment {
    /**
     * Views are bound in onCreateView and are null before it runs, which is why updateFromMain
     * checks getView before drawing.
     */
    ViewGroup noDataMessage;
    ViewGroup chartLayout;
    LineChart chartHolder;
    SplitToolbar chartToolbar;
    Context mContext;
    TimeHelper timeHelper = new TimeHelper();
    /**
     * updateRecords builds one entry per recordset in this list, so updateRecordSets must run
     * first for records to carry entries for the current sets.
     */
    ArrayList<Recordset> recordsets = new ArrayList<>();
    ArrayList<Record> records = new ArrayList<>();

    /**
     * The recordsets last shown on each axis; the pickers change one side and redraw with the
     * other side's previous choice, and drawChart stores what it draws here.
     */
    Recordset y1PickerRecordset;
    Recordset y2PickerRecordset;

    /**
     * Sets with more entries than this, e.g. 11 points, are drawn without value labels or circles.
     */
    int numEntriesValsOff = 10;

    CustomColors colors;

    /**
     * The start date defaults to 1 January 1971 and the end date to 1 January 2037, so before the
     * user picks a range every record with a later time is inside it.
     */
    StartEndDate startDate = new StartEndDate("start");
    StartEndDate endDate = new StartEndDate("end");
    /**
     * Only used as the day the start picker opens on; drawChart replaces it with the first chart
     * day while the start date is still the default.
     */
    StartEndDate firstDate = new StartEndDate("start");

    /**
     * Count of line sets in the last drawn chart; the toolbar shows the left-axis item only when
     * it is at least 1 and the right-axis item only when it is at least 2.
     */
    int numDataSets = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as the context for the colors, dialogs and date pickers created
        // later.
        mContext = getActivity();
        colors = new CustomColors(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.results_chart_layout, container, false);

        noDataMessage = (ViewGroup) view.findViewById(R.id.noDataMessage);
        chartLayout = (ViewGroup) view.findViewById(R.id.chartLayout);
        chartHolder = (LineChart) view.findViewById(R.id.chartHolder);
        chartToolbar = (SplitToolbar) view.findViewById(R.id.chartToolbar);
        // numDataSets is still 0 on the first build, so the axis items only appear once drawChart
        // has drawn sets and rebuilt the toolbar.
        setUpToolbar();
        showChart(startDate, endDate);
        return view;
    }

    public void setUpToolbar() {
        // Cleared first because this runs again after every draw; without it the inflated and
        // added items would pile up.
        chartToolbar.getMenu().clear();
        EnhancedMenuInflater.inflate(chartToolbar, true);


        if (numDataSets > 0) {
            // Orders 3 and 8 place the two axis items among the inflated menu items.
            chartToolbar.getMenu().add(0, R.id.pickYAxisLeft, 3, R.string.left_axis).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (numDataSets > 1) {
            chartToolbar.getMenu().add(0, R.id.pickYAxisRight, 8, R.string.right_axis).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        chartToolbar.setContentInsetsAbsolute(0,0);
        // Unknown item ids return false so the click is left for other handlers.
        chartToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.choose_date) {
                    chooseDataRange();
                    return true;
                } else if (item.getItemId() == R.id.pickYAxisLeft) {
                    pickYAxisPressed("left");
                    return true;
                } else if (item.getItemId() == R.id.pickYAxisRight) {
                    pickYAxisPressed("right");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds the same menu and click handling as setUpToolbar, but gives each action item an equal
     * share of the screen width.
     */
    public void setupEvenlyDistributedToolbar() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        chartToolbar.getMenu().clear();
        chartToolbar.inflateMenu(R.menu.chart_toolbar);
        if (numDataSets > 0) {
            chartToolbar.getMenu().add(0, R.id.pickYAxisLeft, 3, R.string.left_axis).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (numDataSets > 1) {
            chartToolbar.getMenu().add(0, R.id.pickYAxisRight, 8, R.string.right_axis).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        chartToolbar.setContentInsetsAbsolute(10,10);
        int childCount = chartToolbar.getChildCount();
        int screenWidth = outMetrics.widthPixels;
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(screenWidth, Toolbar.LayoutParams.WRAP_CONTENT);

        // Each ViewGroup child of the toolbar is stretched to full screen width and its action
        // item views get an equal slice; e.g. 1080 px across 4 children gives each 270 px.
        for (int x = 0; x < childCount; x++) {
            View thisChild = chartToolbar.getChildAt(x);
            if (thisChild instanceof ViewGroup) {
                thisChild.setLayoutParams(lp);
                ViewGroup vg = (ViewGroup) thisChild;
                int grandChildCount = vg.getChildCount();
                int viewWidth = screenWidth / grandChildCount;
                ActionMenuView.LayoutParams grandLP = new ActionMenuView.LayoutParams(viewWidth, Toolbar.LayoutParams.WRAP_CONTENT);
                for (int y = 0; y < grandChildCount; y++) {
                    View grandChild = vg.getChildAt(y);
                    if (grandChild instanceof ActionMenuItemView) {
                        grandChild.setLayoutParams(grandLP);
                    }
                }
            }
        }

        chartToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.choose_date) {
                    chooseDataRange();
                    return true;
                } else if (item.getItemId() == R.id.pickYAxisLeft) {
                    pickYAxisPressed("left");
                    return true;
                } else if (item.getItemId() == R.id.pickYAxisRight) {
                    pickYAxisPressed("right");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Opens on firstDate, so after a draw the start picker begins at the first chart day; months
     * are 0-based as in Calendar.
     */
    public void chooseDataRange() {
        int year = firstDate.getYear();
        int month = firstDate.getMonth();
        int day = firstDate.getDay();

        DatePickerDialog startDialog = new DatePickerDialog(mContext, startDateListener, year, month, day);
        startDialog.setTitle("Start date");
        startDialog.show();
    }

    /**
     * Stores the chosen start day, then chains straight into the end-date picker; the chart is
     * only redrawn once the end date is set.
     */
    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            startDate = new StartEndDate("start");
            startDate.setYear(year);
            startDate.setMonth(month);
            startDate.setDay(day);
            StartEndDate endingDate = new StartEndDate("end");
            // While the end bound lies beyond this fixed cut-off the end picker opens on today;
            // otherwise it opens on the current end date.
            if (endDate.getTimestamp() > 2114120417) {
                Calendar calendar = Calendar.getInstance();
                endingDate.setYear(calendar.get(Calendar.YEAR));
                endingDate.setMonth(calendar.get(Calendar.MONTH));
                endingDate.setDay(calendar.get(Calendar.DAY_OF_MONTH));
            } else {
                // Only read here for its day fields; endDate itself is replaced by
                // EndDateListener.
                endingDate = endDate;
            }
            int yr = endingDate.getYear();
            int mn = endingDate.getMonth();
            int dy = endingDate.getDay();

            Dialog endDialog = new DatePickerDialog(mContext, EndDateListener, yr, mn, dy);
            endDialog.setTitle("End date");
            endDialog.show();
        }
    };

    private DatePickerDialog.OnDateSetListener EndDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // A fresh end date is built so the previous one is left untouched, then the chart is
            // redrawn with the current axis picks, which may be null and are skipped by drawChart.
            endDate = new StartEndDate("end");
            endDate.setYear(year);
            endDate.setMonth(month);
            endDate.setDay(day);
            drawChart(y1PickerRecordset, y2PickerRecordset, startDate, endDate);
        }
    };

    /**
     * Returns a new date from the first day label while the given date still has the default start
     * year (1971 or earlier); otherwise it returns the given object itself.
     */
    private StartEndDate setFirstDate(String[] dateStrings, StartEndDate firstDate) {
        StartEndDate returnDate = new StartEndDate("start");
        if (firstDate.getYear() <= 1971) {
            String ds = dateStrings[0];
            int firstTimestamp = timeHelper.shortDateToTimestamp(ds);
            returnDate.setFromTimestamp(firstTimestamp);
        } else {
            returnDate = firstDate;
        }
        return returnDate;
    }

    public void pickYAxisPressed(final String side) {
        // Names are listed in recordsets order so the clicked index maps straight back to
        // recordsets.get(index).
        final ArrayList<CharSequence> items = new ArrayList<>();
        for (Recordset rs : recordsets) {
            items.add(rs.getName());
        }
        final CharSequence[] charItems = items.toArray(new CharSequence[items.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String title = side.equals("left") ? "Show on left Y aixs" : "Show on right Y aixs";
        builder.setTitle(title);

        builder.setItems(charItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichItemClicked) {
                // Only the chosen side is changed; the redraw keeps the other side's previous
                // recordset.
                if (side.equals("left")) {
                    y1PickerRecordset = recordsets.get(whichItemClicked);
                } else {
                    y2PickerRecordset = recordsets.get(whichItemClicked);
                }
                drawChart(y1PickerRecordset, y2PickerRecordset, startDate, endDate);
            }
        });
        builder.show();
    }



    /**
     * Recordsets are parsed before records because updateRecords reads the set ids from them.
     */
    public void updateFromMain(JSONArray recordsetJSONArray, JSONArray recordsJSONArray) {
        updateRecordSets(recordsetJSONArray);
        updateRecords(recordsJSONArray);
        // Without a view there is no chart to draw into; onCreateView calls showChart itself once
        // the layout exists.
        if (getView() != null) {
            showChart(startDate, endDate);
        }
    }

    /**
     * Shows either the chart layout or the no-data message, never both.
     */
    public void chartVisible(Boolean status) {
        if (status) {
            chartLayout.setVisibility(View.VISIBLE);
            noDataMessage.setVisibility(View.GONE);
        } else {
            chartLayout.setVisibility(View.GONE);
            noDataMessage.setVisibility(View.VISIBLE);
        }
    }

    public void updateRecordSets(JSONArray jsonArray) {
        // The list is cleared first, so a parse error part way through leaves only the sets read
        // before it.
        recordsets.clear();
        try {
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = null;
                    jsonObject = jsonArray.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    String units = jsonObject.getString("units");
                    // set_id and units_id arrive as strings and are parsed to ints; a non-numeric
                    // value throws and stops the loop.
                    int setID = Integer.parseInt(jsonObject.getString("set_id"));
                    int unitsID = Integer.parseInt(jsonObject.getString("units_id"));
                    Recordset thisRS = new Recordset(name, units, setID, unitsID);
                    recordsets.add(thisRS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Updateing Recordsets Caught: " + e.toString());
        }
    }

    /**
     * Each record has its own try block, so one malformed record is logged and skipped while the
     * rest still load.
     */
    public void updateRecords(JSONArray jsonArray) {
        records.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String dateSchedule = jsonObject.optString("time_string");
                // The record's time comes from its time_string, converted to seconds since 1970
                // and narrowed to int like every other timestamp here.
                int time = (int) timeHelper.dateToTimeSince1970(timeHelper.scheduleDateStringToDate(dateSchedule));
                int saveTime = Integer.parseInt(jsonObject.optString("save_time"));
                // The records field holds a JSON object in string form, keyed by recordset id.
                JSONObject recordData = new JSONObject(jsonObject.optString("records"));

                Record record = new Record(time, saveTime);

                for (int x = 0; x < recordsets.size(); x++) {
                    int recordsetID = recordsets.get(x).getSetId();
                    RecordEntry re = new RecordEntry(recordsetID);
                    // A set with no entry in this record falls back to "{}", giving an empty
                    // record string and record id 0, which the chart code skips as non-numeric.
                    JSONObject recordEntryArray = new JSONObject(recordData.optString(Integer.toString(recordsetID), "{}"));
                    re.setRecord(recordEntryArray.optString("record"));
                    re.setRecordId(Integer.parseInt(recordEntryArray.optString("record_id", "0")));
                    record.addRecordEntry(re);
                }
                records.add(record);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PTD", "Updateing Records Caught: " + e.toString());
            }
        }
    }

    /**
     * A chart is shown when either default axis has at least 3 points, e.g. 2 on the left and 3 on
     * the right shows only the right set.
     */
    public void showChart(StartEndDate startDate, StartEndDate endDate) {
        Map<String, Recordset> rsmap = defaultAxisUnit();
        int y1ChartableValuesInRecordset = countChartableValuesInRecordset(rsmap.get("y1"), startDate, endDate);
        int y2ChartableValuesInRecordset = countChartableValuesInRecordset(rsmap.get("y2"), startDate, endDate);
        if (y1ChartableValuesInRecordset > 2 || y2ChartableValuesInRecordset > 2) {
            chartVisible(true);
            drawChart(rsmap.get("y1"), rsmap.get("y2"), startDate, endDate);
        } else {
            chartVisible(false);
        }
    }

    /**
     * Picks the first recordset for y1 and, for y2, the first later recordset whose units differ
     * from y1's; e.g. units kg, kg, reps puts the third on y2. A placeholder with set id 0 marks
     * an axis with no recordset.
     */
    private Map<String, Recordset> defaultAxisUnit() {
        Map<String, Recordset> pickerArray = new LinkedHashMap<>();
        pickerArray.put("y1", new Recordset("None", "", 0, 0));
        pickerArray.put("y2", new Recordset("None", "", 0, 0));
        Boolean isFirst = true;
        for (int i = 0; i < recordsets.size(); i++) {
            if (isFirst) {
                pickerArray.put("y1", recordsets.get(i));
            } else {
                Boolean useForY2, y2Set;
                y2Set = pickerArray.get("y2").getSetId() != 0;
                useForY2 = !pickerArray.get("y1").getUnits().equals(recordsets.get(i).getUnits()) && !y2Set;
                if (useForY2) {
                    pickerArray.put("y2", recordsets.get(i));
                }
            }
            isFirst = false;
        }
        return pickerArray;
    }

    /**
     * Counts the distinct chart days with a numeric value for the set in the range; a set id of 0
     * or less counts as 0.
     */
    public int countChartableValuesInRecordset(Recordset rs, StartEndDate sd, StartEndDate ed) {
        String[] dateStrings = getXAxisValues(sd, ed);
        int numericValues = 0;
        if (rs.getSetId() > 0) {
            ArrayList<Entry> yVals = getDataEntries(dateStrings, rs.getSetId(), rs.isTime(), sd, ed);
            numericValues = yVals.size();
        }
        return numericValues;
    }

    /**
     * Builds one chart entry per day: the record's day label is looked up in dateStrings to give
     * the x index, time values become seconds, non-numeric values are skipped, and when two
     * records share a day only the first in records order is kept.
     */
    private ArrayList<Entry> getDataEntries(String[] dateStrings, int recordsetId, Boolean isTime, StartEndDate startD, StartEndDate endD) {
        ArrayList<Entry> yVals = new ArrayList<>();

        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);

            // drop out any that are outside range of start/end dates
            int recordTimeSince1970 = record.getTime();
            // Both tests are strict, matching getTimestamp's bounds (one second before the start
            // day, the day after the end day), so the whole first and last days are kept.
            if (recordTimeSince1970 <= startD.getTimestamp() || recordTimeSince1970 >= endD.getTimestamp()) {
                continue;
            }
            String recordDate = timeHelper.timestampToShortDate(record.getTime());
            int entryExistsAt = Helper.getIndexOf(recordDate, dateStrings);
            if (entryExistsAt > -1) {
                String value = record.getRecordEntry(recordsetId).getRecord();
                if (isTime) {
                    value = Integer.toString(timeHelper.timeStringToSeconds(value));
                }
                try {
                    Double numValue = Double.parseDouble(value);
                    Entry entry = new Entry(numValue.floatValue(), entryExistsAt);
                    Boolean doesItExist = false;
                    for (int y = 0; y < yVals.size(); y++) {
                        if (yVals.get(y).getXIndex() == entry.getXIndex()) {
                            doesItExist = true;
                        }
                    }
                    if (!doesItExist) {
                        yVals.add(entry);
                    }
                } catch (NumberFormatException numberFormatException) {
                }
            }
        }
        return yVals;
    }

    /**
     * Finds the latest record time (beforeTimestamp) and earliest (afterTimestamp) inside the
     * range, then lists one day label per day from the earliest to the latest; no records in range
     * leaves beforeTimestamp at 0 and returns an empty array.
     */
    private String[] getXAxisValues(StartEndDate startD, StartEndDate endD) {
        ArrayList<String> xAxisValues = new ArrayList<>();
        int beforeTimestamp = 0;
        int afterTimestamp = Integer.MAX_VALUE - 1;
        for (int i = 0; i < records.size(); i++) {
            int recordTimeSince1970 = records.get(i).getTime();
            // drop out any that are outside range of start/end dates
            if (recordTimeSince1970 <= startD.getTimestamp() || recordTimeSince1970 >= endD.getTimestamp()) {
                continue;
            }
            if (recordTimeSince1970 > beforeTimestamp) {
                beforeTimestamp = recordTimeSince1970;
            }
            if (recordTimeSince1970 < afterTimestamp) {
                afterTimestamp = recordTimeSince1970;
            }
        }
        if (beforeTimestamp > 0) {
            // Moving the stop point one day past the latest record makes the loop include the
            // latest day's label; e.g. records at noon on the 3rd and 5th give labels for the 3rd,
            // 4th and 5th and stop when the label reaches the 6th.
            beforeTimestamp += 86400;
            while (!timeHelper.timestampToShortDate(afterTimestamp).equals(timeHelper.timestampToShortDate(beforeTimestamp))) {
                String dateString = timeHelper.timestampToShortDate(afterTimestamp);
                xAxisValues.add(dateString);
                afterTimestamp += 86400;
            }
        }
        return xAxisValues.toArray(new String[xAxisValues.size()]);
    }

    /**
     * Takes the min and max of the numeric values in range, pads each side by 10% of the span,
     * then floors the min and ceils the max; with no numeric values both stay 0.
     */
    private Map<String, Double> axisMinMax(int setId, Boolean isTime, StartEndDate startD, StartEndDate endD) {
        Double min = 0.0, max = 0.0;
        Boolean firstTime = true;
        for (int i = 0; i < records.size(); i++) {
            // drop out any that are outside range of start/end dates
            int recordTimeSince1970 = records.get(i).getTime();
            if (recordTimeSince1970 <= startD.getTimestamp() || recordTimeSince1970 >= endD.getTimestamp()) {
                continue;
            }
            String value = records.get(i).getRecordEntry(setId).getRecord();
            if (isTime) {
                value = Integer.toString(timeHelper.timeStringToSeconds(value));
            }
            try {
                Double numvalue = Double.parseDouble(value);
                if (firstTime) {
                    max = numvalue;
                    min = max;
                } else {
                    // The max test below runs for every value, so only the min needs the else
                    // branch once the first value has set both.
                    if (numvalue < min) {
                        min = numvalue;
                    }
                }
                if (numvalue > max) {
                    max = numvalue;
                }
                firstTime = false;
            } catch (NumberFormatException numberFormatException) {
            }
        }
        // E.g. values 20 to 70: span 50, padding 5, bounds 15 and 75; values 2 to 52 would pad to
        // -3, which is raised to 0.
        Double graphPadding = (max - min) * 0.1;
        Double paddedMin = min - graphPadding;
        // padding must not push a positive range below zero
        if (paddedMin < 0 && min > 0) {
            paddedMin = 0.0;
        }
        min = paddedMin;
        max = max + graphPadding;

        Map<String, Double> axes = new LinkedHashMap<>();
        axes.put("min", Math.floor(min));
        axes.put("max", Math.ceil(max));

        return axes;
    }

    private void drawChart(Recordset y1AxisRecordset, Recordset y2AxisRecordset, StartEndDate startD, StartEndDate endD) {
        // Stored before anything else; both sides are stored again below only when they hold a
        // real set id.
        y2PickerRecordset = y2AxisRecordset;
        Boolean showYAxisLeft = false;
        Boolean showYAxisRight = false;


        chartHolder.setNoDataText(getResources().getString(R.string.not_enough_records));
        chartHolder.setDescription(getResources().getString(R.string.chart_description));
        chartHolder.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chartHolder.getAxisRight().setDrawGridLines(false);
        chartHolder.getAxisLeft().setDrawGridLines(false);

        Double y1Min = 0.0, y2Min = 0.0, yMax = 0.0, y2Max = 0.0;
        final String[] dateStrings = getXAxisValues(startD, endD);
        // Keeps the start picker on the first chart day while no start date has been chosen.
        firstDate = setFirstDate(dateStrings, startD);

        ArrayList<LineDataSet> dataSets = new ArrayList<>();

        // Axis bounds are set and the axis is enabled whenever the set id is positive, even if the
        // set has too few points to add a line.
        if (y1AxisRecordset != null) {
            int recordsetId = y1AxisRecordset.getSetId();
            if (recordsetId > 0) {
                y1PickerRecordset = y1AxisRecordset;

                Map<String, Double> mm = axisMinMax(recordsetId, y1AxisRecordset.isTime(), startD, endD);
                y1Min = mm.get("min");
                yMax = mm.get("max");

                chartHolder.getAxisLeft().setAxisMinValue(y1Min.floatValue());
                chartHolder.getAxisLeft().setAxisMaxValue(yMax.floatValue());
                chartHolder.getAxisLeft().setStartAtZero(false);

                ArrayList<Entry> yVals = getDataEntries(dateStrings, recordsetId, y1AxisRecordset.isTime(), startD, endD);
                // Three or more points are needed for a line, the same threshold showChart uses.
                if (yVals.size() > 2) {
                    String yValsLabel = y1AxisRecordset.getName() + " " + y1AxisRecordset.getUnits();
                    LineDataSet set = new LineDataSet(yVals, yValsLabel);
                    set.setAxisDependency(YAxis.AxisDependency.LEFT);

                    ArrayList<Integer> dataPointColor = new ArrayList<>();
                    // A build flag picks black or the custom red for the left set's line and
                    // circles.
                    if (BuildConfig.CHART1BLACK) {
                        dataPointColor.add(getResources().getColor(R.color.ptd_black));
                    } else {
                        dataPointColor.add(colors.getPTDRedCust());
                    }

                    set.setColors(dataPointColor);
                    set.setCircleColors(dataPointColor);
                    set.setCircleSize(3f);
                    set.setCircleColorHole(getResources().getColor(R.color.ptd_light_grey));
                    set.setDrawCircleHole(true);
                    int numberOfEntries = yVals.size();
                    if (numberOfEntries > numEntriesValsOff) {
                        set.setDrawValues(false);
                        set.setDrawCircles(false);
                    }

                    // Time sets get time formatters; other sets show as many decimal places as the
                    // longest value in range has, on both point labels and the axis.
                    if (y1AxisRecordset.isTime()) {
                        set.setValueFormatter(new TimeChartValueFormatter());
                        chartHolder.getAxisLeft().setValueFormatter(new TimeYAxisFormatter());
                    } else {
                        int decimalPlaces = maxDecimalPlacesInRecordset(y1AxisRecordset, startD, endD);
                        DecimalPlaceChartValueFormatter decFormat = new DecimalPlaceChartValueFormatter();
                        decFormat.setDecimalPlaces(decimalPlaces);
                        set.setValueFormatter(decFormat);

                        DecimalPlacesYAxisValueFormatter yAxisFormat = new DecimalPlacesYAxisValueFormatter();
                        yAxisFormat.setDecimalPlaces(decimalPlaces);
                        chartHolder.getAxisLeft().setValueFormatter(yAxisFormat);
                    }
                    dataSets.add(set);
                }
                showYAxisLeft = true;
            }
        }

        if (y2AxisRecordset != null) {
            int recordsetId = y2AxisRecordset.getSetId();
            if (recordsetId > 0) {
                y2PickerRecordset = y2AxisRecordset;

                Map<String, Double> mm = axisMinMax(recordsetId, y2AxisRecordset.isTime(), startD, endD);
                y2Min = mm.get("min");
                y2Max = mm.get("max");

                chartHolder.getAxisRight().setAxisMinValue(y2Min.floatValue());
                chartHolder.getAxisRight().setAxisMaxValue(y2Max.floatValue());
                chartHolder.getAxisRight().setStartAtZero(false);

                ArrayList<Entry> yVals = getDataEntries(dateStrings, recordsetId, y2AxisRecordset.isTime(), startD, endD);
                if (yVals.size() > 2) {
                    String yValsLabel = y2AxisRecordset.getName() + " " + y2AxisRecordset.getUnits();
                    LineDataSet set = new LineDataSet(yVals, yValsLabel);
                    set.setAxisDependency(YAxis.AxisDependency.RIGHT);

                    ArrayList<Integer> dataPointColor = new ArrayList<>();
                    // A build flag picks grey or the custom green for the right set.
                    if (BuildConfig.CHART2GREY) {
                        dataPointColor.add(getResources().getColor(R.color.ptd_med_grey));
                    } else {
                        dataPointColor.add(colors.getPTDGreenCust());
                    }
                    set.setColors(dataPointColor);
                    set.setCircleColors(dataPointColor);
                    set.setCircleSize(3f);
                    set.setCircleColorHole(getResources().getColor(R.color.ptd_light_grey));
                    set.setDrawCircleHole(true);

                    int numberOfEntries = yVals.size();

                    if (numberOfEntries > numEntriesValsOff) {
                        set.setDrawValues(false);
                        set.setDrawCircles(false);
                    }

                    if (y2AxisRecordset.isTime()) {
                        chartHolder.getAxisRight().setValueFormatter(new TimeYAxisFormatter());
                        set.setValueFormatter(new TimeChartValueFormatter());
                    } else {
                        int decimalPlaces = maxDecimalPlacesInRecordset(y2AxisRecordset, startD, endD);
                        DecimalPlaceChartValueFormatter decFormat = new DecimalPlaceChartValueFormatter();
                        decFormat.setDecimalPlaces(decimalPlaces);
                        set.setValueFormatter(decFormat);

                        DecimalPlacesYAxisValueFormatter yAxisFormat = new DecimalPlacesYAxisValueFormatter();
                        yAxisFormat.setDecimalPlaces(decimalPlaces);
                        chartHolder.getAxisRight().setValueFormatter(yAxisFormat);
                    }
                    dataSets.add(set);
                }
                showYAxisRight = true;
            }
        }
        chartHolder.getAxisLeft().setEnabled(showYAxisLeft);
        chartHolder.getAxisRight().setEnabled(showYAxisRight);

        LineData data;
        // One set uses the single-set constructor; otherwise the list is passed, even when empty.
        data = dataSets.size() == 1 ? new LineData(dateStrings, dataSets.get(0)) : new LineData(dateStrings, dataSets);

        chartHolder.setData(data);
        chartHolder.invalidate();
        // The count is stored before the toolbar is rebuilt so the axis-picker items match what
        // was drawn.
        numDataSets = dataSets.size();
        setUpToolbar();
    }

    /**
     * Returns the largest count of digits after the first '.' among numeric values in range; e.g.
     * "12.50" counts 2, "7" counts 0.
     */
    private int maxDecimalPlacesInRecordset(Recordset recordset, StartEndDate startD, StartEndDate endD) {
        int decimalPlaces = 0;
        for (Record r : records) {
            // drop out any that are outside range of start/end dates
            int recordTimeSince1970 = r.getTime();
            if (recordTimeSince1970 <= startD.getTimestamp() || recordTimeSince1970 >= endD.getTimestamp()) {
                continue;
            }
            Double numValue;
            int thisDPCount = 0;
            String value = r.getRecordEntry(recordset.getSetId()).getRecord();
            try {
                numValue = Double.parseDouble(value);
                String stringNumber = value.trim();
                int dotIndex = stringNumber.indexOf('.');
                // Counting is done on the trimmed text, so trailing zeros count, which keeps
                // formatting as the user entered it.
                thisDPCount = dotIndex < 0 ? 0 : (stringNumber.length() - dotIndex - 1);
            } catch (NumberFormatException numberFormatException) {
                /* The value is not a number */
            }
            if (thisDPCount > decimalPlaces) {
                decimalPlaces = thisDPCount;
            }
        }
        return decimalPlaces;
    }

    /**
     * A calendar day with a 0-based month and a type that decides which side of the day
     * getTimestamp returns; new start dates default to 1 January 1971 and end dates to 1 January
     * 2037.
     */
    private class StartEndDate {
        int year, month, day;
        String type;

        public StartEndDate(String type) {
            this.type = type;
            this.year = 1971;
            this.month = 0;
            this.day = 1;
            if (type.equals("end")) {
                this.year = 2037;
            }
        }

        public int getYear() {
            return this.year;
        }

        public void setYear(int yr) {
            this.year = yr;
        }

        public int getMonth() {
            return this.month;
        }

        public void setMonth(int mnth) {
            this.month = mnth;
        }

        public int getDay() {
            return this.day;
        }

        public void setDay(int dy) {
            this.day = dy;
        }

        /**
         * The bound the range checks leave out: the last second before a start day, or the first
         * second after an end day, so the records of the whole day at either end are kept.
         */
        public int getTimestamp() {

            Calendar calendar = Calendar.getInstance();
            // Uses the device's default time zone, so the bounds shift with it.
            calendar.set(getYear(), getMonth(), getDay(), 0, 0, 0);
            if (type.equals("end")) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                calendar.add(Calendar.SECOND, -1);
            }

            // Milliseconds are divided down to seconds and narrowed to int to match record times.
            long timeSince1970 = calendar.getTimeInMillis() / 1000;
            return (int) timeSince1970;
        }

        public void setFromTimestamp(int thisTimestamp) {
            // The cast to long comes before the multiply so seconds times 1000 cannot overflow
            // int; the fields are then read in the default time zone.
            Date date = new Date((long) thisTimestamp * 1000);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            this.year = cal.get(Calendar.YEAR);
            this.month = cal.get(Calendar.MONTH);
            this.day = cal.get(Calendar.DAY_OF_MONTH);
        }
    }
}
