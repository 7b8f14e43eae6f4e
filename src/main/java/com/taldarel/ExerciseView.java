/*
 * A collapsible Android card for one exercise or extra in a client's program. It shows the
 * prescribed sets, reps, time, tempo, intensity and rest, a thumbnail, and a results section where
 * the client types records per set and a note. Record sets and last results arrive as JSON and
 * fill an in-memory map keyed by set id. That map drives both the "last results" summary and the
 * pre-filled edit boxes. Saving, playing the exercise, opening charts and open/close events go out
 * through the Communicator interface, which must be set before any of those controls is used.
 * Records saved offline today are read back from files by checkForSaveLaters.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.support.Helper;
import com.taldarel.support.TimeHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One view per program item; the host sets ids, type, text fields and a Communicator, then feeds
 * records with setRecordsFromJSON before any save, chart or refresh call, since those read
 * recordsets.
 */
public class ExerciseView extends LinearLayout {
    TextView numberLetter;
    TextView exerciseName;
    ImageView exerciseThumb;

    ViewGroup resultsSectionHolder;
    Toolbar resultsToolbar;

    ViewGroup lastRecordHolder;
    TextView lastDate;

    FlowLayout topLastResults;
    ViewGroup topLastResultsHolder;

    FlowLayout lastResultsFlow;
    FlowLayout flowlayout;
    /**
     * Right and bottom padding in pixels for each summary TextView, which spaces items inside the
     * FlowLayouts.
     */
    int setsRepsSpacing;
    int setsRepsLineSpacing;
    ViewGroup recordsHolder;
    EditText notesEditText;
    TextView lastNote;
    TextView lastDateNote;
    ImageView moreArrow;
    ImageView playExercise;
    TextView todayText;
    ViewGroup dimLayer;
    TextView intensity;
    TextView time;
    TextView sets;
    TextView reps;
    TextView tempo;
    TextView rest;
    String compVideoPath;
    Date lastRecordDate;
    FileHelper fileHelper;
    TimeHelper timeHelper;
    /**
     * Set id (as a decimal string) to that set's latest record text; filled from JSON, from saves
     * and from today's offline files, and read by every summary and edit-box refresh.
     */
    Map<String, String> records;
    /**
     * Empty, or holding both "timestamp" (epoch seconds as text) and "noteText"; every writer puts
     * the two keys together, which updateRecordNote relies on.
     */
    Map<String, String> lastRecordNote;
    Helper helper;
    String presetId;
    String sex;
    int dob;
    /**
     * Body-fat outputs computed by performBodyFatCalculations, so their edit boxes are disabled
     * for manual entry.
     */
    private final String[] bfNonSummers = {"Fat Mass", "Lean Mass", "Body Fat Percentage"};
    /**
     * Set name to set id, which is also the id given to that set's EditText, so the body-fat code
     * can find boxes by name.
     */
    Map<String, Integer> bodyFatNameSetIds;
    JSONArray recordsets;
    JSONObject lastRecords;
    Boolean hasBottomSpace;
    Boolean isOpen;
    Boolean onShowExercise;
    Boolean onTrackingResults;
    /**
     * True by default; cleared by setOnShowExercise or setOnTrackingResults, and picks where and
     * in which colour last results are drawn.
     */
    Boolean onProgram;
    /**
     * Duration in milliseconds shared by the dim and arrow animations.
     */
    int transitionTime;
    Communicator communicator;
    List<Exception> exceptions;
    View topLine;
    View bottomLine;
    Space bottomSpace;
    Context mContext;
    int entryId;
    int exerciseId;
    int extraId;
    /**
     * Id last reported to the communicator: extraId for type "extra", otherwise exerciseId.
     */
    int theId;
    String exerciseNameVar;
    String numLet;
    String type;
    String videoFilename;
    String custom;
    String customVid;
    Intent goExercise;
    Intent goResults;
    PTDUser user;
    CustomColors colors;

    public ExerciseView(Context context) {
        this(context, null);
    }

    public ExerciseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        entryId = 0;
        exerciseId = 0;
        extraId = 0;
        theId = 0;
        type = "exercise";
        videoFilename = "";
        presetId = "";
        sex = "";
        // Zero and "" mean sex and date of birth are unknown, which blocks the body-fat
        // calculation.
        dob = 0;

        records = new HashMap<>();
        lastRecordNote = new HashMap<>();
        bodyFatNameSetIds = new HashMap<String, Integer>();
        exceptions = new ArrayList<>();

        hasBottomSpace = false;
        isOpen = false;
        onShowExercise = false;
        onTrackingResults = false;
        onProgram = true;

        setsRepsSpacing = 30;
        setsRepsLineSpacing = 0;
        transitionTime = 1000;

        mContext = context;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        timeHelper = new TimeHelper();
        helper = new Helper(mContext);
        colors = new CustomColors(context);

        // No attribute is read from this array before it is recycled.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExerciseViewAttributes, 0, 0);
        // Release the TypedArray so that it can be reused.
        a.recycle();

        setOrientation(VERTICAL);
        setGravity(Gravity.START);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view is what makes every findViewById below
        // resolve.
        inflater.inflate(R.layout.exercise_view_layout, this, true);

        numberLetter = (TextView) findViewById(R.id.numberLetter);
        exerciseName = (TextView) findViewById(R.id.exerciseName);
        exerciseThumb = (ImageView) findViewById(R.id.exerciseThumb);
        flowlayout = (FlowLayout) findViewById(R.id.flowLayout);
        // Clears any children the layout gave the FlowLayout so only the six summary TextViews
        // built next are in it.
        flowlayout.removeAllViews();
        resultsSectionHolder = (ViewGroup) findViewById(R.id.resultsSectionHolder);
        resultsToolbar = (Toolbar) findViewById(R.id.resultsToolbar);
        lastRecordHolder = (ViewGroup) findViewById(R.id.lastRecordHolder);
        lastDate = (TextView) findViewById(R.id.lastDate);
        topLastResults = (FlowLayout) findViewById(R.id.topLastResults);
        topLastResultsHolder = (ViewGroup) findViewById(R.id.topLastResultsHolder);
        lastResultsFlow = (FlowLayout) findViewById(R.id.lastResultsFlow);
        recordsHolder = (ViewGroup) findViewById(R.id.recordsHolder);
        notesEditText = (EditText) findViewById(R.id.notesEditText);
        lastNote = (TextView) findViewById(R.id.lastNote);
        lastDateNote = (TextView) findViewById(R.id.lastDateNote);
        moreArrow = (ImageView) findViewById(R.id.moreArrow);
        playExercise = (ImageView) findViewById(R.id.playExercise);
        todayText = (TextView) findViewById(R.id.todayText);
        topLine = (View) findViewById(R.id.topLine);
        bottomLine = (View) findViewById(R.id.bottomLine);
        bottomSpace = (Space) findViewById(R.id.bottomSpace);
        dimLayer = (ViewGroup) findViewById(R.id.dimLayer);

        // The order here matters: the summary views and toolbar must exist before setters or
        // setType touch them.
        addViewsToSetsRepsFlow();
        setUpToolbar();
        setMoreOnClickListener();
        setPlayOnClickListener();
        setColors();
    }

    /**
     * Tapping the arrow flips the results section through toggleResultsSection.
     */
    public void setMoreOnClickListener() {
        moreArrow.setFocusableInTouchMode(false);
        moreArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleResultsSection();
            }
        });
    }

    /**
     * Hands the stored exercise intent to the communicator; setGoExerciseIntent and
     * setCommunicator must both have run before a tap.
     */
    public void setPlayOnClickListener() {
        playExercise.setFocusableInTouchMode(false);
        playExercise.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                communicator.playExercise(getGoExerciseIntent());
            }
        });
    }

    /**
     * Decides from the holder's visibility rather than isOpen, so the view and the flag can't
     * disagree about which way to go.
     */
    public void toggleResultsSection() {
        if (resultsSectionHolder.getVisibility() == View.GONE) {
            openSesame();
        } else {
            closeSesame();
        }
    }

    /**
     * Keeps the preset id and the client's sex and date of birth for the body-fat calculation;
     * "bf" is the only preset handled specially.
     */
    public void setPresetId(String preset, JSONObject client) {
        presetId = preset;
        sex = client.optString("sex");
        dob = Integer.parseInt(client.optString("dob"));
    }

    /**
     * Stores the record sets and the last saved records, fills records from them, and then builds
     * one labelled edit row per set.
     */
    public void setRecordsFromJSON(JSONObject reclast, JSONArray recset) {
        Boolean lastDateExists = false;
        try {
            recordsets = recset;
            lastRecords = reclast;
            if (recordsets.length() > 0) {
                // optString returns "" for a missing key, so only an explicit "0" time marks that
                // there is no previous record date.
                if (reclast.optString("time") != null && !reclast.optString("time").equals("0")) {
                    lastDateExists = true;
                    String dateText = reclast.optString("time_string");
                    lastRecordDate = timeHelper.scheduleDateStringToDate(dateText);
                }
                if (lastDateExists && reclast.optString("records") != null) {
                    // The "records" value is itself a JSON string, keyed by set id, of objects
                    // holding a "record" field.
                    JSONObject lastRecordsBySet = new JSONObject(reclast.optString("records"));
                    for (int i = 0; i < recordsets.length(); i++) {
                        JSONObject thisObject = recordsets.getJSONObject(i);
                        int setId = Integer.parseInt(thisObject.optString("set_id"));
                        // A set with no stored entry parses as "{}", so its record becomes ""
                        // rather than being skipped; every set gets a key.
                        JSONObject lastRecord = new JSONObject(lastRecordsBySet.optString(Integer.toString(setId), "{}"));
                        String recordString = lastRecord.optString("record");
                        records.put(Integer.toString(setId), recordString);
                    }
                    // Runs before addNewRecordsViews, so the edit boxes don't exist yet;
                    // addLastRecords skips them and addNewRecordsViews pre-fills them from records
                    // instead.
                    updateLastRecords();
                }
            }
            addNewRecordsViews(recordsets);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    /**
     * Builds one "name: record units" line per record set, in recordsets order; returns an empty
     * list when there are no sets or the map is empty, which callers treat as "nothing to show".
     */
    private ArrayList<String> recordsToArrayList(Map<String, String> rec) {
        ArrayList<String> returned = new ArrayList<>();
        try {
            if (recordsets.length() > 0) {
                if (rec.size() > 0) {
                    for (int i = 0; i < recordsets.length(); i++) {
                        JSONObject thisObject = recordsets.getJSONObject(i);
                        int setId = Integer.parseInt(thisObject.optString("set_id"));
                        String units = thisObject.optString("units");
                        String setName = thisObject.optString("name");
                        String record = rec.get(Integer.toString(setId));
                        if (record == null) {
                            record = "";
                        }
                        String toSet = setName + ": " + record + " " + units;
                        // Time values already carry their own format, so the units word is
                        // dropped; for example a "Squat" set in kg with "100" gives "Squat: 100
                        // kg", while a Time set gives "Plank: 1:30".
                        if (units.equals("Time")) {
                            toSet = setName + ": " + record;
                        }
                        returned.add(toSet);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
        return returned;
    }

    /**
     * Each row's EditText takes the set id as its view id; saveResults, addLastRecords and the
     * body-fat code all find boxes by that id.
     */
    private void addNewRecordsViews(JSONArray recordsets) {
        /*
        Dynamically adds labels and textboxes for each record they input
         */
        try {
            if (recordsets.length() > 0) {
                // The holder is only made visible here, so an item without record sets never shows
                // the input area.
                recordsHolder.setVisibility(VISIBLE);
                LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                for (int i = 0; i < recordsets.length(); i++) {
                    JSONObject thisObject = recordsets.getJSONObject(i);
                    int setId = Integer.parseInt(thisObject.optString("set_id"));
                    String units = thisObject.optString("units");
                    String setName = thisObject.optString("name");
                    String unitsId = thisObject.optString("units_id");
                    bodyFatNameSetIds.put(setName, setId);

                    LinearLayout row = new LinearLayout(mContext);
                    row.setOrientation(HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    recordsHolder.addView(row);

                    TextView label = new TextView(mContext);
                    label.setTextColor(Color.BLACK);
                    label.setText(setName + " (" + units + ")");
                    label.setLayoutParams(lpp);
                    row.addView(label);

                    final EditText recordEdit = new EditText(mContext);
                    recordEdit.setLayoutParams(lpp);
                    recordEdit.setMinLines(1);
                    recordEdit.setMinWidth(200);
                    recordEdit.setGravity(Gravity.CENTER);
                    recordEdit.setMaxLines(1);
                    recordEdit.setId(setId);
                    recordEdit.setTextColor(Color.BLACK);
                    recordEdit.setHintTextColor(Color.BLACK);

                    colors.updateEditText(recordEdit, R.color.ptd_dark_grey);

                    // Pre-fills the box with the last known record, or leaves it empty when
                    // records has no value for this set.
                    String recordVal = records.get(Integer.toString(setId));
                    if (recordVal == null) {
                        recordVal = "";
                    }

                    recordEdit.setText(recordVal);

                    // Under the "bf" preset, derived fields are read-only and every other field
                    // recalculates on each change; derived fields get no watcher, so writing to
                    // them doesn't loop back into the calculation.
                    if (presetId.equals("bf") && Arrays.asList(bfNonSummers).contains(setName)) {
                        recordEdit.setEnabled(false);
                    } else if (presetId.equals("bf")) {
                        recordEdit.addTextChangedListener(new TextWatcher() {
                                              public void afterTextChanged(Editable s) {
                                              }

                                              public void beforeTextChanged(CharSequence s,
                                                                            int start, int count, int after) {
                                              }

                                              public void onTextChanged(CharSequence s,
                                                                        int start, int before, int count) {
                                                  performBodyFatCalculations();
                                              }
                                          }
                        );
                    }

                    row.addView(recordEdit);

                    // Sets with units_id "3" are not typed in: the box can't take focus and a tap
                    // opens an hours/minutes/seconds picker seeded from the current text, writing
                    // the chosen value back as text.
                    if (unitsId.equals("3")) {
                        recordEdit.setFocusable(false);
                        recordEdit.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Map<String, Integer> ts = timeHelper.parseTimeString(recordEdit.getText().toString());
                                SecondsTimePickerDialog mTimePicker = new SecondsTimePickerDialog(mContext, new SecondsTimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(SecondsTimePicker view, int hourOfDay, int minute, int seconds) {
                                        recordEdit.setText(timeHelper.timeHMSToString(hourOfDay, minute, seconds));
                                    }
                                }, ts.get("hours"), ts.get("minutes"), ts.get("seconds"), true);
                                mTimePicker.show();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught addNewRecordsViews: " + e.toString());
        }
    }

    /**
     * Reads the seven skinfold boxes and the weight, computes body fat percentage, fat mass and
     * lean mass, and writes them, to one decimal place, into the three disabled boxes; every named
     * set must exist under the "bf" preset for the lookups to succeed.
     */
    private void performBodyFatCalculations() {
        EditText fatmass = (EditText) findViewById(bodyFatNameSetIds.get("Fat Mass"));
        EditText leanmass = (EditText) findViewById(bodyFatNameSetIds.get("Lean Mass"));
        EditText bfPerc = (EditText) findViewById(bodyFatNameSetIds.get("Body Fat Percentage"));

        EditText triceps = (EditText) findViewById(bodyFatNameSetIds.get("Triceps"));
        EditText chest = (EditText) findViewById(bodyFatNameSetIds.get("Chest"));
        EditText subscapular = (EditText) findViewById(bodyFatNameSetIds.get("Sub Scapular"));
        EditText midAxillary = (EditText) findViewById(bodyFatNameSetIds.get("Mid Axillary"));
        EditText abdominal = (EditText) findViewById(bodyFatNameSetIds.get("Abdominal"));
        EditText suprailiac = (EditText) findViewById(bodyFatNameSetIds.get("Suprailliac"));
        EditText thigh = (EditText) findViewById(bodyFatNameSetIds.get("Thigh"));
        EditText weight = (EditText) findViewById(bodyFatNameSetIds.get("Weight"));

        Boolean isMissingInformation = false;
        if (sex.equals("") || dob == 0) {
            isMissingInformation = true;
        }

        // Age is the year difference, minus one when the birth month is later than the current
        // month; for example a birth year of 1990 in month 9 with now 2020 in month 5 gives 30 - 1
        // = 29. Days aren't compared, so within the birth month the later year count stands.
        int age = 0;
        if (!isMissingInformation) {
            int getYear = timeHelper.getYearFromTimestamp(dob);
            int nowYear = timeHelper.getYearFromTimestamp(timeHelper.currentTimestamp());
            age = nowYear - getYear;

            int getMonth = timeHelper.getMonthFromTimestamp(dob);
            int nowMonth = timeHelper.getMonthFromTimestamp(timeHelper.currentTimestamp());

            if (getMonth > nowMonth) {
                age--;
            }
        }

        int nTriceps = helper.stringToInt(triceps.getText().toString());
        int nChest = helper.stringToInt(chest.getText().toString());
        int nSubs = helper.stringToInt(subscapular.getText().toString());
        int nMid = helper.stringToInt(midAxillary.getText().toString());
        int nAbdo = helper.stringToInt(abdominal.getText().toString());
        int nSupr = helper.stringToInt(suprailiac.getText().toString());
        int nThigh = helper.stringToInt(thigh.getText().toString());

        double nWeight = helper.stringToDouble(weight.getText().toString());

        // Skinfolds are parsed as whole numbers and summed; weight keeps decimals.
        int mmTotal = nTriceps + nChest + nSubs + nMid + nAbdo + nSupr + nThigh;
        if (nWeight == 0) {
            isMissingInformation = true;
        }

        Double dn;

        // Body density from the seven skinfold sum, sex and age
        Double BF = 0.0;
        // BF holds the density here. For "m" with a sum of 100 and age 30: 1.112 - 0.043499 +
        // 0.0055 - 0.0086478 ≈ 1.06535. Only "m" and "f" have formulas.
        if (!isMissingInformation) {
            if (sex.equals("m")) {
                dn = (double) mmTotal;
                BF = 1.112 - (0.00043499 * dn) + (0.00000055 * dn * dn) - (0.00028826 * age);
            } else if (sex.equals("f")) {
                dn = (double) mmTotal;
                BF = 1.097 - (0.00046971 * dn) + (0.00000056 * dn * dn) - (0.00012828 * age);
            }
        }

        Double bodyfatPercent = 0.0;
        Double fatMassWeight = 0.0;
        Double leanMassWeight = 0.0;

        // When sex, date of birth or weight is missing, the three output boxes keep whatever text
        // they had.
        if (!isMissingInformation) {
            // Continuing the example: (4.57 / 1.06535 - 4.142) * 100 ≈ 14.77, so at weight 80 fat
            // mass ≈ 11.81 and lean mass ≈ 68.19, shown as 14.8, 11.8 and 68.2 by the "#.#"
            // pattern.
            bodyfatPercent = ((4.57 / BF) - 4.142) * 100.0;
            fatMassWeight = (nWeight * bodyfatPercent) / 100.0;
            leanMassWeight = nWeight - fatMassWeight;

            DecimalFormat number = new DecimalFormat("#.#");
            bfPerc.setText(number.format(bodyfatPercent));
            leanmass.setText(number.format(leanMassWeight));
            fatmass.setText(number.format(fatMassWeight));
        }
    }

    /**
     * Stores the last note's epoch-second timestamp and text when the JSON has a real date ("0"
     * means none), then refreshes the note display either way.
     */
    public void setRecordNote(JSONObject reclast) {
        if (reclast.optString("date") != null && !reclast.optString("date").equals("0")) {
            String dateText = reclast.optString("date_string");
            String timestamp = Long.toString(timeHelper.dateToTimeSince1970(timeHelper.scheduleDateStringToDate(dateText)));
            String note = reclast.optString("note");
            lastRecordNote.put("timestamp", timestamp);
            lastRecordNote.put("noteText", note);
        }
        updateRecordNote();
    }

    /**
     * Does nothing while no note is known, so the note views stay as the layout left them.
     */
    public void updateRecordNote() {
        if (lastRecordNote.size() > 0) {
            Long timestamp = Long.parseLong(lastRecordNote.get("timestamp"));
            setLastNoteDate(timestamp);
            lastNote.setText(lastRecordNote.get("noteText"));
            lastNote.setVisibility(VISIBLE);
        }
    }

    /**
     * The pattern gives a short weekday, day, short month and two-digit year, in the device's
     * default locale.
     */
    private void setLastNoteDate(Long timestamp) {
        Date date = new Date(timestamp * 1000L); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yy"); // the format of your date
        String formattedDate = sdf.format(date);
        lastDateNote.setVisibility(VISIBLE);
        lastDateNote.setText("LAST NOTE: " + formattedDate);
    }

    /**
     * Shows each summary line as its own TextView, in the program-style white strip or the black
     * in-section list, then copies records back into any existing edit boxes.
     */
    private void addLastRecords(ArrayList<String> recordLines) {
        /*
        Adds text views with user records
         */
        if (recordLines.size() > 0) {
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            for (int i = 0; i < recordLines.size(); i++) {
                TextView t = new TextView(mContext);
                t.setText(recordLines.get(i));
                t.setLayoutParams(lp);
                t.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);

                if (onProgram) {
                    t.setTextColor(Color.WHITE);
                    topLastResults.addView(t);
                } else {
                    t.setTextColor(Color.BLACK);
                    lastResultsFlow.addView(t);
                }
            }

            // Boxes not yet created are null here and are skipped; a set missing from records gets
            // its box set to null text, which shows as empty.
            try {
                for (int i = 0; i < recordsets.length(); i++) {
                    JSONObject thisObject = recordsets.getJSONObject(i);
                    int setId = Integer.parseInt(thisObject.optString("set_id"));
                    EditText record = (EditText) findViewById(setId);
                    String recVal = records.get(Integer.toString(setId));
                    if (record != null) {
                        record.setText(recVal);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PTD", "Exception Caught update todays records: " + e.toString());
            }
        }
    }

    /**
     * The six prescription views always sit in this order, sets, reps, time, tempo, intensity,
     * rest, whatever order their setters are called in, and stay hidden until a setter gets a real
     * value.
     */
    private void addViewsToSetsRepsFlow() {
        /*
        Adds "Sets: .."Reps: .." etc views to the FlowLayout
         */
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);

        sets = new TextView(mContext);
        sets.setTextColor(Color.WHITE);
        sets.setLayoutParams(lp);
        sets.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        sets.setVisibility(GONE);
        flowlayout.addView(sets);

        reps = new TextView(mContext);
        reps.setTextColor(Color.WHITE);
        reps.setLayoutParams(lp);
        reps.setVisibility(GONE);
        reps.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        flowlayout.addView(reps);

        time = new TextView(mContext);
        time.setTextColor(Color.WHITE);
        time.setLayoutParams(lp);
        time.setVisibility(GONE);
        time.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        flowlayout.addView(time);

        tempo = new TextView(mContext);
        tempo.setTextColor(Color.WHITE);
        tempo.setLayoutParams(lp);
        tempo.setVisibility(GONE);
        tempo.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        flowlayout.addView(tempo);

        intensity = new TextView(mContext);
        intensity.setTextColor(Color.WHITE);
        intensity.setLayoutParams(lp);
        intensity.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        intensity.setVisibility(GONE);
        flowlayout.addView(intensity);

        rest = new TextView(mContext);
        rest.setTextColor(Color.WHITE);
        rest.setLayoutParams(lp);
        rest.setVisibility(GONE);
        rest.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        flowlayout.addView(rest);
    }

    /**
     * Clearing first lets setType rebuild the menu without duplicating items; for type "extra" the
     * video item is hidden.
     */
    public void setUpToolbar() {
        resultsToolbar.getMenu().clear();
        resultsToolbar.setTitle(R.string.records);
        resultsToolbar.inflateMenu(R.menu.ex_view_results_toolbar);

        if (type.equals("extra")) {
            final MenuItem videoItem = resultsToolbar.getMenu().findItem(R.id.videoToggle);
            videoItem.setVisible(false);
        }

        resultsToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Save, chart and video items are handled here; the chart item depends on
                // setGoResultsIntent and recordsets having been set.
                if (item.getItemId() == R.id.saveResults) {
                    saveResults();
                    return true;
                } else if (item.getItemId() == R.id.drawChart) {
                    communicator.goResults(getGoResultsIntent());
                    return true;
                } else if (item.getItemId() == R.id.videoToggle) {
                    openVideoComp();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * setCustom must have run first; a custom exercise is treated as having no video unless
     * customVid is also "1".
     */
    private void openVideoComp() {
        /*
        Play the comp video for this exercise, or record one if none exists yet
         */
        if (custom.equals("1") && !customVid.equals("1")) {
            Toast.makeText(mContext, "There is no video for this exercise", Toast.LENGTH_LONG).show();
        } else {
            Intent comp;
            // Plays the saved comparison video if its file exists at compVideoPath, otherwise
            // opens the recorder; both get the same extras, including the "excersiseName" key as
            // spelled.
            if (fileHelper.fileExists(compVideoPath)) {
                comp = new Intent(mContext, CompVideosPlay.class);
            } else {
                comp = new Intent(mContext, CompVideosRecord.class);
            }
            comp.putExtra("excersiseName", exerciseNameVar);
            comp.putExtra("exerciseId", Integer.toString(exerciseId));
            comp.putExtra("custom", custom);
            comp.putExtra("customVid", customVid);
            comp.putExtra("videoFilename", videoFilename);

            mContext.startActivity(comp);
        }
    }

    /**
     * Only enlarges text on the show-exercise screen, so setOnShowExercise must be called before
     * the value setters for it to take effect; the API check picks the context-free
     * setTextAppearance that exists from Android M on.
     */
    private void setupTextSize(TextView textView) {
        if (onShowExercise == true) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                textView.setTextAppearance(android.R.style.TextAppearance_Medium);
            } else {
                textView.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
            }
        }
    }

    /**
     * Both strings must be decimal integers; also fixes the comparison video path, for example
     * exercise "42" with client id 7 gives ".../PTDCompVideos/compVideo42c7.mp4" under the app's
     * external files directory.
     */
    public void setEntryIdExerciseId(String entry, String exercise) {
        entryId = Integer.parseInt(entry);
        exerciseId = Integer.parseInt(exercise);
        String externalStorageDirVideos = mContext.getExternalFilesDir(null) + File.separator + "PTDCompVideos";
        compVideoPath = externalStorageDirVideos + "/compVideo" + exercise + "c" + Integer.toString(user.getClientId()) + ".mp4";
    }

    public int getEntryId() {
        return entryId;
    }

    public int getExtraId() {
        return extraId;
    }

    public void setExtraId(int extraId) {
        this.extraId = extraId;
    }

    public String getType() {
        return type;
    }

    /**
     * Only switching to "extra" rebuilds the toolbar to hide the video item; setting any other
     * type leaves the menu as it is.
     */
    public void setType(String type) {
        this.type = type;
        if (type.equals("extra")) {
            setUpToolbar();
        }
    }

    /**
     * The stored text is what openSesame and closeSesame report to the communicator.
     */
    public void setNumberLetter(String text) {
        numberLetter.setVisibility(VISIBLE);
        numLet = text;
        numberLetter.setText(text);
    }

    public int getTheId() {
        return theId;
    }

    public String getNumberLetter() {
        return numLet;
    }

    /**
     * The name is always kept for the video intent, but shown only when asked.
     */
    public void setExerciseName(String text, Boolean showOnExercise) {
        exerciseNameVar = text;
        if (showOnExercise) {
            exerciseName.setVisibility(VISIBLE);
            exerciseName.setText(text);
        }
    }

    public void setVideofilename(String text){
        videoFilename = text;
    }

    public void setCustom(String text, String customVid) {
        custom = text;
        this.customVid = customVid;
    }

    /**
     * Each of these value setters ignores "" and "0", leaving its view hidden; an empty value
     * after a real one doesn't hide the view again.
     */
    public void setIntensity(String text) {
        if (!text.equals("") && !text.equals("0")) {
            intensity.setVisibility(VISIBLE);
            intensity.setText("Intensity: " + text);
            setupTextSize(intensity);
        }
    }

    public void setTime(String text) {
        if (!text.equals("") && !text.equals("0")) {
            time.setVisibility(VISIBLE);
            time.setText("Time: " + text);
            setupTextSize(time);
        }
    }

    public void setSets(String text) {
        if (!text.equals("") && !text.equals("0")) {
            sets.setVisibility(VISIBLE);
            sets.setText("Sets: " + text);
            setupTextSize(sets);
        }
    }

    public void setReps(String text) {
        if (!text.equals("") && !text.equals("0")) {
            reps.setVisibility(VISIBLE);
            reps.setText("Reps: " + text);
            setupTextSize(reps);
        }
    }

    public void setTempo(String text) {
        if (!text.equals("") && !text.equals("0")) {
            tempo.setVisibility(VISIBLE);
            tempo.setText("Tempo: " + text);
            setupTextSize(tempo);
        }
    }

    public void setRest(String text) {
        if (!text.equals("") && !text.equals("0")) {
            rest.setVisibility(VISIBLE);
            rest.setText("Rest: " + text);
            setupTextSize(rest);
        }
    }

    public void setThumbResource(int res) {
        exerciseThumb.setVisibility(VISIBLE);
        exerciseThumb.setImageResource(res);
    }

    public void setThumbBitmap(Bitmap bitmap) {
        exerciseThumb.setVisibility(VISIBLE);
        exerciseThumb.setImageBitmap(bitmap);
    }

    /**
     * Picasso loads the URL asynchronously and shows the placeholder until it arrives; the local
     * argument isn't read.
     */
    public void setThumbFromUrl(String url, String local) {
        exerciseThumb.setVisibility(VISIBLE);
        Picasso.get().setLoggingEnabled(true);
        Picasso.get().load(url).placeholder(R.drawable.thumbnail_placeholder).into(exerciseThumb);
    }

    /**
     * Resets the image to the placeholder whether the thumbnail is shown or hidden.
     */
    public void setShowDefaultImage(Boolean show) {
        if (show) {
            exerciseThumb.setVisibility(VISIBLE);
        } else {
            exerciseThumb.setVisibility(GONE);
        }
        exerciseThumb.setImageDrawable(getResources().getDrawable(R.drawable.thumbnail_placeholder));
    }

    /**
     * The flag is remembered so closing the results section can bring the space back after opening
     * hid it.
     */
    public void setHasBottomSpace(Boolean show) {
        hasBottomSpace = show;
        if (show) {
            showBottomSpace();
        } else {
            hideBottomSpace();
        }
    }

    private void showBottomSpace() {
        bottomSpace.setVisibility(VISIBLE);
    }

    private void hideBottomSpace() {
        bottomSpace.setVisibility(GONE);
    }

    private void showBorderLines() {
        topLine.setVisibility(VISIBLE);
        bottomLine.setVisibility(VISIBLE);
    }

    private void hideBorderLines() {
        topLine.setVisibility(GONE);
        bottomLine.setVisibility(GONE);
    }

    ///// Animate opening and closing results section
    public void openSesame() {
        unDim();
        slideDownResults();
        moreArrowUp();
        if (onShowExercise == false) {
            showBorderLines();
        }
        hideBottomSpace();

        // extraId identifies extras and exerciseId everything else, so the host gets one id
        // matching the type.
        if(type.equals("extra")){
            theId = extraId;
        }else{
            theId = exerciseId;
        }

        communicator.resultsOpened(numLet, type, theId);
    }

    /**
     * Mirrors openSesame and notifies the communicator, which saveResults relies on since it
     * closes the section before saving.
     */
    public void closeSesame() {
        slideUpResults();
        moreArrowDown();
        hideBorderLines();
        if (hasBottomSpace == true) {
            showBottomSpace();
        }

        if(type.equals("extra")){
            theId = extraId;
        }else{
            theId = exerciseId;
        }

        communicator.resultsClosed(numLet, type, theId);
    }

    /**
     * Same visual close as closeSesame without calling the communicator, for when the host closes
     * items itself.
     */
    public void closeSesameInBackground() {
        slideUpResults();
        moreArrowDown();
        hideBorderLines();
        if (hasBottomSpace == true) {
            showBottomSpace();
        }
    }

    /**
     * Fill-after holds the layer at full opacity after the fade-in ends.
     */
    public void dim() {
        dimLayer.setVisibility(VISIBLE);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(transitionTime);

        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        dimLayer.startAnimation(anim);
    }

    /**
     * Only animates when the layer is showing; it is set GONE when the fade ends, so a later dim
     * starts from hidden.
     */
    public void unDim() {
        if (dimLayer.getVisibility() == VISIBLE) {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dimLayer.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            anim.setDuration(transitionTime);
            dimLayer.startAnimation(anim);
        }
    }

    /**
     * Pivots on the arrow's centre in pixels from its current size, and fill-after keeps it turned
     * 180 degrees after the animation.
     */
    private void moreArrowUp() {
        RotateAnimation anim = new RotateAnimation(0f, 180f, moreArrow.getWidth() / 2, moreArrow.getHeight() / 2);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setDuration(transitionTime);
        moreArrow.startAnimation(anim);
    }

    /**
     * No fill is needed on the way back because the rotation ends at the view's natural 0 degrees.
     */
    private void moreArrowDown() {
        RotateAnimation anim = new RotateAnimation(180f, 0f, moreArrow.getWidth() / 2, moreArrow.getHeight() / 2);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(transitionTime);
        moreArrow.startAnimation(anim);
    }

    private void slideDownResults() {
        isOpen = true;
        resultsSectionHolder.setVisibility(VISIBLE);
    }

    private void slideUpResults() {
        isOpen = false;
        resultsSectionHolder.setVisibility(GONE);
    }

    public boolean getIsOpen() {
        return isOpen;
    }

    public void setGoExerciseIntent(Intent intent) {
        goExercise = intent;
    }

    public Intent getGoExerciseIntent() {
        return goExercise;
    }

    public void setGoResultsIntent(Intent intent) {
        goResults = intent;
    }

    /**
     * Adds "has" or "hasnot" to the stored intent on each call, depending on whether this item has
     * record sets; recordsets must already be set.
     */
    public Intent getGoResultsIntent() {
        String hasRecordsets = "hasnot";
        if (recordsets.length() > 0) {
            hasRecordsets = "has";
        }
        goResults.putExtra("hasRecordsets", hasRecordsets);
        return goResults;
    }

    //////// Results section ////////
    private void saveResults() {
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(exerciseName.getWindowToken(), 0);
        Date currentDate = Calendar.getInstance().getTime();
        String dateString = new SimpleDateFormat("dd MMM yyyy").format(currentDate);
        closeSesame();
        /*
        Passes the entered records and note to the communicator and updates the last records section
         */
        try {
            Date dd = new Date();
            // Epoch seconds, cast to int, shared by every record in this save and by the note
            // timestamp.
            int saveTime = (int) (dd.getTime() / 1000);

            Boolean anyRecordEntered = false;
            // A first pass only checks for any non-empty box, so an all-empty save leaves records
            // and the last date untouched.
            for (int i = 0; i < recordsets.length(); i++) {
                JSONObject thisObject = recordsets.getJSONObject(i);
                int setId = Integer.parseInt(thisObject.optString("set_id"));
                EditText et = (EditText) findViewById(setId);
                String recordText = helper.onlyAscii(et.getText().toString());
                if (!recordText.equals("")) {
                    anyRecordEntered = true;
                }
            }

            if (anyRecordEntered) {
                lastRecordDate = new Date();

                // Cleared before refilling so the summary shows exactly this save, with "" for
                // sets left empty.
                records.clear();

                for (int i = 0; i < recordsets.length(); i++) {
                    JSONObject thisObject = recordsets.getJSONObject(i);
                    int setId = Integer.parseInt(thisObject.optString("set_id"));
                    EditText record = (EditText) findViewById(setId);

                    String recordVal = helper.onlyAscii(record.getText().toString());

                    records.put(Integer.toString(setId), recordVal);
                    saveOneRecord(setId, dateString, recordVal, saveTime);

                }
            }

            String noteText = helper.onlyAscii(notesEditText.getText().toString());
            if (!noteText.equals("")) {
                lastRecordNote.clear();
                lastRecordNote.put("timestamp", Integer.toString(saveTime));
                lastRecordNote.put("noteText", noteText);
                saveNote(noteText, dateString);
            }

            // Runs even when nothing was entered, redrawing the previous records.
            updateLastRecords();
            updateRecordNote();

            // Records were already passed to the communicator; this only tells the user they will
            // be sent once a connection returns.
            if (!fileHelper.haveNetworkConnection()) {
                Toast.makeText(mContext, "The records will be saved when you are back online", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    /**
     * Rebuilds the summary from records: both holders and flows are emptied first so repeat calls
     * don't stack lines, then the date and lines go to the strip or section chosen by onProgram.
     */
    public void updateLastRecords() {
        ArrayList<String> recordLines = recordsToArrayList(records);
        lastRecordHolder.setVisibility(GONE);
        topLastResultsHolder.setVisibility(GONE);
        lastResultsFlow.removeAllViews();
        topLastResults.removeAllViews();

        if (recordLines.size() > 0) {
            if (onProgram) {
                topLastResultsHolder.setVisibility(VISIBLE);
            } else {
                lastRecordHolder.setVisibility(VISIBLE);
            }

            // lastRecordDate is set on every path that fills records (JSON with a real time, a
            // save, today's offline files), so it is non-null whenever lines exist.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yy");
            String d = sdf.format(lastRecordDate);

            if (onProgram) {
                TextView dTextview = new TextView(mContext);
                FlowLayout.LayoutParams fp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                dTextview.setLayoutParams(fp);
                dTextview.setTextColor(Color.WHITE);
                dTextview.setTypeface(null, Typeface.BOLD);
                dTextview.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
                dTextview.setText(Html.fromHtml(d + ": "));
                topLastResults.addView(dTextview);
            } else {
                lastDate.setText(Html.fromHtml("LAST: " + d));
            }

            addLastRecords(recordLines);
        }
    }

    /**
     * LinkedHashMap keeps the keys in the order they are put for the communicator; entry, exercise
     * and extra ids are all sent, with type telling which applies.
     */
    private void saveOneRecord(int setId, String dateString, String recordVal, int saveTime) {
        try {
            Map<String, String> saveRecord = new LinkedHashMap<>();
            saveRecord.put("save_time", Integer.toString(saveTime));
            saveRecord.put("date", dateString);
            saveRecord.put("entry_id", Integer.toString(entryId));
            saveRecord.put("exercise_id", Integer.toString(exerciseId));
            saveRecord.put("extra_id", Integer.toString(extraId));
            saveRecord.put("type", type);
            saveRecord.put("set_id", Integer.toString(setId));
            saveRecord.put("record", recordVal);

            communicator.saveRecord(saveRecord);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    private void saveNote(String noteText, String dateString) {
        try {
            Map<String, String> saveNote = new LinkedHashMap<>();
            saveNote.put("date", dateString);
            saveNote.put("exercise_id", Integer.toString(exerciseId));
            saveNote.put("entry_id", Integer.toString(entryId));
            saveNote.put("extra_id", Integer.toString(extraId));
            saveNote.put("type", type);
            saveNote.put("content", noteText);

            communicator.saveNote(saveNote);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    /**
     * Reads today's offline-saved records and note from files and shows them in place of the older
     * values.
     */
    public void checkForSaveLaters() {
        Date today = Calendar.getInstance().getTime();
        long timestamp = today.getTime() / 1000;

        if (recordsets.length() > 0) {
            Boolean needsRefresh = true;
            for (int i = 0; i < recordsets.length(); i++) {
                try {
                    JSONObject thisObject = recordsets.getJSONObject(i);
                    String setId = thisObject.optString("set_id");

                    String recordKeyPrefix = "recmaps" + setId + "e";
                    String date = new SimpleDateFormat("yyyyMMdd").format(today);
                    // Keys combine set, entry, type, extra and today's date; set 5, entry 12, type
                    // "exercise", extra 0 gives "recmaps5e12exercise0d" followed by yyyyMMdd.
                    String key = recordKeyPrefix + Integer.toString(entryId) + type + Integer.toString(extraId) + "d" + date;

                    Map<String, String> recMap = fileHelper.readMapFromFile(key);
                    if (recMap.size() > 0) {
                        // The first set found on file clears records once and dates them today;
                        // later sets add to it, and sets without a file keep no value.
                        if (needsRefresh) {
                            records.clear();
                            lastRecordDate = today;
                        }
                        needsRefresh = false;
                        records.put(setId, recMap.get("record"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PTD", "JSON Exception Caught: " + e.toString());
                }
            }
            // Runs even when no file was found, redrawing from the existing records.
            updateLastRecords();
        }

        try {
            String noteKeyPrefix = "notemape";
            String date = new SimpleDateFormat("yyyyMMdd").format(today);
            String key = noteKeyPrefix + Integer.toString(entryId) + type + Integer.toString(extraId) + "d" + date;

            Map<String, String> noteMap = fileHelper.readMapFromFile(key);
            if (noteMap.size() > 0) {
                lastRecordNote.clear();
                // The note is dated now rather than at its original save time.
                lastRecordNote.put("timestamp", Long.toString(timestamp));
                lastRecordNote.put("noteText", noteMap.get("content"));
                updateRecordNote();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "JSON Exception Caught: " + e.toString());
        }
    }

    /**
     * The show-exercise and tracking-results modes each turn the others off and hide the play
     * button; passing false just clears this flag and leaves onProgram off.
     */
    public void setOnShowExercise(Boolean show) {
        onShowExercise = show;
        if (onShowExercise) {
            onTrackingResults = false;
            onProgram = false;
            hidePlayExerciseButton();
        }
    }

    public void setOnTrackingResults(Boolean show) {
        onTrackingResults = show;
        if (onTrackingResults) {
            onShowExercise = false;
            onProgram = false;
            hidePlayExerciseButton();
        }
    }

    public void hidePlayExerciseButton() {
        playExercise.setVisibility(GONE);
    }

    /**
     * The CUSTOM build flag chooses between an explicit dark grey and CustomColors' default for
     * the date and header texts.
     */
    public void setColors() {
        colors.updateEditText(notesEditText, R.color.ptd_dark_grey);
        colors.updateLine(topLine);
        colors.updateLine(bottomLine);
        if (BuildConfig.CUSTOM) {
            colors.updateTextView(lastDate, R.color.ptd_dark_grey);
            colors.updateTextView(todayText, R.color.ptd_dark_grey);
            colors.updateTextView(lastDateNote, R.color.ptd_dark_grey);
        } else {
            colors.updateTextView(lastDate);
            colors.updateTextView(todayText);
            colors.updateTextView(lastDateNote);
        }
    }

    public void setCommunicator(Communicator c) {
        communicator = c;
    }

    /**
     * Callbacks the host implements for navigation, saving, and open/close notices; the id passed
     * is the one selected by type, as in theId.
     */
    public interface Communicator {
        public void playExercise(Intent goExercise);

        public void goResults(Intent goResults);

        public void saveRecord(Map<String, String> record);

        public void saveNote(Map<String, String> note);

        public void resultsClosed(String numberLetter, String type, int entryExerciseExtraId);
        public void resultsOpened(String numberLetter, String type, int entryExerciseExtraId);
    }
}
