package com.taldarel;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.FileHelper;
import com.taldarel.support.OverrideEntry;
import com.taldarel.views.SectioHeaderView;
import com.taldarel.views.TimerView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowProgram extends AppCompatActivity implements ExerciseView.Communicator {
    PTDUser user;
    FileHelper fileHelper; Context mContext;

    /**
     * Stage flags used as 0 or 1: dataRetrievedOk for the display fetch, and dataDownloadedOk,
     * vidsDownloadedOk and attachDownloadedOk for the three offline download stages.
     * savingRecordsInProgress instead counts SaveRecordTask instances still running, so the
     * progress rotator is hidden only when the last of them finishes.
     */
    int dataRetrievedOk = 0,dataDownloadedOk = 0,vidsDownloadedOk = 0,attachDownloadedOk = 0, savingRecordsInProgress = 0;
    /**
     * Set to "yes" in onCreate when this program id is already in the client's recorded download
     * list; together with the download flags it decides whether the menu offers download or
     * update.
     */
    String hasBeenDownloaded = "no";
    /**
     * Phase instructions from the parsed program; the instructions menu item is added only when
     * this is non-empty.
     */
    String instructions = "";
    /**
     * Number of workouts in the phase, from the "ppw" field. The spinner lists workouts 1 to ppw,
     * and the value stays 1 until a program has been parsed.
     */
    int ppw=1;
    /**
     * JSON text of the "exercises" object, keyed by workout number, then section letter, then
     * exercise number; fillProgramTable parses it afresh on every call.
     */
    String justProgram = "";
    /**
     * Raw "workouts" and "sections" arrays from the last parsed response; parseWorkouts and
     * parseSections read these fields rather than taking arguments, so they must be set first.
     */
    String workoutData = "";
    String sectionData = "";
    FloatingActionButton fabTimer;
    /**
     * Parsed PDF and video attachments; attachmentSpinnerItems refer to entries here by index, so
     * these lists must not be reordered between building the spinner and a selection.
     */
    ArrayList<attachment> Pdfs = new ArrayList<attachment>();
    ArrayList<attachment> Videos = new ArrayList<attachment>();
    ArrayList<textAttachment> Texts = new ArrayList<textAttachment>();
    ArrayList<Workout> workouts = new ArrayList<Workout>();
    ArrayList<Section> sections = new ArrayList<Section>();
    /**
     * Flattened list behind the attachments spinner, in the order PDFs, videos, texts. A spinner
     * position is an index into this list, and each item points back into its own typed list.
     */
    ArrayList<attachmentSpinnerItem> attachmentSpinnerItems = new ArrayList<attachmentSpinnerItem>();
    /**
     * Rows of the workout spinner in display order, so a spinner position maps directly to a
     * workout number and, for calendar rows, an event id.
     */
    ArrayList<ProgSpinnerItem> progSpinnerItems = new ArrayList<ProgSpinnerItem>();
    /**
     * Calendar events of type Program for this program, keyed by event id; populateSpinner
     * replaces this map with a date-sorted LinkedHashMap.
     */
    Map<Integer, CalendarEntry> calendarEntries= new HashMap<Integer, CalendarEntry>();
    /**
     * Overrides of sets, reps, tempo, rest, time and intensity for the current event, keyed by
     * program entry id and rebuilt on each fillProgramTable.
     */
    SparseArray<OverrideEntry> overrides= new SparseArray<OverrideEntry>();

    NDSpinner attachmentsSpinner; CustomColors colors;  ViewGroup progressRotator, progHolder;
    /**
     * Stays false until the attachments spinner delivers its first selection callback, which comes
     * from setting the adapter and must not open an attachment.
     */
    boolean attachmentsSpinnerSet = false;
    /**
     * Raw server response of the latest offline download, kept so getExercisesToDownload can walk
     * every workout in it after the data task finishes.
     */
    String progDownload = null;
    /**
     * exceptionsa collects failures from the background download helpers and is logged in the
     * video and attachment tasks' onPostExecute; idsAfter entries are shown as toasts when the
     * attachment download ends.
     */
    List<Exception> exceptions = new ArrayList<Exception>(); List<Exception> exceptionsa = new ArrayList<Exception>(); List<String> idsAfter = new ArrayList<String>();
    /**
     * Counts workout spinner callbacks so the first one can be skipped. The counter is never
     * reset, so only the very first callback in this activity's life is ignored.
     */
    int flagitemselected = 0;
    Toolbar progToolBar; AppBarLayout toolbarAppBarLayout; NestedScrollView programScroll; TimerView timerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup runs inside one try, so a failure anywhere is only logged and leaves the
        // screen set up up to that point.
        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);
            setContentView(R.layout.show_program_layout);
            attachmentsSpinner = (NDSpinner) findViewById(R.id.attachments_spinner);
            progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
            progHolder = (ViewGroup) findViewById(R.id.prog_holder);
            progToolBar = (Toolbar) findViewById(R.id.progToolbar);
            toolbarAppBarLayout = (AppBarLayout) findViewById(R.id.toolbarAppBarLayout);
            programScroll = (NestedScrollView) findViewById(R.id.programScroll);
            timerView = (TimerView) findViewById(R.id.timerView);
            fabTimer = (FloatingActionButton) findViewById(R.id.fabTimer);
            // Calendar entries are loaded before any title or spinner work because
            // progTitleForEvent and populateSpinner read them.
            dealWithCalendarEvents();
            updateTitle();
            setColors();
            setUpToolbar();
            String[] recordedPrograms;
            // This key must match the one recordProgramDownlaoded writes, or a stored phase would
            // still be offered as a fresh download.
            String recordKey = "recordProgramsFor" + Integer.toString(user.getClientId());
            recordedPrograms = fileHelper.loadArray(recordKey);
            for (String program : recordedPrograms) {
                if (program.equals(Integer.toString(user.getProgramId()))) hasBeenDownloaded = "yes";
            }
            // readFromFile returns "prob" when there is no cached phase. Any other text is the
            // full response saved earlier, so a downloaded phase renders even without a network.
            String savedPhase = readFromFile("PTD_program_" + Integer.toString(user.getProgramId()) + ".txt");
            if (!savedPhase.equals("prob")) {
                updateUI(savedPhase);
            }

            // With a network, the server copy is fetched even if the cache was shown; its updateUI
            // redraws over the cached version, and saveDownloadData rewrites the cache.
            if (fileHelper.haveNetworkConnection()) {
                new AsyncTaskRunner().execute();
            } else {
                Toast.makeText(getBaseContext(), "You need an internet connection to load the program phase", Toast.LENGTH_LONG).show();
                Toast.makeText(getBaseContext(), "When you get online you can download the program to your device to use at anytime", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e){Log.e("Exception", "1: " + e.toString());}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_prog_menu, menu);
        // downloadOrUpdate answers "upload" when the phase is already stored, and the same
        // menu_download id then gets the update label instead of the download label.
        String scheduleDownload = downloadOrUpdate();

            // This method runs again after populateMenu invalidates the menu. The instructions and
            // attachments items appear only once parseProgData has filled those fields, and before
            // that they are empty.
            if (!instructions.equals("")) {
                menu.add(Menu.NONE, R.id.menu_instructions, 6, R.string.instructions).setIcon(R.drawable.ic_menu_paste_holo_dark)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        if (!Pdfs.isEmpty() || !Videos.isEmpty() || !Texts.isEmpty()) {
            menu.add(Menu.NONE, R.id.menu_attachments, 2, R.string.attachments).setIcon(R.drawable.ic_action_attachment)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        if (scheduleDownload.equals("download")) {
            menu.add(Menu.NONE, R.id.menu_download, 10, R.string.download_phase).setIcon(R.drawable.ic_menu_save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        else {
            menu.add(Menu.NONE, R.id.menu_download, 10, R.string.update_phase).setIcon(R.drawable.ic_menu_save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // action_home comes from the inflated XML menu and is tinted with the client's colours.
        MenuItem item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item counts as handled if either the base handler or MenuItemClicked reports it.
        boolean toRet = super.onOptionsItemSelected(item);
        boolean clickedProgItem = MenuItemClicked(item);
        if (clickedProgItem) toRet = true;
        return toRet;
    }

    public void setUpToolbar() {
        // Secondary toolbar over the exercise list: choose_workout_number opens the workout
        // spinner, and view_note opens the current workout's note.
        progToolBar.inflateMenu(R.menu.choose_program_number_toolbar);
        progToolBar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.choose_workout_number){
                            workSpinner();
                            return true;
                        }
                        else if (menuItem.getItemId() == R.id.view_note){
                            goWorkoutNote();
                            return true;
                        }
                        else return false;                    }
                });
        // The note button starts hidden; setWorkoutTitleBar shows it once a workout that has a
        // note is drawn.
        hideNoteButtonOnWorkoutBar();
    }

    private void goWorkoutNote(){
        // getWorkout never returns null, so for an unknown workout number the note is blank and
        // nothing opens.
        Workout thisWorkout = getWorkout(user.getProgramNumber());
        if (!thisWorkout.getNote().equals("")) {
            Intent intent = new Intent(this, InstNut.class);
            intent.putExtra("title", thisWorkout.getTitle());
            intent.putExtra("data", thisWorkout.getNote());
            intent.putExtra("backTo", "prog");
            startActivity(intent);
        }
    }

    private void hideNoteButtonOnWorkoutBar(){
        Menu menu = progToolBar.getMenu();
        MenuItem noteItem = menu.findItem(R.id.view_note);
        noteItem.setVisible(false);
    }

    private void showNoteButtonOnWorkoutBar(){
        Menu menu = progToolBar.getMenu();
        MenuItem noteItem = menu.findItem(R.id.view_note);
        noteItem.setVisible(true);
    }

    private String getWorkoutTitle(int workoutNum){
        String theTitle;
        theTitle = getWorkout(workoutNum).getTitle();
        // Falls back to a numbered label when the workout has no title, e.g. workout 2 with an
        // empty title gives "Workout 2".
        if (theTitle.equals("")) theTitle = "Workout " + Integer.toString(workoutNum);
        return theTitle;
    }

    public void setWorkoutTitleBar(){
        Workout thisWorkout = getWorkout(user.getProgramNumber());
        String eventTitle;
        // An event title takes precedence when the user reached this workout through a calendar
        // event. progTitleForEvent returns "" for an event id missing from calendarEntries, which
        // falls back to the workout title.
        if (user.eventId > 0){
            eventTitle = progTitleForEvent(user.eventId);
        }
        else eventTitle = "";
        String progTitle =  (eventTitle.equals(""))? getWorkoutTitle(user.getProgramNumber()) : eventTitle;
        progToolBar.setTitle(progTitle);
        // The note button follows the workout just drawn, so switching to a workout without a note
        // hides it again.
        if (thisWorkout.note.equals("")) hideNoteButtonOnWorkoutBar();
        else showNoteButtonOnWorkoutBar();
    }

    public String progTitleForEvent(int eventId){
        String theTitle = "";
        CalendarEntry thisEntry = calendarEntries.get(eventId);
        if (thisEntry != null){
            // Builds text of the form "<date> - <24h time> - <workout title>", using "Workout N"
            // when the scheduled workout has no title.
            theTitle = thisEntry.getDateText() + " - " + thisEntry.getTimeText24NoAMPM() + " - ";
            String workoutTitle = getWorkout(thisEntry.getProgNum()).getTitle();
            if (workoutTitle.equals(""))theTitle = theTitle + "Workout " +Integer.toString(thisEntry.getProgNum());
            else theTitle = theTitle + workoutTitle;
        }
        return theTitle;
    }

    public void populateMenu(){
        // Makes Android call onCreateOptionsMenu again, so the menu reflects newly parsed
        // instructions, attachments and download state.
        invalidateOptionsMenu();
    }

    /**
     * Only home, instructions and download set the result to true. Logout finishes the activity
     * and attachments opens the spinner without changing it, and other ids go to the base handler.
     */
    public boolean MenuItemClicked(MenuItem item) {
        boolean toRet = false;
        try {
            int id = item.getItemId();
            if (id == R.id.action_home) {
                goHome();
                toRet = true;
            } else if (id == R.id.action_logout) {
                // resetAndReauth supplies the login intent, and finish removes this screen so back
                // does not return to it.
                Intent Login = user.resetAndReauth();
                startActivity(Login);
                finish();
            } else if (id == R.id.menu_attachments) {
                workAttachmentsSpinner();
            } else if (id == R.id.menu_instructions) {
                Intent intent = new Intent(this, InstNut.class);
                intent.putExtra("title", R.string.instructions);
                intent.putExtra("data", instructions);
                intent.putExtra("backTo", "prog");
                startActivity(intent);
                toRet = true;
            } else if (id == R.id.menu_download) {
                // Both branches confirm and then run the same downloadThePhase; only the dialog
                // wording differs.
                String scheduleDownload = downloadOrUpdate();
                if (scheduleDownload.equals("download")) {
                    new AlertDialog.Builder(this)
                            .setTitle("Confirm download")
                            .setMessage("Click ok to save this program phase to your device. You can then use it even when you are not connected to the interent.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Connectivity is checked when Ok is tapped rather than when
                                    // the dialog opens, since it may change in between.
                                    if (fileHelper.haveNetworkConnection()) {
                                        downloadThePhase();
                                    } else {
                                        Toast.makeText(getBaseContext(), "You need an internet connection to download the program phase", Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Confirm download")
                            .setMessage("Click Ok to check for any changes your trainer may have made and to update the program phase on your device.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (fileHelper.haveNetworkConnection()) {
                                        downloadThePhase();
                                    } else {
                                        Toast.makeText(getBaseContext(), "You need an internet connection to download the program phase", Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
                toRet = true;
            }
            else toRet = super.onOptionsItemSelected(item);
        }
        catch (Exception e){Log.e("Exception", "2: " + e.toString());}
        return toRet;
    }

    private void dealWithCalendarEvents(){
        // Cleared first so a repeated call does not keep events from an earlier read.
        calendarEntries.clear();
        String fileName = "PTD_Schedule_" + Integer.toString(user.getClientId())  + ".txt";
        String savedData = fileHelper.readFromFile(fileName);
        // A missing schedule file reads as "prob" and leaves the map empty, so the spinner then
        // lists workouts only.
        if (!savedData.equals("prob"))
        try{
            CalendarEntry entry;
            JSONArray eventData = new JSONArray(savedData);
            for(int i=0; i< eventData.length(); i++){
                JSONObject thisEntry = eventData.getJSONObject(i);
              entry = new CalendarEntry(mContext, thisEntry);
                // Keeps only Program events scheduled against this program. Entries share keys by
                // event id, so a duplicate id replaces the earlier entry.
                if (entry.getType().equals("Program") && entry.getScheduledId()== user.getProgramId()) {
                    calendarEntries.put(entry.getEventId(), entry);
                }
            }
        }
        catch (Exception e){Log.e("Exception", "3: " + e.toString());}
    }

    private void getOverrides(){
        // Cleared first so overrides from the previous event never apply to the next one.
        overrides.clear();
        String fileName = "PTD_OverrideData_" + Integer.toString(user.getClientId())  + ".txt";
        String savedData = fileHelper.readFromFile(fileName);
        if (!savedData.equals("prob"))
            try{
                OverrideEntry entry;
                JSONArray oData = new JSONArray(savedData);
                for(int i=0; i< oData.length(); i++){
                    JSONObject thisEntry = oData.getJSONObject(i);
                    entry = new OverrideEntry(thisEntry);
                    // Only overrides stored for the user's current event are kept. After a plain
                    // workout row is chosen, goProgramSpinner sets the event id to 0, so only
                    // overrides stored with event id 0 match.
                    if (entry.getEventId()== user.getEventId()) {
                        overrides.put(entry.getEntryId(), entry);
                    }
                }
            }
            catch (Exception e){Log.e("Exception", "4: " + e.toString());}


    }

    public void goSelectClient(){
        Intent intent = new Intent(this, TrainerSelector.class);
        startActivity(intent);
    }

    public void fillProgramTable(int workoutNum) {
        try {
            // The title bar and overrides are refreshed before the loop because the loop reads
            // overrides for every exercise.
            setWorkoutTitleBar();
            getOverrides();
            // The stored file names are listed once per fill and matched against each exercise's
            // thumbnail name below.
            ArrayList<String> videoFiles = getVideoFileList();
            // Previous cards and headers are removed so switching workouts does not append to the
            // old list.
            progHolder.removeAllViews();
            char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
            int sectionCount, exerciceCount;
            JSONObject programInfo = new JSONObject(justProgram);
            // A workout number absent from the program yields "", which fails to parse, so the
            // outer catch leaves the list empty.
            JSONObject thisWorkout = new JSONObject(programInfo.optString(Integer.toString(workoutNum)));
            sectionCount = thisWorkout.length();
            // Sections are expected under keys "A", "B", … in order. sectionCount is the number of
            // keys, and section s uses letter s-1, so three keys give A, B and C; a 27th key would
            // index past the alphabet and end the fill through the outer catch.
            for (int s = 1; s<=sectionCount; s++) {
                String section = Character.toString(alphabet[s-1]);
                Section sectionInfo = getSection(workoutNum, s);
                SectioHeaderView sh = new SectioHeaderView(this, sectionInfo);
                progHolder.addView(sh);
                JSONObject thisSection;
                // Per-section try: a missing section or a bad exercise skips the rest of that
                // section, keeping its header, and moves on to the next section.
                try{thisSection = new JSONObject(thisWorkout.optString(section));exerciceCount = thisSection.length();
                    for (int ex = 1; ex <= exerciceCount; ex++) {
                        JSONObject exercise = new JSONObject(thisSection.optString(Integer.toString(ex)));
                        String exerciseId = exercise.optString("excersise_id");
                        String entry_id = exercise.optString("entry_id");
                        String sets = exercise.optString("sets");
                        String reps = exercise.optString("reps");
                        String tempo = exercise.optString("tempo");
                        String rest = exercise.optString("rest");
                        String intensity = exercise.optString("intensity");
                        String exerciseTIme = exercise.optString("time");
                        String name = exercise.optString("excersise_name");
                        String note = exercise.optString("note");
                        String custom = exercise.optString("custom");
                        String custom_vid = exercise.optString("custom_vid");
                        exercise.optString("saved_results");
                        // recordsets, last_record and last_record_note must each hold valid JSON.
                        // A missing field gives "", which fails to parse and drops the remaining
                        // exercises of the section.
                        String recordsetsJSON = exercise.optString("recordsets");
                        JSONArray recordsets = new JSONArray(recordsetsJSON);
                        String lastRecordsJSON = exercise.optString("last_record");
                        JSONObject lastRecords = new JSONObject(lastRecordsJSON);
                        String lastRecordNoteJSON =  exercise.optString("last_record_note");
                        JSONObject lastRecordNote = new JSONObject(lastRecordNoteJSON);
                        String thumbFilename;
                        String videoFilename;
                        // Server-provided file names win. Otherwise names are derived from the
                        // exercise id, e.g. id 42 gives "vd42m_thumb.png" and "vd42mlow.mp4", or
                        // for a custom exercise "cvd42_thumb_00001.png" and "cvd42.mp4". These
                        // rules must match ExerciseForDownload so downloaded files are found.
                        if (exercise.has("thumb_filename")){
                            thumbFilename = exercise.optString("thumb_filename");
                            videoFilename = exercise.optString("video_filename");
                        }
                        else if (custom.equals("1")){
                            thumbFilename = "cvd" + exerciseId + "_thumb_00001.png";
                            videoFilename = "cvd" + exerciseId +".mp4";
                        }
                        else{
                            thumbFilename = "vd" + exerciseId + "m_thumb.png";
                            videoFilename = "vd" + exerciseId +"mlow.mp4";
                        }
                        // An override for this entry replaces all six prescription values. A
                        // non-numeric entry_id makes parseInt throw and ends the section through
                        // the inner catch.
                        if (overrides.get(Integer.parseInt(entry_id)) != null){
                            OverrideEntry thisOverride = overrides.get(Integer.parseInt(entry_id));
                            sets = thisOverride.getSets();
                            reps= thisOverride.getReps();
                            tempo= thisOverride.getTempo();
                            rest= thisOverride.getRest();
                            exerciseTIme= thisOverride.getTime();
                            intensity= thisOverride.getIntensity();
                        }
                        ExerciseView view = new ExerciseView(this);
                        view.setNumberLetter(section+Integer.toString(ex));
                        view.setEntryIdExerciseId(entry_id, exerciseId);
                        view.setCommunicator(this);
                        new ImageView(this);
                        String src = "";
                        // The remote thumbnail source depends on the custom flag and is used only
                        // when the file is not stored locally.
                        if (custom.equals("1"))src = Constants.customExerciseVideoPath + thumbFilename;
                        else src = Constants.exerciseVideoPath + thumbFilename;
                        String thumbNail = "no";
                        // A thumbnail counts as stored only on an exact file name match in
                        // PTDVideos.
                        for (String thumbFile : videoFiles) {
                            if (thumbFile.equals(thumbFilename))
                                thumbNail = "yes";
                        }
                        // A custom exercise without its own video gets the bundled placeholder
                        // thumbnail, whatever is stored locally.
                        if (custom.equals("1") && custom_vid.equals("0")) view.setThumbResource(getResources().getIdentifier("com.taldarel:drawable/no_vid_thumb", null, null));
                        else {
                            if (thumbNail.equals("yes")) {
                                // A stored thumbnail is decoded straight from external storage
                                // instead of being fetched again.
                                String PTDVideoDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
                                Bitmap myBitmap = BitmapFactory.decodeFile(PTDVideoDir + "/" + thumbFilename);
                                view.setThumbBitmap(myBitmap);
                            }
                            else view.setThumbFromUrl(src,thumbFilename);
                        }
                        view.setExerciseName(name, true);
                        view.setCustom(custom, custom_vid);
                        view.setSets(sets);
                        view.setReps(reps);
                        view.setRest(rest);
                        view.setTempo(tempo);
                        view.setTime(exerciseTIme);
                        view.setIntensity(intensity);
                        view.setRecordsFromJSON(lastRecords, recordsets);
                        view.setRecordNote(lastRecordNote);
                        view.setVideofilename(videoFilename);
                        view.checkForSaveLaters();
                        // The intent carries the values after overrides, so the exercise screen
                        // shows the same numbers as the card.
                        final Intent goExerciseIntent = new Intent(mContext, ShowExercise.class);
                        goExerciseIntent.putExtra("exerciseId", exerciseId);
                        goExerciseIntent.putExtra("entryId", entry_id);
                        goExerciseIntent.putExtra("sets", sets);
                        goExerciseIntent.putExtra("reps", reps);
                        goExerciseIntent.putExtra("tempo", tempo);
                        goExerciseIntent.putExtra("rest", rest);
                        goExerciseIntent.putExtra("intensity", intensity);
                        goExerciseIntent.putExtra("time", exerciseTIme);
                        goExerciseIntent.putExtra("excersiseName", name);
                        goExerciseIntent.putExtra("note", note);
                        goExerciseIntent.putExtra("custom", custom);
                        goExerciseIntent.putExtra("customVid", custom_vid);
                        goExerciseIntent.putExtra("thumbFilename", thumbFilename);
                        goExerciseIntent.putExtra("videoFilename", videoFilename);
                        goExerciseIntent.putExtra("lastRecordsJSON", lastRecordsJSON);
                        goExerciseIntent.putExtra("recordsetsJSON", recordsetsJSON);
                        goExerciseIntent.putExtra("lastRecordNoteJSON", lastRecordNoteJSON);
                        view.setGoExerciseIntent(goExerciseIntent);
                        // The results screen is opened for this exercise id and told to come back
                        // to the program view.
                        final Intent resultsIntent = new Intent(mContext, ResultsMain.class);
                        resultsIntent.putExtra("backTo", "prog");
                        resultsIntent.putExtra("extraExerciseType", "exerciseId");
                        resultsIntent.putExtra("title", name);
                        resultsIntent.putExtra("theId", exerciseId);
                        view.setGoResultsIntent(resultsIntent);
                        progHolder.addView(view);
                        // Every card except the very last one gets bottom spacing. For example,
                        // with two sections of three exercises, only B3 has none.
                        if (!(s == sectionCount && ex == exerciceCount)){
                            view.setHasBottomSpace(true);
                        }
                    }
                }
                catch (Exception e){Log.e("Exception", "No exercises in section: " + e.toString());}
            }//for sections

        }
        catch (Exception e){Log.e("Exception", "5: " + e.toString());}

    }

    @Override
    public void resultsOpened(final String numLet, String action, int secondsLeft){
        ExerciseView thisExerciseView = null;
        for (int i = 0; i < progHolder.getChildCount(); i++) {
            View v = progHolder.getChildAt(i);
            if (v instanceof ExerciseView) {
                final ExerciseView viewToDim = (ExerciseView) v;
                if (viewToDim.numLet.equals(numLet)) {
                    thisExerciseView = viewToDim;
                }
                else {
                    // Every other card is dimmed, and any that is still open is closed, so only
                    // the sending card stays expanded.
                    viewToDim.dim();
                    if (viewToDim.getIsOpen())viewToDim.closeSesameInBackground();
                }
            }
        }
        if (thisExerciseView != null){
            final ExerciseView gotSendingView = thisExerciseView;
            // Posting delays the scroll until after the pending layout pass, so getTop and
            // getBottom reflect the card's expanded size.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    // Scrolls so the card's midpoint sits in the middle of the viewport. For
                    // example, top 800, bottom 1000 and a viewport of 600 give (1800-600)/2 = 600,
                    // placing midpoint 900 at 600+300.
                    int localViewTop = (gotSendingView.getTop() + gotSendingView.getBottom() - programScroll.getHeight() )/2;
                    ObjectAnimator animation = ObjectAnimator.ofInt(programScroll, "scrollY", localViewTop);
                    animation.setDuration(1000L);
                    animation.start();
                    // The app bar collapses only when the scroll target lies below the toolbar's
                    // height, giving the open card more room.
                    if (localViewTop > progToolBar.getHeight()) toolbarAppBarLayout.setExpanded(false);
                }
            });
        }
    }

    @Override
    public void resultsClosed(String numLet, String action, int secondsLeft) {
        ExerciseView thisExerciseView = null;
        for (int i = 0; i < progHolder.getChildCount(); i++) {
            View v = progHolder.getChildAt(i);
            if (v instanceof ExerciseView) {
                final ExerciseView viewToDim = (ExerciseView) v;
                // Every card is undimmed, including the one that closed.
                viewToDim.unDim();
                if (viewToDim.numLet.equals(numLet)) {
                    thisExerciseView = viewToDim;
                }
            }
        }
        if (thisExerciseView != null){
            final ExerciseView gotSendingView = thisExerciseView;
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    int localViewTop = (gotSendingView.getTop() + gotSendingView.getBottom() - programScroll.getHeight() )/2;
                    ObjectAnimator animation = ObjectAnimator.ofInt(programScroll, "scrollY", localViewTop);
                    animation.setDuration(1000L);
                    animation.start();
                    // The app bar is always re-expanded once a card closes, undoing the collapse
                    // from resultsOpened.
                    toolbarAppBarLayout.setExpanded(true);
                }
            });
        }
    }

    @Override
    public void playExercise(Intent goExerciseIntent) {
        startActivity(goExerciseIntent);
    }

    @Override
    public void goResults(Intent resultsIntent) {
        startActivity(resultsIntent);
    }

    @Override
    public void saveRecord(Map<String,String> toSave) {
        //first put in phase_id etc
        toSave.put("save_phase_id", Integer.toString(user.getProgramId()));
        // Request type, user id and token are added so the same map can be posted directly or
        // replayed later from a stored file.
        toSave.put("rtype","saveTrackingRecord");
        toSave.put("uid",Integer.toString(user.getUserId()));
        toSave.put("token",user.getToken());
        // Offline saves, and saves whose post fails, are stored per set: the file prefix carries
        // the set id so each set's record gets its own file.
        String namePart = "recmaps" + toSave.get("set_id") + "e";
        if (fileHelper.haveNetworkConnection()){
            new SaveRecordTask(namePart).execute(toSave);
        } else{
            saveRecordToSaveLater(toSave, namePart);
        }

    }

    private void saveRecordToSaveLater(Map<String,String> toSave, String filePrefix){
        try {
            // The "date" value must be in "dd MMM yyyy" form, parsed with the default locale. A
            // parse failure is caught and logged, and nothing is stored.
            Date recordDate = new SimpleDateFormat("dd MMM yyyy").parse(toSave.get("date"));
            String dayDigits = new SimpleDateFormat("yyyyMMdd").format(recordDate);
            String filename = "no";
            String listName = "";
            // The name combines prefix, entry id, type, extra id and the day as yyyyMMdd. For
            // example, prefix "recmaps3e", entry 12, type "w" and extra id 0 give "recmaps3e12w0d"
            // followed by eight date digits.
            filename = filePrefix + toSave.get("entry_id") + toSave.get("type") + toSave.get("extra_id") + "d" + dayDigits;
            listName = "recordsToServer";
            fileHelper.writeMapToFile(toSave, filename);
            // The name is listed under recordsToServer only once. A later save with the same set,
            // entry, type, extra id and day reuses the same name.
            fileHelper.addToSavedArrayNoDuplicate(filename, listName);
        }
        catch (Exception e) { e.printStackTrace(); Log.e("PTD", "Exception Caught: " + e.toString());}
    }

    @Override
    public void saveNote(Map<String,String> toSave) {
        //first put in phase_id etc
        toSave.put("rtype","uploadTrackingNote");
        toSave.put("uid",Integer.toString(user.getUserId()));
        toSave.put("token",user.getToken());
        toSave.put("save_phase_id", Integer.toString(user.getProgramId()));
        toSave.put("trainer_id", Integer.toString(user.getTrainerId()));
        toSave.put("client_id", Integer.toString(user.getClientId()));
        if (fileHelper.haveNetworkConnection()) {
            new SaveRecordTask("notemape").execute(toSave);
        } else{
            // Notes have no set id, so their stored name is built from entry, type, extra id and
            // date alone.
            String namePart = "notemape";
            saveRecordToSaveLater(toSave, namePart);
        }
    }

    public void parseProgData(String response){
        JSONObject jTop = null;
        String exercises = "";
        try {
            jTop = new JSONObject(response);
            // A response without an "errors" array gives "", which fails to parse, so it is
            // treated like a failure and the fields keep their previous values.
            JSONArray errorsJSON = new JSONArray(jTop.optString("errors"));
            if (errorsJSON.length()>0) {
                Toast.makeText(getBaseContext(), "There was a problem loading the program", Toast.LENGTH_LONG).show();
                dataRetrievedOk = 0;
            }
            else {
                JSONObject JSONProgram = new JSONObject(jTop.optString("program"));
                instructions = JSONProgram.optString("instructions");
                // A non-numeric ppw throws here, which stops parsing before exercises, sections
                // and workouts are read.
                ppw = Integer.parseInt(JSONProgram.optString("ppw"));
                user.setProgramTitle(JSONProgram.optString("title"));
                user.setClientUserName(JSONProgram.optString("first_name") + " " + JSONProgram.optString("surname"));
                exercises = jTop.optString("exercises");
                // sectionData and workoutData are assigned before parseSections and parseWorkouts
                // because those methods read the fields.
                sectionData = jTop.optString("sections");
                workoutData = jTop.optString("workouts");
                sections = parseSections();
                workouts = parseWorkouts();
                String attachments = jTop.optString("attachments");
                parseAttachments(attachments);
            }
        }
        catch (Exception e){Log.e("Exception", "6: " + e.toString());}

        // This assignment sits outside the try, so justProgram is always replaced: with the
        // exercises JSON on success, or with "" when the response had errors or parsing stopped
        // early.
        justProgram = exercises;
    }

    public void updateTitle(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(user.getProgramTitle());
        colors.updateActionBar(actionBar);
    }

    /**
     * Each list is cleared just before it is refilled. If "video" is missing, the exception stops
     * the method with Pdfs already refreshed while Videos and Texts keep their old contents.
     */
    public void parseAttachments(String response) {
        try {
            JSONObject JSONAttachments = new JSONObject(response);
            JSONArray pdfs = new JSONArray(JSONAttachments.optString("pdf"));
            Pdfs.clear();
            for (int i = 0; i <= pdfs.length()-1; i++){
                JSONObject JSONObj = pdfs.getJSONObject(i);
                attachment thisAttachment = new attachment();
                thisAttachment.setTitle(JSONObj.optString("title"));
                thisAttachment.setUrl(JSONObj.optString("url"));
                thisAttachment.setFileName(JSONObj.optString("file"));
                Pdfs.add(thisAttachment);
            }
            JSONArray videos = new JSONArray(JSONAttachments.optString("video"));
            Videos.clear();
            for (int i = 0; i <= videos.length()-1; i++){
                JSONObject JSONObj = videos.getJSONObject(i);
                attachment thisAttachment = new attachment();
                thisAttachment.setTitle(JSONObj.optString("title"));
                thisAttachment.setUrl(JSONObj.optString("url"));
                thisAttachment.setFileName(JSONObj.optString("file"));
                Videos.add(thisAttachment);
            }
            JSONArray texts = new JSONArray(JSONAttachments.optString("text"));
            Texts.clear();
            for (int i = 0; i <= texts.length()-1; i++){
                JSONObject JSONObj = texts.getJSONObject(i);
                textAttachment thisAttachment = new textAttachment();
                thisAttachment.setTitle(JSONObj.optString("title"));
                thisAttachment.setContent(JSONObj.optString("content"));
                Texts.add(thisAttachment);
            }

        }catch (Exception e) {e.printStackTrace();}
    }

    private ArrayList<Workout> parseWorkouts(){
        ArrayList<Workout> WorkoutsArray = new ArrayList<Workout>();
        try {
        // Empty workout data yields an empty list, so getWorkout then returns blank workouts.
        if (!workoutData.equals("")){
            JSONArray workoutsData = new JSONArray(workoutData);
            for (int i = 0; i <= workoutsData.length()-1; i++){
                JSONObject JSONObj = workoutsData.getJSONObject(i);
                Workout thisWorkout = new Workout();
                thisWorkout.setTitle(JSONObj.optString("title"));
                thisWorkout.setNote(JSONObj.optString("note"));
                // A non-numeric workout_number stops the loop; workouts parsed before it are still
                // returned.
                thisWorkout.setWorkoutNum(Integer.parseInt(JSONObj.optString("workout_number")));
               WorkoutsArray.add(thisWorkout);
            }
        }

        }catch (Exception e) {e.printStackTrace();}
        return WorkoutsArray;
    }

    /**
     * The last workout with a matching number wins. With no match a blank Workout is returned,
     * with title and note "", never null, so callers can compare them directly.
     */
    private Workout getWorkout(int workoutNum){
        Workout thisWorkout = new Workout();
        for (int i = 0; i < workouts.size(); i++) {
            if (workouts.get(i).getWorkoutNum() == workoutNum)thisWorkout = workouts.get(i);
        }
        // Setting the number makes a blank result still carry the requested workout number.
        thisWorkout.setWorkoutNum(workoutNum);
        return thisWorkout;
    }

    private ArrayList<Section> parseSections(){
        ArrayList<Section> sectionsArray = new ArrayList<Section>();
        try {
            // Empty section data yields an empty list, so getSection hands out blank sections.
            if (!sectionData.equals("")) {
                JSONArray sectionDataJSON = new JSONArray(sectionData);
                for (int i = 0; i <= sectionDataJSON.length() - 1; i++) {
                    JSONObject JSONObj = sectionDataJSON.getJSONObject(i);
                    Section thisSection = new Section();
                    thisSection.setTitle(JSONObj.optString("title"));
                    thisSection.setNote(JSONObj.optString("note"));
                    thisSection.setRounds(JSONObj.optString("rounds"));
                    thisSection.setWorkoutNum(Integer.parseInt(JSONObj.optString("workout_number")));
                    thisSection.setSectionNum(Integer.parseInt(JSONObj.optString("section_number")));
                    // rounds_select must be an integer string; a failure here ends the loop with
                    // the sections parsed so far.
                    thisSection.setRoundsSelect(Integer.parseInt(JSONObj.optString("rounds_select")));
                    sectionsArray.add(thisSection);
                }
            }
        }catch (Exception e) {e.printStackTrace();}
        return sectionsArray;
    }

    /**
     * Same lookup rule as getWorkout, matching on both workout and section number, with a blank
     * Section when none matches.
     */
    private Section getSection(int workoutNum, int sectionNum){
        Section thisSection = new Section();
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).getWorkoutNum() == workoutNum && sections.get(i).getSectionNum() == sectionNum)thisSection = sections.get(i);
        }
        thisSection.setSectionNum(sectionNum);
        thisSection.setWorkoutNum(workoutNum);
        return thisSection;
    }

    /**
     * Returns a new LinkedHashMap whose iteration order is ascending by getDate, leaving the input
     * map untouched. Collections.sort is stable, so events with equal dates keep their previous
     * relative order.
     */
    private static Map<Integer, CalendarEntry> sortCalendarEntries(Map<Integer, CalendarEntry> entries)
    {
        // Convert map to list of Mapentries
        List<Map.Entry<Integer, CalendarEntry>> list =
                new LinkedList<Map.Entry<Integer, CalendarEntry>>(entries.entrySet());

        // Sort the list by date
        Collections.sort(list, new Comparator<Map.Entry<Integer, CalendarEntry>>()
        {
            public int compare(Map.Entry<Integer, CalendarEntry> o1,
                               Map.Entry<Integer, CalendarEntry> o2)
            {
                return (o1.getValue()).getDate().compareTo(o2.getValue().getDate());
            }
        });

        // iterate over the result
        Map<Integer, CalendarEntry> temp = new LinkedHashMap<Integer, CalendarEntry>();
        for (Map.Entry<Integer, CalendarEntry> entry : list)
        {
            temp.put(entry.getKey(), entry.getValue());
        }

        return temp;
    }

    public void populateSpinner() {
        List<String> list;
        list = new ArrayList<String>();
        try
        {
            int placeCount = 0, eventSelect = user.getProgramNumber()-1;
            progSpinnerItems.clear();
            // The first ppw rows are always the plain workouts, numbered from 1, so row x-1 is
            // workout x.
            for (int x = 1; x <= ppw; x++) {
                placeCount++;
                ProgSpinnerItem newItem = new ProgSpinnerItem();
                newItem.setProgNum(x);
                newItem.setText(getWorkoutTitle(x));
                progSpinnerItems.add(newItem);
            }
            // The field is replaced with the sorted copy, so later lookups and iterations see date
            // order.
            calendarEntries = sortCalendarEntries(calendarEntries);
            for (Map.Entry<Integer, CalendarEntry> entry : calendarEntries.entrySet()) {
                CalendarEntry thisEntry = entry.getValue();
                placeCount++;
                ProgSpinnerItem newItem = new ProgSpinnerItem();
                newItem.setProgNum(thisEntry.getProgNum());
                newItem.setEventId(thisEntry.getEventId());
                String eventTitle = progTitleForEvent(thisEntry.getEventId());
                newItem.setText(eventTitle);
                progSpinnerItems.add(newItem);
                // Records the row of the current event. For example, ppw 3 and events e1 and e2,
                // with e2 current, gives rows 0 to 2 for workouts, 3 for e1 and 4 for e2, so
                // eventSelect is 4; if no event matches it stays on the current workout's row.
                if (thisEntry.getEventId() == user.getEventId()) {
                    eventSelect = placeCount - 1;
                }
            }
            for (int x = 0; x < progSpinnerItems.size(); x++){
                list.add(progSpinnerItems.get(x).getText());
            }
            Spinner dropdown = (Spinner) findViewById(R.id.prog_spinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dropdown.setAdapter(adapter);
            int selectPlace = 0;
            // Without calendar events the current program number picks the row directly, e.g.
            // workout 2 selects row 1.
            if (calendarEntries.size() == 0){
                selectPlace = user.getProgramNumber()-1;
            }
            else selectPlace = eventSelect;
            // setSelection happens before spinnerListenAndLoad attaches its listener in updateUI,
            // and the listener skips the first callback.
            dropdown.setSelection(selectPlace);
            setSpinnerButtonText();
        }
        catch (Exception e){e.printStackTrace();}
    }


    /**
     * Opens the spinner's dropdown from the toolbar button, since the spinner itself is not the
     * visible control.
     */
    public void workSpinner(){
        Spinner dropdown = (Spinner) findViewById(R.id.prog_spinner);
        dropdown.performClick();
    }

    public void setSpinnerButtonText(){
        Spinner dropdown = (Spinner) findViewById(R.id.prog_spinner);
        String text = dropdown.getSelectedItem().toString();
    }

    public void spinnerListenAndLoad(){
        Spinner dropdown = (Spinner) findViewById(R.id.prog_spinner);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // the first call comes from setting up the spinner and is ignored
                if (flagitemselected>0)
                    goProgramSpinner(i);
                // Incremented on every callback, including the skipped first one.
                flagitemselected++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public void goProgramSpinner(int programSpinnerPlace){
        ProgSpinnerItem progItem = progSpinnerItems.get(programSpinnerPlace);
        // Plain workout rows carry event id 0, so choosing one clears the event, and the title bar
        // and overrides revert to the plain workout.
        user.setProgramNumber(progItem.getProgNum());
        user.setEventId(progItem.getEventId());
        setSpinnerButtonText();
        fillProgramTable(user.getProgramNumber());
    }

    public String getProgram(String programId, int theUserId, String theToken) {
        String response = "";
        try {
            Map<String,String> data = new LinkedHashMap<String,String>();
            // rtype "prog" requests a full program, and cuid and truid name the client and trainer
            // whose phase is fetched.
            data.put("rtype","prog"); data.put("token", theToken); data.put("uid", Integer.toString(theUserId));
            data.put("cuid", Integer.toString(user.getClientId())); data.put("truid", Integer.toString(user.getTrainerId()));
            data.put("programId", programId);
            response = fileHelper.postToServer(data);
        } catch (Exception e) {
            e.printStackTrace();
            exceptions.add(e);
            // Any failure becomes the "noInternet" marker, which both fetch tasks check in
            // onPostExecute.
            response = "noInternet";
        }
        return response;
    }

    public static boolean isNumeric(String str)
    {
        // Accepts an optional minus sign, digits and an optional fractional part: "-3.5" and "12"
        // match, while "3.", ".5" and "" do not.
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    public String downloadOrUpdate(){
        String toRet;
        // "upload" is returned when both data and videos were stored in this session or the phase
        // was recorded as downloaded earlier; any other case asks for a first download.
        if ((dataDownloadedOk != 0 && vidsDownloadedOk != 0) || hasBeenDownloaded.equals("yes")){
            toRet = "upload";
        }
        else{
            toRet = "download";
        }
        return toRet;
    }

    public void internetProblem(final ViewGroup theLayout, final AsyncTaskRunner thisRunner){
        Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
        LayoutInflater inflater = (LayoutInflater) this.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The retry view is added to the given layout, and a tap removes it before running again.
        final View retryLayout = inflater.inflate(R.layout.retry_layout, null);
        theLayout.addView(retryLayout);
        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theLayout.removeView(retryLayout);
                // The caller passes a new runner because an AsyncTask instance can be executed
                // only once.
                thisRunner.execute();
            }
        });
    }

    public void downloadThePhase(){
        // Starts the three-stage offline download chain.
        new AsyncDownloadAndSaveData().execute();
    }

    public ArrayList<ExerciseForDownload> getExercisesToDownload(){
        ArrayList<ExerciseForDownload> theList = new ArrayList<ExerciseForDownload>();
        ArrayList<ExerciseForDownload> cleanedList = new ArrayList<ExerciseForDownload>();
        try {
            // progDownload must already hold the download response; AsyncDownloadAndSaveData sets
            // it before calling here.
            JSONObject jTop = new JSONObject(progDownload);
            String exercisesString = jTop.optString("exercises");
            String JSONProgramString = jTop.optString("program");
            JSONObject JSONProgram = new JSONObject(JSONProgramString);
            // Uses the ppw of the downloaded response, not the field, so every workout of the
            // stored phase is walked.
            int ppw = Integer.parseInt(JSONProgram.optString("ppw"));
            char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
            int sectionCount, exerciceCount;
            JSONObject programInfo = new JSONObject(exercisesString);
            for (int num = 1; num<= ppw; num ++) {
                // Any failure, such as a missing workout, jumps past the de-duplication to the
                // catch, which returns an empty list and resets dataDownloadedOk, so the video
                // stage is not started.
                JSONObject thisWorkout = new JSONObject(programInfo.optString(Integer.toString(num)));
                sectionCount = thisWorkout.length();
                for (int s = 1; s <= sectionCount; s++) {
                    String section = Character.toString(alphabet[s - 1]);
                    JSONObject thisSection;

                        thisSection = new JSONObject(thisWorkout.optString(section));
                        exerciceCount = thisSection.length();
                        for (int ex = 1; ex <= exerciceCount; ex++) {
                            JSONObject exercise = new JSONObject(thisSection.optString(Integer.toString(ex)));
                            final ExerciseForDownload thisExercise = new ExerciseForDownload(exercise);
                            // Custom exercises without their own video are skipped, since they
                            // have no media to store.
                            if (!thisExercise.getCustom() || thisExercise.getHasCustomVid())theList.add(thisExercise);
                        }//for exercises

                }//for sections
                }//for each workout
            // keep only the first entry for each exercise id
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // For example, exercise 7 used in workouts 1 and 3 is kept once, from workout 1.
            for (ExerciseForDownload exDLObject : theList) {
                    if (!ids.contains(exDLObject.getExId())){
                        cleanedList.add(exDLObject);
                        ids.add(exDLObject.getExId());
                    }
                }
        }
        catch (Exception e){Log.e("Exception", "8: " + e.toString()); dataDownloadedOk = 0;}
        return cleanedList;
    }

    public String downloadVideos(ExerciseForDownload thisVideoToDL){
        String theResult = "prob";
        String videoSrc = thisVideoToDL.getVideoScr();
        String videoFilename = thisVideoToDL.getVideoFilename();
        String response =  DownloadVideoFile(videoSrc,videoFilename);
        // Turns the download helper's result into the "prob"/"noProbs" marker the video task
        // checks.
        if (response.equals("prob"))theResult = "prob";
        else theResult = "noProbs";
        return theResult;
    }

    boolean vidIsInArrayList(ArrayList<String> videos, String toCheck){
        boolean toRet = false;
        for (String video : videos){
            // The loop keeps scanning after a match, and the result is true if any entry equals
            // toCheck.
            if (video.equals(toCheck))toRet=true;
        }
        return toRet;
    }

    public ArrayList<String> getVideoFileList(){
        ArrayList<String> fileList = new ArrayList<String>();
        String PTDVideoDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
        File directory = new File(PTDVideoDir);
        // listFiles returns null when the directory does not exist yet, and then an empty list is
        // returned.
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                fileList.add(files[i].getName());
            }
        }
        return  fileList;
    }

    public int checkDownloadProbs(String response){
        // Returns 0 only when the response parses and its errors array is empty. A parse failure
        // also returns 1, and both cases reset dataDownloadedOk.
        int toReturn = 1;
        JSONObject jTop = null;
        try {
            jTop = new JSONObject(response);
            JSONArray errorsJSON = new JSONArray(jTop.optString("errors"));
            if (errorsJSON.length()>0) {
                Toast.makeText(getBaseContext(), "There was a problem downloading the program", Toast.LENGTH_LONG).show();
                dataDownloadedOk = 0;
            }
            else toReturn = 0;
        }
        catch (Exception e){e.printStackTrace(); exceptions.add(e); dataDownloadedOk = 0;}
        return toReturn;
    }

    public void saveDownloadData(String response){
        try {
            // This is the file onCreate reads, so the next start shows this response before the
            // network copy arrives.
            String savedPhase = "PTD_program_" + Integer.toString(user.getProgramId()) + ".txt";
            writeToFile(response, savedPhase);
        }
        catch (Exception e){e.printStackTrace(); Log.e("Exception", "9: " + e.toString());}
    }

    private void writeToFile(String data, String filename) {
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(filename, this.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "10: " + e.toString());
        }
    }

    private String readFromFile(String filename) {

        // "prob" is the marker every caller tests for a missing or unreadable file.
        String ret = "prob";

        try {
            InputStream inputStream = openFileInput(filename);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line breaks, so a multi-line file comes back as one joined
                // string.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
            else ret = "";
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    public void updateUI(String response){
        // Parsing comes first because everything after it reads the parsed fields.
        parseProgData(response);
        setProgramTitle(response);
        updateTitle();
        // The spinner is filled before its listener is attached, and the listener skips that first
        // setup callback.
        populateSpinner();
        spinnerListenAndLoad();
        // The current workout is drawn directly rather than through a spinner callback.
        fillProgramTable(user.getProgramNumber());
        populateMenu();
        populateAttachmentsSpinner();
    }

    private void setProgramTitle(String response){
                // The title is taken without checking the errors array, so it is set even from a
                // response that parseProgData rejected.
                try {
                    JSONObject jTop = new JSONObject(response);
                    String programString = jTop.optString("program");
                    JSONObject JSONProgram = new JSONObject(programString);
                    String title = JSONProgram.optString("title");
                    user.setProgramTitle(title);
                }catch (Exception e){e.printStackTrace(); exceptionsa.add(e);}
    }

    public ArrayList<String> getPDFAttachmentsUrls(){
        ArrayList<String> urls = new ArrayList<String>();
        for (attachment thisAttachment : Pdfs){
            urls.add(thisAttachment.getUrl());
        }
        return  urls;
    }

    public ArrayList<String> getVidAttachmentsUrls(){
        ArrayList<String> urls = new ArrayList<String>();
        for (attachment thisAttachment : Videos){
            urls.add(thisAttachment.getUrl());
        }
        return  urls;
    }

    /**
     * Resolves both paths canonically, so "../x" ends outside and fails. A fileName of "" resolves
     * to the folder itself, which lacks the trailing separator, so it fails too.
     */
    private static boolean isInsideFolder(File folder, String fileName) {
        try {
            String base = folder.getCanonicalPath();
            String target = new File(folder, fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public String DownloadVideoFile(String urlString, String fileName) {
        String PTDVideoDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
        String toRet = "";
        // Names that would land outside PTDVideos are refused before any network access.
        if (!isInsideFolder(new File(PTDVideoDir), fileName)) return "prob";
        FileOutputStream fos = null; InputStream inputStream = null;
        try {
            File videoFolder = new File(PTDVideoDir);
            // mkdir creates just this one level, inside the app's external files directory.
            videoFolder.mkdir();
            URL url = new URL(urlString);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();
            fos = new FileOutputStream(new File(videoFolder, fileName));
            inputStream = c.getInputStream();
            byte[] buffer = new byte[1024];
            //buffer length
            int bufferLength = 0;
            // Copies in 1 KB chunks until read reports end of stream.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, bufferLength);
            }
            fos.close();
            toRet = "noProbs";
        } catch (Exception e) {
            e.printStackTrace(); exceptionsa.add(e);
            // A failed transfer deletes the partial file, so a stored name always means a finished
            // download.
            File videoFile = new File(PTDVideoDir + "/" + fileName);
            videoFile.delete();
            toRet = "prob";
        } finally {
            try { if (fos != null) fos.close(); if (inputStream != null) inputStream.close(); } catch (IOException e) {}
        }
        return toRet;
    }

    public String downloadThumbnail(ExerciseForDownload thisVideoToDL){
        String toReturn = "prob";
        String PTDVideoDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
        String imageUrl = thisVideoToDL.getThumbSrc();

            String fileName = thisVideoToDL.getThumbFilename();
            File FilePath = new File(PTDVideoDir);
            String thePath= PTDVideoDir + "/" + fileName;
        if (!isInsideFolder(FilePath, fileName)) return "prob";
        InputStream input = null; FileOutputStream fOut = null;
        try {
            FilePath.mkdir();
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            // The stream is decoded into a bitmap and re-encoded as PNG, so a response that is not
            // an image gives null, fails at compress, and deletes the file.
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            fOut = new FileOutputStream(thePath);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 85 has no effect.
            myBitmap.compress(Bitmap.CompressFormat.PNG, 85, bytes);
            fOut.write(bytes.toByteArray());
            fOut.close();
            toReturn = "noProbs";
        }catch (Exception e){e.printStackTrace(); exceptionsa.add(e);
            File videoFile = new File(thePath);
            videoFile.delete();
            toReturn = "prob";
        } finally {
            try { if (fOut != null) fOut.close(); if (input != null) input.close(); } catch (IOException e) {}
        }
        return toReturn;
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, and -2.4 gives -2.
     */
    private int round(double number) {
        double sign = 1;
        if (number < 0) {sign = -1;}
        number = Math.abs(number);
        int trunc = (int) number;
        if (number - trunc >= 0.5) {return sign == 1 ? trunc + 1 : -(trunc + 1);}
        return (int) (sign * trunc);
    }

    public void recordProgramDownlaoded(int programId){
        String idString = Integer.toString(programId);
        String[] coreDownloads;
        String filename = "recordProgramsFor" + Integer.toString(user.getClientId());
        final List<String> coreDLList = new ArrayList<String>();
        coreDownloads = fileHelper.loadArray(filename);
        // Removes any earlier copy of this id and appends it at the end, so the list holds each
        // program once.
        for (String storedId : coreDownloads){
            if (!storedId.equals(idString))
                coreDLList.add(storedId);
        }
        coreDLList.add(idString);
        coreDownloads = new String[coreDLList.size()];
        coreDLList.toArray(coreDownloads);
        fileHelper.saveArray(coreDownloads, filename);
        SharedPreferences sharedpreferences;
        sharedpreferences = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // The title is stored under "p<id>title" so it can be shown for a stored phase.
        editor.putString("p" + idString + "title", user.getProgramTitle());
        // A client name is stored only when the signed-in user differs from the client, i.e. when
        // a trainer downloads for someone else.
        if (user.getClientId() != user.getUserId()) {editor.putString("p"+ idString +"clientName", user.getClientUserName());}
        // commit writes synchronously before the method returns.
        editor.commit();
    }

    public void saveClientNameId(){
        String idString = Integer.toString(user.getClientId());
        String[] idArray;
        String filename = "downloadedClients";
        final List<String> idList = new ArrayList<String>();
        idArray = fileHelper.loadArray(filename);
        // Same de-duplicate-then-append rule as recordProgramDownlaoded, applied to the list of
        // clients with stored phases.
        for (String id : idArray){
            if (!id.equals(idString))
                idList.add(id);
        }
        idList.add(idString);
        idArray = new String[idList.size()];
        idList.toArray(idArray);
        fileHelper.saveArray(idArray, filename);
    }

    public void goHome() {
        Intent Home = new Intent(this, MainActivity.class);
        startActivity(Home);
    }

    public void setColors() {
        ActionBar actionBar = getSupportActionBar();
        colors.updateActionBar(actionBar);
        colors.setOverflowButtonColor(this);
        ViewGroup mainBackground = (ViewGroup) findViewById(R.id.mainBackground);
        colors.updateBackgroundImage(mainBackground);
        colors.updateProgressRotator(progressRotator);
        colors.updateFloatingActionButton(fabTimer);

    }

    public void populateAttachmentsSpinner(){
        attachmentSpinnerItems.clear();
        int count = 0;
        for (attachment Pdf : Pdfs){
            attachmentSpinnerItem item = new attachmentSpinnerItem();
                    item.setType("pdf");
                    item.setTitle(Pdf.getTitle());
                    // Each item remembers its index within its own typed list. For example, 2 PDFs
                    // and 1 video give spinner positions 0 and 1 for PDFs 0 and 1, and position 2
                    // for video 0.
                    item.setPosInTypeArray(count);
            attachmentSpinnerItems.add(item);
            count ++;
        }
        count = 0;
        for (attachment Video : Videos){
            attachmentSpinnerItem item = new attachmentSpinnerItem();
                    item.setType("video");
                    item.setTitle(Video.getTitle());
                    item.setPosInTypeArray(count);
            attachmentSpinnerItems.add(item);
            count ++;
        }
        count =0;
        for (textAttachment Text : Texts){
            attachmentSpinnerItem item = new attachmentSpinnerItem();
            item.setType("text");
            item.setTitle(Text.getTitle());
            item.setPosInTypeArray(count);
            attachmentSpinnerItems.add(item);
            count ++;
        }
        // Reset so the selection callback caused by setting a new adapter is ignored.
        attachmentsSpinnerSet = false;
        ArrayList<String> attachmentNames = new ArrayList<String>();
        for (attachmentSpinnerItem item : attachmentSpinnerItems){
            attachmentNames.add(item.getTitle());
        }
        Log.d("PTD", "Att items count " + Integer.toString(attachmentNames.size()));
        // With no attachments no adapter is set here, and the attachments menu item is not offered
        // either.
        if (attachmentNames.size()>0) {
            String[] here = {"This"};
            AttachmentsAdapter adapter = new AttachmentsAdapter(mContext, R.layout.attachments_spinner_item_layout, attachmentNames);
            attachmentsSpinner.setAdapter(adapter);
        }
        // Re-registering the listener also resets the first-callback flag.
        attachmentsSpinnerListenAndLoad();
    }

    public class AttachmentsAdapter extends ArrayAdapter<String>{
        public AttachmentsAdapter(Context context, int textViewResourceId,   ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * A new row is inflated on every call. Label and icon are read from attachmentSpinnerItems
         * by position, so that list must stay in the same order as the names given to the adapter.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater=getLayoutInflater();
            View row=inflater.inflate(R.layout.attachments_spinner_item_layout, parent, false);
            TextView label=(TextView)row.findViewById(R.id.title);
            label.setText(attachmentSpinnerItems.get(position).getTitle());

            ImageView icon=(ImageView)row.findViewById(R.id.attachmentsSpinnerImage);
            String type = attachmentSpinnerItems.get(position).getType();
            if (type == ("pdf")){
                icon.setImageResource(R.drawable.pdf_icon);
            }
            else if (type == ("video")){
                icon.setImageResource(R.drawable.video_icon);
            }
            else if (type == ("text")){
                icon.setImageResource(R.drawable.text_icon);
            }

            return row;
        }
    }

    public void workAttachmentsSpinner(){
        // Opens the attachment dropdown from the overflow menu item.
        attachmentsSpinner.performClick();
    }

    public void attachmentsSpinnerListenAndLoad(){
        attachmentsSpinnerSet = false;
        attachmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                Log.d("PTD","item selected first" + Integer.toString(position));
                // The first callback only flips the flag, and later selections open the chosen
                // attachment.
                if (attachmentsSpinnerSet) {
                    Log.d("PTD","item selected" + Integer.toString(position));
                    if (attachmentsSpinner.getAdapter().getCount() > 0) {
                        // The spinner position indexes attachmentSpinnerItems, and
                        // getPosInTypeArray then indexes Pdfs, Videos or Texts.
                        attachmentSpinnerItem thisItem = attachmentSpinnerItems.get(position);
                        if (thisItem.getType().equals("pdf")) {
                            String pdfStored = "no";
                            int thisPos = thisItem.getPosInTypeArray();
                            String filename = Pdfs.get(thisPos).getFileName();
                            ArrayList<String> videoFiles = getVideoFileList();
                            // A PDF counts as stored when a file of that exact name exists in
                            // PTDVideos, where the attachment download saves it.
                            for (String videoFile : videoFiles) {
                                if (videoFile.equals(filename))
                                    pdfStored = "yes";
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            if (pdfStored.equals("yes")) {
                                File PDFFile;
                                PDFFile = new File(mContext.getExternalFilesDir(null), File.separator + "PTDVideos/" + filename);
                                intent.setDataAndType(Uri.fromFile(PDFFile), "application/pdf");
                            } else {
                                // A PDF that is not stored is opened through an online document
                                // viewer given its remote URL.
                                intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + Pdfs.get(thisPos).getUrl()), "text/html");
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Without an app able to handle the intent, startActivity throws and
                            // the user is told to install a viewer.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getBaseContext(), "You need to install a PDF viewer app to read PDF's", Toast.LENGTH_SHORT).show();
                            }
                        } else if (thisItem.getType().equals("text")) {
                            int thisPos = thisItem.getPosInTypeArray();
                            String content = Texts.get(thisPos).getContent();
                            String title = Texts.get(thisPos).getTitle();
                            Intent Inst = new Intent(getBaseContext(), InstNut.class);
                            Inst.putExtra("title", title);
                            Inst.putExtra("data", content);
                            Inst.putExtra("backTo", "prog");
                            startActivity(Inst);
                        } else if (thisItem.getType().equals("video")) {
                            int thisPos = thisItem.getPosInTypeArray();
                            String filename = Videos.get(thisPos).getFileName();
                            String videoStored = "no";
                            ArrayList<String> videoFiles = getVideoFileList();
                            for (String file : videoFiles) {
                                if (file.equals(filename)) videoStored = "yes";
                            }
                            // Stored videos play from the local file, and others stream from their
                            // URL, both as video/mp4.
                            if (videoStored.equals("yes")) {
                                File videoFilePath;
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                videoFilePath = new File(mContext.getExternalFilesDir(null), File.separator + "PTDVideos/" + filename);
                                intent.setDataAndType(Uri.fromFile(videoFilePath), "video/mp4");
                                startActivity(intent);
                            } else {
                                String url = Videos.get(thisPos).getUrl();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(url), "video/mp4");
                                startActivity(intent);
                            }

                        }

                    } else {
                        // Reached only when the adapter has no rows.
                        Toast.makeText(getBaseContext(), "You don't have any clients", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    attachmentsSpinnerSet = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public void startProgress(){
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void stopProgress(){
        progressRotator.setVisibility(View.GONE);
    }

    public void fabTimerClicked(View v){
        // Toggles the timer panel and tells the timer it was opened or closed.
        if (timerView.getVisibility() == View.GONE){
            timerView.setVisibility(View.VISIBLE);
            timerView.opened();
        }
        else{
            timerView.setVisibility(View.GONE);
            timerView.closed();
        }

    }

    class ProgSpinnerItem{
        /**
         * eventId 0 marks a plain workout row; calendar rows carry the event id and the workout
         * scheduled for it.
         */
        int progNum = 0; int eventId = 0; String text = "";
        public int getProgNum() {
            return progNum;
        }

        public void setProgNum(int progNum) {
            this.progNum = progNum;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getEventId() {
            return eventId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }

    public class ExerciseForDownload
    {
        int exId = 0;  Boolean custom = false; Boolean hasCustomVid = false; String thumbFilename = ""; String videoFilename = "";

        public ExerciseForDownload(final JSONObject exerciseJSON){
            // A non-numeric excersise_id throws from the constructor, which
            // getExercisesToDownload's catch turns into an empty list.
            exId = Integer.parseInt(exerciseJSON.optString("excersise_id"));
            String customFlag = exerciseJSON.optString("custom");
            if (customFlag.equals("1")) custom=true;
            else custom=false;
            String customVidFlag = exerciseJSON.optString("custom_vid");
            if (customVidFlag.equals("1")) hasCustomVid = true;
            else hasCustomVid = false;
            // Same file-name rules as fillProgramTable, so stored files are found by the same
            // names when cards are drawn.
            if (exerciseJSON.has("thumb_filename")){
                thumbFilename = exerciseJSON.optString("thumb_filename");
                videoFilename = exerciseJSON.optString("video_filename");
            }
            else if(custom){thumbFilename = "cvd" + exId +"_thumb_00001.png"; videoFilename = "cvd" + exId +".mp4";}
            else {thumbFilename = "vd" + exId +"m_thumb.png"; videoFilename = "vd" + exId +"mlow.mp4";}
        }

        /**
         * The host is chosen by the custom flag, matching the thumbnail source used for live
         * cards.
         */
        public String getThumbSrc(){
            if (custom) return Constants.customExerciseVideoPath + thumbFilename;
            else return Constants.exerciseVideoPath + thumbFilename;
        }

        public String getVideoScr(){
            if (custom) return Constants.customExerciseVideoPath + videoFilename;
            else return Constants.exerciseVideoPath + videoFilename;
        }

        public int getExId() {
            return exId;
        }

        public Boolean getCustom() {
            return custom;
        }

        public Boolean getHasCustomVid() {
            return hasCustomVid;
        }

        public String getThumbFilename() {
            return thumbFilename;
        }

        public String getVideoFilename() {
            return videoFilename;
        }
    }

    public class attachmentSpinnerItem{
        private String type;
        private String title;
        private int posInTypeArray;
        /**
         * Type is one of "pdf", "video" or "text", set by populateAttachmentsSpinner.
         */
        public void setType(String thetType){
            type = thetType;
        }
        public String getType(){
            return type;
        }
        public void setTitle(String theTitle){
            title = theTitle;
        }
        public String getTitle(){
            return title;
        }
        public void setPosInTypeArray(int thePos){
            posInTypeArray = thePos;
        }
        public int getPosInTypeArray(){
            return posInTypeArray;
        }
    }

    public class attachment
    {
        private String Url; private String Title; private String fileName;
        public String getTitle(){return Title;}
        public void setTitle(String title){
            Title = title;
        }
        public void setFileName(String name){
            fileName = name;
        }
        public String getFileName(){
            return fileName;
        }
        public String getUrl(){
            return Url;
        }
        public void setUrl(String urlText){
             Url = urlText;
        }
    }

    public class textAttachment
    {
        private String Title; private String Content;
        public String getTitle(){return Title;}
        public void setTitle(String title){
            Title = title;
        }
        public void setContent(String content){Content = content;}
        public String getContent(){    return Content;}
    }

    private class Workout
    {
        /**
         * Defaults are "" and 0 so a blank lookup result can be compared without null checks.
         */
        private String title = ""; private String note = "";  private int workoutNum = 0;
        public String getTitle(){return title;}
        public void setTitle(String titleIn){title = titleIn;}
        public String getNote(){return note;}
        public void setNote(String noteIn){note = noteIn;}
        public int getWorkoutNum(){return workoutNum;}
        public void setWorkoutNum(int workoutNumIn){workoutNum = workoutNumIn;}
    }

    private class AsyncDownloadAndSaveData extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        /**
         * This list shadows the activity's exceptions field, so only failures from this task are
         * logged below.
         */
        List<Exception> exceptions = new ArrayList<Exception>();
        @Override
        protected String doInBackground(String... params) {
            String response = "";
            try {
                response = getProgram(Integer.toString(user.getProgramId()), user.getUserId(), user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response){
            for (Exception e: exceptions){
                Log.e("Exception", "11: " + e.toString());
            }
            // The dialog is created in onPreExecute, which always runs before this method.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (response.equals("noInternet")){
                Toast.makeText(getBaseContext(), "There was a problem with your internet connection try again later", Toast.LENGTH_LONG).show();
                dataDownloadedOk = 0;
            }
            else {
                // The flag is set before the error check; checkDownloadProbs resets it to 0 for an
                // errors array or a response that does not parse, which stops the chain before the
                // video stage.
                dataDownloadedOk = 1;
                progDownload = response;
                int checkDownloadProbs = checkDownloadProbs(response);
                if (checkDownloadProbs == 0) {
                    updateUI(response);
                    dataDownloadedOk = 1;
                    // The fresh response is shown and cached before the media downloads start, so
                    // the data survives even if later stages fail.
                    saveDownloadData(response);
                }
                if (dataDownloadedOk==1){
                    //get list of exercises
                    ArrayList<ExerciseForDownload> exercisesToDownload = getExercisesToDownload();
                    // The next stage receives the de-duplicated exercise list built from
                    // progDownload, unless building it failed.
                    if (dataDownloadedOk==1) new AsyncDownloadAndSaveVideos().execute(exercisesToDownload);
                }
            }
        }

        @Override
        protected void onPreExecute() {
             dialog = ProgressDialog.show(ShowProgram.this, "Downloading phase", "Please wait while the program phase is downloaded and saved", true);
            // Cleared at the start, so downloadOrUpdate does not treat a half-finished download as
            // stored.
            dataDownloadedOk = 0;
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }

    private class SaveRecordTask extends AsyncTask<Map<String,String>, String, String> {
        /** The prefix under which a failed post is queued, as saveRecordToSaveLater takes it. */
        String filePrefix;
        Map<String,String> recordToSave;

        SaveRecordTask(String filePrefix) {
            this.filePrefix = filePrefix;
        }

        @Override
        protected String doInBackground(Map<String,String>... params)
        {
            String response;
            recordToSave = params[0];
            try {
                response = fileHelper.postToServer(recordToSave);
            } catch (Exception e) {
                // An exception counts as a failed connection.
                e.printStackTrace(); response = "noInternet";
            }
            return  response;
        }

        @Override
        protected void onPostExecute(String response){
            Log.d("PTD"," 2 " + response);
            // Logs the activity's exceptions list, which getProgram also fills.
            for (Exception e: exceptions){
                Log.e("Exception", "14: " + e.toString());
            }
            // With two overlapping saves the counter goes 0 to 1 (rotator shown) and then to 2;
            // finishing drops it to 1 and then to 0, hiding the rotator.
            savingRecordsInProgress --;
            if (savingRecordsInProgress==0)stopProgress();

            // A failed post is queued as an offline save is.
            if (response.equals("noInternet")){
                saveRecordToSaveLater(recordToSave, filePrefix);
                Toast.makeText(getBaseContext(), "There was a problem with your intenet connection", Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

        @Override
        protected void onPreExecute() {
            // Only the first concurrent save shows the rotator.
            if (savingRecordsInProgress == 0)startProgress();
            savingRecordsInProgress ++;
        }
    }

    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        List<Exception> exceptions = new ArrayList<Exception>();
        @Override
        protected String doInBackground(String... params) {
            String response = "";
            try {
                response = getProgram(Integer.toString(user.getProgramId()), user.getUserId(), user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response){
            // The rotator started in onPreExecute is stopped whatever the outcome.
            stopProgress();
             for (Exception e: exceptions){
                 Log.e("Exception", "7: " + e.toString());
            }
            if (response.equals("noInternet")){
                ViewGroup theLayout= (ViewGroup) findViewById(R.id.prog_holder);
                // A fresh runner is handed to the retry view because this one has already run.
                AsyncTaskRunner thisRunner = new AsyncTaskRunner();
                internetProblem(theLayout, thisRunner);
                dataRetrievedOk = 0;
            }
            else {
                dataRetrievedOk = 1;
                // On success the screen is rebuilt and the response cached for later offline
                // starts.
                updateUI(response);
                saveDownloadData(response);
            }
        }

        @Override
        protected void onPreExecute() {
            startProgress();
            dataRetrievedOk = 0;
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }

    private class AsyncDownloadAndSaveVideos extends AsyncTask<ArrayList<ExerciseForDownload>, Integer, String> {
        ProgressDialog dialog = new ProgressDialog(ShowProgram.this);

        @Override
        protected String doInBackground(ArrayList<ExerciseForDownload>... params) {
            String result = "noProbs";
            ArrayList<ExerciseForDownload> videosToDownload = params[0];
            int count = videosToDownload.size();
            double checkPoint = 0; int checkPointRounded = 0;
            int i = 1;
            // An initial value of 3 makes the bar visibly start before the first file finishes.
            publishProgress(3);
            try {
                for (ExerciseForDownload vidToDL : videosToDownload) {
                    // Integer division: 3 items give 33, 66 and 99, and the final publishProgress
                    // sets 100.
                    checkPoint = 100 / count * i;
                    checkPointRounded = round(checkPoint);
                        String downloadResult = downloadVideos(vidToDL);
                        if (downloadResult.equals("prob")) {result = "prob";}
                        downloadResult = downloadThumbnail(vidToDL);
                        // A failed thumbnail also deletes its video, so a stored video always has
                        // its thumbnail, and the whole stage reports a problem.
                        if (downloadResult.equals("prob")) {
                            // without a thumbnail the video is removed as well
                            result = "prob";
                            String PTDVideoDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
                            if (isInsideFolder(new File(PTDVideoDir), vidToDL.getVideoFilename())) {
                                File videoFile = new File(PTDVideoDir + "/" + vidToDL.getVideoFilename());
                                videoFile.delete();
                            }
                            result = "prob";
                        }
                        publishProgress(checkPointRounded);
                    i++;
                }
            }catch (Exception e){e.printStackTrace();exceptionsa.add(e);}
            publishProgress(100);

            return result;
        }

        @Override
        protected void onPostExecute(String result){
            for (Exception e : exceptionsa){
                Log.e("Exception", "12: " + e.toString());
            }
            for (String st: idsAfter){
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Only a clean video stage starts the attachment stage; a problem ends the chain here.
            if (result.equals("prob")){
                Toast.makeText(getBaseContext(), "There was a problem downloading one or more of your videos please try again later", Toast.LENGTH_LONG).show();
                vidsDownloadedOk = 0;
            }
            else {
                vidsDownloadedOk = 1;
                new AsyncDownloadAttachements().execute();
            }

        }

        @Override
        protected void onPreExecute() {
            try{
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                dialog.setMax(100);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("Please wait while your videos are downloaded. This may take a few minutes.");
                dialog.setTitle("Downloading videos");
                dialog.show();
                vidsDownloadedOk = 0;
            }catch (Exception e){e.printStackTrace();exceptionsa.add(e);}
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialog.setProgress(progress[0]);
        }

    }

    private class AsyncDownloadAttachements extends AsyncTask<ArrayList<String>, String, String> {
        ProgressDialog dialog = new ProgressDialog(ShowProgram.this);

        @Override
        protected String doInBackground(ArrayList<String>... params) {
            // An initial value of 3 with an empty label shows the bar started before any file
            // finishes.
            publishProgress("3", "");

            String downloadResult = "noProbs";
            // The stored file names are listed once, and any attachment whose file already exists
            // is skipped rather than fetched again.
            ArrayList<String> downloadedVideos = getVideoFileList();

            try {
                for (attachment item : Pdfs) {
                    String pdfURL = item.getUrl();
                    String fileName = item.getFileName();
                    String thisTitle = item.getTitle();
                    String folderName = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos/";

                    String alreadyStored = "no";
                    for (String storedFile : downloadedVideos) {
                        if (storedFile.equals(fileName))
                            alreadyStored = "yes";
                    }
                    // Names that would land outside the folder are refused and count as a problem,
                    // without any download.
                    if (alreadyStored.equals("no") && !isInsideFolder(new File(folderName), fileName)) {
                        downloadResult = "prob";
                    } else if (alreadyStored.equals("no")) {
                        FileOutputStream fos = null; InputStream is = null;
                        try {
                            URL url = new URL(pdfURL);
                            URLConnection connection = url.openConnection();
                            connection.connect();
                            // getContentLength returns -1 when the length is unknown, and then no
                            // percentage is published.
                            int fileLength = connection.getContentLength();
                            File directory = new File(folderName);
                            directory.mkdirs();
                            File newFile = new File(directory, fileName);
                            fos = new FileOutputStream(newFile);
                            is = url.openStream();
                            byte data[] = new byte[1024];
                            int count;
                            long total = 0;
                            while ((count = is.read(data)) > 0) {
                                fos.write(data, 0, count);
                                total += count;
                                // For example, 256000 of 512000 bytes read publishes 50 with the
                                // attachment's title as the label.
                                if (fileLength > 0)  // only if total length is known
                                    publishProgress(Integer.toString((int) (total * 100 / fileLength)), "PDF: " + thisTitle);
                            }
                            fos.close();
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            exceptionsa.add(e);
                            // A failed transfer deletes the partial file, so a later attempt
                            // fetches it again.
                            File pdfFile = new File(folderName + "/" + fileName);
                            pdfFile.delete();
                            downloadResult = "prob";
                        } finally {
                            try { if (fos != null) fos.close(); if (is != null) is.close(); } catch (IOException e) {}
                        }
                    }
                }
                for (attachment item : Videos) {
                    String vidsURL = item.getUrl();
                    String fileName = item.getFileName();
                    String thisTitle = item.getTitle();
                    String PTDVideoDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos/";

                    String alreadyStored = "no";
                    for (String storedFile : downloadedVideos) {
                        if (storedFile.equals(fileName))
                            alreadyStored = "yes";
                    }
                    if (alreadyStored.equals("no") && !isInsideFolder(new File(PTDVideoDir), fileName)) {
                        downloadResult = "prob";
                    } else if (alreadyStored.equals("no")) {
                        FileOutputStream fos = null; InputStream inputStream = null;
                        try {
                            File vidsFile = new File(PTDVideoDir);
                            vidsFile.mkdir();
                            // A second mkdir runs only if the first did not leave the directory in
                            // place.
                            if (!vidsFile.exists()) {
                                vidsFile.mkdir();
                            }
                            URL url = new URL(vidsURL);
                            HttpURLConnection c = (HttpURLConnection) url.openConnection();
                            c.setRequestMethod("GET");
                            c.connect();
                            fos = new FileOutputStream(new File(vidsFile, fileName));
                            inputStream = c.getInputStream();
                            int fileLength = c.getContentLength();
                            byte[] buffer = new byte[1024];
                            int bufferLength = 0;
                            long total = 0;
                            while ((bufferLength = inputStream.read(buffer)) > 0) {
                                fos.write(buffer, 0, bufferLength);
                                total += bufferLength;
                                if (fileLength > 0)  // only if total length is known
                                    publishProgress(Integer.toString((int) (total * 100 / fileLength)), "Video: " + thisTitle);
                            }
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            exceptionsa.add(e);
                            downloadResult = "prob";
                            File videoFile = new File(PTDVideoDir + "/" + fileName);
                            videoFile.delete();
                        } finally {
                            try { if (fos != null) fos.close(); if (inputStream != null) inputStream.close(); } catch (IOException e) {}
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                exceptionsa.add(e);
            }
            // Sends 100 with an empty label once every attachment has been handled.
            publishProgress(Integer.toString(100), "");
            return downloadResult;
        }

        @Override
        protected void onPostExecute(String result){
            for (Exception e : exceptionsa){
                Log.e("Exception", "13: " + e.toString());
            }
            for (String st: idsAfter){
                Toast.makeText(getBaseContext(), st, Toast.LENGTH_LONG).show();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Only a clean attachment stage records the phase and the client as downloaded, which
            // switches the menu to update.
            if (result.equals("prob")){
                Toast.makeText(getBaseContext(), "There was a problem downloading your attachments please try again later", Toast.LENGTH_LONG).show();
                attachDownloadedOk = 0;
            }
            else {
                attachDownloadedOk = 1;
                Toast.makeText(getBaseContext(), "Program phase downloaded", Toast.LENGTH_LONG).show();
                recordProgramDownlaoded(user.getProgramId());
                saveClientNameId();
            }

        }

        @Override
        protected void onPreExecute() {
            try{
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                dialog.setMax(100);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("Please wait while your attachements are downloaded. This may take a few minutes.");
                dialog.setTitle("Downloading Attachments");
                dialog.show();
                attachDownloadedOk = 0;
            }catch (Exception e){e.printStackTrace();exceptionsa.add(e);}
        }

        @Override
        protected void onProgressUpdate(String... text) {
            // text[0] is the percentage and text[1] the label; the start and end updates pass "",
            // leaving the base message with a blank line.
            String itemName = text[1];
            dialog.setProgress(Integer.parseInt(text[0]));
            String msg = "Please wait while your attachements are downloaded. This may take a few minutes.\n\n" + itemName;

            dialog.setMessage(msg);
        }
    }

}
