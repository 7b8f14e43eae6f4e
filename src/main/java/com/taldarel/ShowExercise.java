/*
 * Shows one exercise of the program: its video above and its card below. onCreate reads the 17
 * string extras ShowProgram puts, plays the video from the PTDVideos folder when it has been
 * downloaded and otherwise streams it from the exercise video host, shows the trainer's note, and
 * hosts one ExerciseView in show-exercise mode with the last records and note, opened so the
 * records can be typed and saved. Saves go to the server as ShowProgram's do, or into the save-later
 * queue when offline. The options menu offers home, back to program and logout.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as ExerciseView's Communicator, so the one card's play, results and save callbacks come
 * here.
 */
public class ShowExercise extends AppCompatActivity implements ExerciseView.Communicator {

    Context mContext;
    PTDUser user;
    CustomColors colors;
    FileHelper fileHelper;

    /**
     * Each string comes straight from an extra and is null when the extra is absent; custom and
     * customVid are compared with "1" and "0", and the three JSON strings are parsed in
     * setUpExerciseView.
     */
    String exerciseId, entryId, sets, reps, tempo, rest, intensity, time, exerciseName, note, custom,
            customVid, thumbFilename, videoFilename, lastRecordsJSON, recordsetsJSON, lastRecordNoteJSON;

    VideoView exerciseVideo;
    ViewGroup videoHolder;
    TextView noteText;
    ViewGroup exerciseHolder;
    ViewGroup progressRotator;
    ExerciseView exerciseView;
    /**
     * The number of SaveRecordTasks started and not yet finished; the progress spinner shows while
     * it is above zero.
     */
    int savingRecordsInProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any exception during setup is logged, and the screen stays as far as it got.
        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            colors = new CustomColors(mContext);
            fileHelper = new FileHelper(mContext);
            setContentView(R.layout.activity_show_exercise);

            // What to show
            Intent intent = getIntent();
            exerciseId = intent.getStringExtra("exerciseId");
            entryId = intent.getStringExtra("entryId");
            sets = intent.getStringExtra("sets");
            reps = intent.getStringExtra("reps");
            tempo = intent.getStringExtra("tempo");
            rest = intent.getStringExtra("rest");
            intensity = intent.getStringExtra("intensity");
            time = intent.getStringExtra("time");
            // The extra is read under the key as spelled here, so the sender must put it under the
            // same key.
            exerciseName = intent.getStringExtra("excersiseName");
            note = intent.getStringExtra("note");
            custom = intent.getStringExtra("custom");
            customVid = intent.getStringExtra("customVid");
            thumbFilename = intent.getStringExtra("thumbFilename");
            videoFilename = intent.getStringExtra("videoFilename");
            lastRecordsJSON = intent.getStringExtra("lastRecordsJSON");
            recordsetsJSON = intent.getStringExtra("recordsetsJSON");
            lastRecordNoteJSON = intent.getStringExtra("lastRecordNoteJSON");
            setTitle(exerciseName);

            videoHolder = (ViewGroup) findViewById(R.id.exerciseVideoHolder);
            exerciseVideo = (VideoView) findViewById(R.id.exerciseVideo);
            noteText = (TextView) findViewById(R.id.exerciseNote);
            exerciseHolder = (ViewGroup) findViewById(R.id.exerciseHolder);
            progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);

            setColors();
            setUpExerciseVideo();
            setUpNote();
            setUpExerciseView();
        } catch (Exception e) {
            Log.e("Exception", "ShowExercise: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);

        menu.add(0, R.id.action_home, 1, R.string.select_client)
                .setIcon(R.drawable.ic_menu_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem homeMenuItem = menu.findItem(R.id.action_home);
        colors.menuItemColor(homeMenuItem);
        menu.add(0, R.id.back_to_program, 1, R.string.back_to_program)
                .setIcon(R.drawable.ic_menu_paste_holo_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem backToProgramMenuItem = menu.findItem(R.id.back_to_program);
        colors.menuItemColor(backToProgramMenuItem);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                goHome();
                return true;
            case R.id.back_to_program:
                goProgram();
                return true;
            case R.id.action_logout:
                Intent authIntent = user.resetAndReauth();
                startActivity(authIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void goHome() {
        startActivity(new Intent(this, MainActivity.class));
    }

    public void goProgram() {
        startActivity(new Intent(this, ShowProgram.class));
    }

    public void setUpExerciseVideo() {
        // A custom exercise without its own video has nothing to play.
        if (custom.equals("1") && customVid.equals("0")) {
            videoHolder.setVisibility(View.GONE);
            return;
        }
        // Downloaded videos are kept in PTDVideos under the same name ShowProgram downloads them as.
        String PTDVideoDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
        String localPath = PTDVideoDir + "/" + videoFilename;
        // A downloaded file is played from storage; otherwise the video is streamed.
        if (fileHelper.fileExists(localPath)) {
            exerciseVideo.setVideoPath(localPath);
        } else {
            String url;
            // Custom exercises stream from their own base path, and all others from the shared
            // exercise path.
            if (custom.equals("1")) url = Constants.customExerciseVideoPath + videoFilename;
            else url = Constants.exerciseVideoPath + videoFilename;
            exerciseVideo.setVideoURI(Uri.parse(url));
        }
        MediaController mediaController = new MediaController(mContext);
        mediaController.setAnchorView(exerciseVideo);
        exerciseVideo.setMediaController(mediaController);
        exerciseVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The video starts by itself once prepared and repeats; preparing is asynchronous,
                // so this listener is in place before it fires.
                mediaPlayer.setLooping(true);
                exerciseVideo.start();
            }
        });
        exerciseVideo.requestFocus();
    }

    public void setUpNote() {
        if (note != null && !note.equals("")) {
            noteText.setText(note);
            noteText.setVisibility(View.VISIBLE);
        } else {
            noteText.setVisibility(View.GONE);
        }
    }

    public void setUpExerciseView() {
        try {
            // Built the way ShowProgram builds its cards, in show-exercise mode and without the
            // thumbnail, which the video replaces.
            exerciseView = new ExerciseView(this);
            exerciseView.setOnShowExercise(true);
            exerciseView.setEntryIdExerciseId(entryId, exerciseId);
            exerciseView.setCommunicator(this);
            exerciseView.setExerciseName(exerciseName, false);
            exerciseView.setCustom(custom, customVid);
            exerciseView.setSets(sets);
            exerciseView.setReps(reps);
            exerciseView.setRest(rest);
            exerciseView.setTempo(tempo);
            exerciseView.setTime(time);
            exerciseView.setIntensity(intensity);
            // If any of the three JSON strings fails to parse, the catch below is reached before
            // addView, so no card is shown.
            exerciseView.setRecordsFromJSON(new JSONObject(lastRecordsJSON), new JSONArray(recordsetsJSON));
            exerciseView.setRecordNote(new JSONObject(lastRecordNoteJSON));
            exerciseView.setVideofilename(videoFilename);
            exerciseView.checkForSaveLaters();
            // Built here and stored on the card; goResults below starts whatever intent it is
            // handed.
            final Intent resultsIntent = new Intent(mContext, ResultsMain.class);
            resultsIntent.putExtra("backTo", "prog");
            resultsIntent.putExtra("extraExerciseType", "exerciseId");
            resultsIntent.putExtra("title", exerciseName);
            resultsIntent.putExtra("theId", exerciseId);
            exerciseView.setGoResultsIntent(resultsIntent);
            exerciseHolder.addView(exerciseView);
            // The records section is opened at once, as this screen is where they are entered.
            exerciseView.openSesame();
        } catch (Exception e) {
            Log.e("Exception", "ShowExercise card: " + e.toString());
        }
    }

    @Override
    public void resultsOpened(String numLet, String action, int secondsLeft) {
        // The only card on this screen: nothing to dim or scroll to.
    }

    @Override
    public void resultsClosed(String numLet, String action, int secondsLeft) {
        // The only card on this screen: nothing to undim.
    }

    @Override
    public void playExercise(Intent goExerciseIntent) {
        // The card's play button is hidden in show-exercise mode; the video here plays instead.
        exerciseVideo.seekTo(0);
        // seekTo(0) followed by start restarts the looping video from the beginning.
        exerciseVideo.start();
    }

    @Override
    public void goResults(Intent resultsIntent) {
        startActivity(resultsIntent);
    }

    @Override
    public void saveRecord(Map<String,String> toSave) {
        // The same request ShowProgram sends for a card's record.
        toSave.put("save_phase_id", Integer.toString(user.getProgramId()));
        toSave.put("rtype","saveTrackingRecord");
        toSave.put("uid",Integer.toString(user.getUserId()));
        toSave.put("token",user.getToken());
        // The record's prefix includes its set, so set_id "3" gives "recmaps3e", which
        // saveRecordToSaveLater extends into the queued file name.
        String namePart = "recmaps" + toSave.get("set_id") + "e";
        // Offline saves go straight to the queue; online ones are posted, and onPostExecute queues
        // them if the post fails.
        if (fileHelper.haveNetworkConnection()){
            new SaveRecordTask(namePart).execute(toSave);
        } else{
            saveRecordToSaveLater(toSave, namePart);
        }
    }

    @Override
    public void saveNote(Map<String,String> toSave) {
        toSave.put("rtype","uploadTrackingNote");
        toSave.put("uid",Integer.toString(user.getUserId()));
        toSave.put("token",user.getToken());
        toSave.put("save_phase_id", Integer.toString(user.getProgramId()));
        toSave.put("trainer_id", Integer.toString(user.getTrainerId()));
        toSave.put("client_id", Integer.toString(user.getClientId()));
        if (fileHelper.haveNetworkConnection()) {
            // Notes use the fixed prefix "notemape" on both paths, so a failed online note is
            // queued under the same name as an offline one.
            new SaveRecordTask("notemape").execute(toSave);
        } else{
            String namePart = "notemape";
            saveRecordToSaveLater(toSave, namePart);
        }
    }

    private void saveRecordToSaveLater(Map<String,String> toSave, String filePrefix){
        try {
            // Stored under the same names and queue as ShowProgram's, so SaveService sends them and
            // the cards find them again with checkForSaveLaters.
            Date recordDate = new SimpleDateFormat("dd MMM yyyy").parse(toSave.get("date"));
            String dayDigits = new SimpleDateFormat("yyyyMMdd").format(recordDate);
            // Example: prefix "recmaps3e", entry_id "12", type "t" and extra_id "5" give
            // "recmaps3e12t5d" followed by the year, month and day digits, so saving the same
            // record again on the same day gives the same file name.
            String filename = filePrefix + toSave.get("entry_id") + toSave.get("type") + toSave.get("extra_id") + "d" + dayDigits;
            fileHelper.writeMapToFile(toSave, filename);
            fileHelper.addToSavedArrayNoDuplicate(filename, "recordsToServer");
        }
        catch (Exception e) { e.printStackTrace(); Log.e("PTD", "Exception Caught: " + e.toString());}
    }

    public void startProgress(){
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void stopProgress(){
        progressRotator.setVisibility(View.GONE);
    }

    public void setColors() {
        ActionBar actionBar = this.getSupportActionBar();
        colors.updateActionBar(actionBar); // Will update colors / transparency
        colors.setOverflowButtonColor(this);

        ViewGroup backgroundLayout = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundLayout);
        colors.updateProgressRotator(progressRotator);
    }

    /**
     * A non-static inner class, so it uses the activity's fileHelper, counter and spinner.
     */
    private class SaveRecordTask extends AsyncTask<Map<String,String>, String, String> {
        /** The prefix under which a failed post is queued, as saveRecordToSaveLater takes it. */
        String filePrefix;
        /**
         * Kept from doInBackground so onPostExecute can queue the same map if the post fails.
         */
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
                // Any exception, not only a lost connection, becomes "noInternet", so the record
                // is queued for later.
                e.printStackTrace(); response = "noInternet";
            }
            return  response;
        }

        @Override
        protected void onPostExecute(String response){
            // Example: two saves start and the counter goes 0 to 1 (spinner shown) and then 1 to
            // 2; they finish 2 to 1 and then 1 to 0, and the spinner is hidden only after the last
            // one.
            savingRecordsInProgress --;
            if (savingRecordsInProgress==0)stopProgress();

            // A failed post is queued as an offline save is.
            if (response.equals("noInternet")){
                saveRecordToSaveLater(recordToSave, filePrefix);
                // The base context is used because this code runs inside the task, not the
                // activity's own methods.
                Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before the background work starts, so the counter
            // goes up before any onPostExecute can take it back down.
            if (savingRecordsInProgress == 0)startProgress();
            savingRecordsInProgress ++;
        }
    }
}
