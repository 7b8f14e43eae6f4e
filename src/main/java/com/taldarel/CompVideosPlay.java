/*
 * Plays a trainer's exercise video next to the client's recorded attempt at the same exercise so
 * the two can be compared. onCreate reads the exercise extras, builds both file paths, then sets
 * up each VideoView and the playback toolbar. The exercise video is loaded from the PTDVideos
 * folder when the file is already there; otherwise AsyncDownloadVideo fetches it and loads it when
 * done. Each view's prepared callback sets its ready flag and calls playVideosIfAllReady, which
 * starts both videos only once both flags and exVidOnSD are true. The toolbar can replay through
 * the same gate or pass the same extras on to CompVideosRecord.
 */
package com.taldarel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompVideosPlay extends AppCompatActivity {

    Context mContext;
    PTDUser user;
    CustomColors colors;
    FileHelper fileHelper;

    /**
     * Becomes true once the exercise video is known to be on local storage, either found during
     * setup or just downloaded; playVideosIfAllReady starts nothing while it is false.
     */
    Boolean exVidOnSD = false;
    /**
     * Each flag is set when its view reports prepared, and also when handing that view its file
     * throws.
     */
    private Boolean exVidReady = false, recVidReady = false;
    String exerciseName, custom, customVid, videoFilename;
    private String compVideoPath;
    int exerciseId;
    private Toolbar compVidPlayToolbar;
    private VideoView exVidView, recVidView;

    /**
     * Filled by AsyncDownloadVideo and logged in its onPostExecute.
     */
    List<Exception> exceptions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comp_videos_play);

        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        colors = new CustomColors(mContext);

        Intent intent = getIntent();
        // The id arrives as a string extra; a missing or non-numeric value makes parseInt throw
        // and onCreate fail.
        exerciseId = Integer.parseInt(intent.getStringExtra("exerciseId"));
        // The key keeps the spelling the sender uses; goToRec passes it on under the same
        // spelling.
        exerciseName = intent.getStringExtra("excersiseName");
        custom = intent.getStringExtra("custom");
        customVid = intent.getStringExtra("customVid");
        videoFilename = intent.getStringExtra("videoFilename");

        setTitle(exerciseName);

        // Runs after setTitle because updateActionBar recolours the current title text.
        setColors();

        exVidView = (VideoView) findViewById(R.id.exVidView);
        recVidView = (VideoView) findViewById(R.id.recVidView);

        compVidPlayToolbar = (Toolbar) findViewById(R.id.compVidPlayToolbar);

        String compExternalDirPath = mContext.getExternalFilesDir(null) + File.separator + "PTDCompVideos";
        // For example, exerciseId 12 and client id 7 give <external
        // files>/PTDCompVideos/compVideo12c7.mp4, the file setUpRecordedVideo looks for.
        compVideoPath = compExternalDirPath + "/compVideo" + Integer.toString(exerciseId) + "c" + Integer.toString(user.getClientId()) + ".mp4";

        setUpExerciseVideo();
        setUpRecordedVideo();
        setUpToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);

        // The home and back-to-program items are added at order 1 next to the inflated logout
        // item, and each icon is tinted with the action bar text colour.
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

        int id = item.getItemId();

        switch (id) {

            case R.id.action_home:
                goHome();
                return true;

            case R.id.action_logout:
                // Logging out resets the stored user, opens the sign-in screen from the returned
                // intent and closes this screen.
                Intent startAuthIntent = user.resetAndReauth();
                startActivity(startAuthIntent);
                finish();
                return true;

            case R.id.back_to_program:
                goProgram();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }

    public void goHome(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void goProgram(){
        Intent intent = new Intent(this, ShowProgram.class);
        startActivity(intent);
    }

    public void setUpExerciseVideo() {
        try {
            String url;
            String fileLoc;
            String exVidPath;
            // A custom exercise uses its uploaded filename on the custom host; otherwise the name
            // is built from the id, so exerciseId 12 gives vd12mlow.mp4 on the standard host. A
            // null custom extra throws here and is caught below, before any prepared listener is
            // set.
            if (custom.equals("1")) {
                url = Constants.customExerciseVideoPath + videoFilename;
                fileLoc = videoFilename;
            } else {
                url = Constants.exerciseVideoPath + "vd" + Integer.toString(exerciseId) + "mlow.mp4";
                fileLoc = "vd" + Integer.toString(exerciseId) + "mlow.mp4";
            }

            //folder location
            String exVideoExternalDirPath = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
            // The local copy keeps the host's file name under PTDVideos, so a later visit finds it
            // and skips the download.
            exVidPath = exVideoExternalDirPath + "/" + fileLoc;

            if (fileHelper.fileExists(exVidPath)) {
                exVidOnSD = true;
            }

            exVidView.requestFocus();

            if (exVidOnSD) {

                Uri exVidFileURI = Uri.parse(exVidPath);

                try {
                    exVidView.setVideoURI(exVidFileURI);
                } catch (Exception exVidError) {
                    exVidError.printStackTrace();
                    Log.e("PTD", "Set up exercise video: " + exVidError.toString());
                    exVidReady = true;
                    playVideosIfAllReady();
                }

            } else {
                Map<String, String> downloadVars = new LinkedHashMap<>();
                downloadVars.put("url", url);
                downloadVars.put("filename", fileLoc);
                downloadVars.put("filePath", exVidPath);
                // The download runs in the background; its onPostExecute loads the file into
                // exVidView, and the listener set just below then receives the prepared event.
                new AsyncDownloadVideo().execute(downloadVars);
            }

            // The listener is set after the load call; VideoView prepares asynchronously and
            // reports on the main thread after this method returns, so the event is not missed.
            exVidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    exVidReady = true;
                    playVideosIfAllReady();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Set up exercise video: " + e.toString());
        }

    }

    public void setUpRecordedVideo() {

        try {

            recVidView.requestFocus();
            // Without a recorded file nothing is loaded and recVidReady stays false, so
            // playVideosIfAllReady never starts either video on this screen.
            if (fileHelper.fileExists(compVideoPath)) {

                try {
                    recVidView.setVideoPath(compVideoPath);
                } catch (Exception exVidError) {
                    exVidError.printStackTrace();
                    Log.e("PTD", "Set up exercise video: " + exVidError.toString());
                    recVidReady = true;
                    playVideosIfAllReady();
                }

            }


            recVidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    recVidReady = true;
                    playVideosIfAllReady();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Set up exercise video: " + e.toString());
        }

    }

    public void setUpToolbar(){
        compVidPlayToolbar.inflateMenu(R.menu.comp_video_play_toolbar);
        compVidPlayToolbar.setTitle("Playback");
        compVidPlayToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if(menuItem.getItemId() == R.id.play_comp_vid){
                    // Pressing play after both videos have ended starts them again through the
                    // same readiness check.
                    playVideosIfAllReady();
                    return true;
                }else if(menuItem.getItemId() == R.id.go_to_rec){
                    goToRec();
                    return true;
                }else{
                    return false;
                }
            }
        });
    }

    /**
     * Both videos start only when both are prepared and the exercise file is local. The recorded
     * video is started first, then the exercise video, each in its own try so a failure on one
     * still lets the other start.
     */
    private void playVideosIfAllReady(){
        if(exVidReady){
            if(recVidReady){
                if(exVidOnSD){
                    try{
                        recVidView.start();
                    }catch(Exception recStartException){
                        recStartException.printStackTrace();
                        Log.e("PTD", "Play videos rec: " + recStartException.toString());
                    }
                    try{
                        exVidView.start();
                    }catch(Exception exStartException){
                        exStartException.printStackTrace();
                        Log.e("PTD", "Play videos ex: " + exStartException.toString());
                    }
                }
            }
        }
    }

    private void goToRec(){
        Intent intent = new Intent(this, CompVideosRecord.class);
        intent.putExtra("excersiseName", exerciseName);
        intent.putExtra("exerciseId", Integer.toString(exerciseId));
        intent.putExtra("custom", custom);
        intent.putExtra("customVid", customVid);
        intent.putExtra("videoFilename", videoFilename);
        startActivity(intent);
        // finish drops this screen from the back stack, so leaving the recording screen does not
        // return to this playback.
        finish();
    }

    private class AsyncDownloadVideo extends AsyncTask<Map<String, String>, Integer, String> {

        /**
         * Created with the task object, on the UI thread, from the activity context.
         */
        ProgressDialog prog_dialog = new ProgressDialog(mContext);
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the UI thread.
         */
        String filePath;

        protected String doInBackground(Map<String, String>... downloadVariables) {

            // The result is noProbs on success and prob on any failure; onPostExecute tests only
            // for prob.
            String result = "noProbs";
            Map<String, String> thisMap = downloadVariables[0];
            String url = thisMap.get("url");
            String fileLoc = thisMap.get("filename");
            filePath = thisMap.get("filePath");

            // Download progress is not tracked: the bar shows 3 before the download and 100 after
            // it.
            this.publishProgress(3);
            try {
                // The helper receives only the URL and the file name; on success the video is
                // loaded from filePath, the PTDVideos path built in setUpExerciseVideo.
                if (!fileHelper.downloadVideoFile(url, fileLoc)) {
                    result = "prob";
                }
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
                result = "prob";
            }
            this.publishProgress(100);

            return result;
        }

        protected void onPostExecute(String result) {

            for(Exception exception: exceptions){
                Log.e("Exception", "File write failed: " + exception.toString());
            }

            if(prog_dialog.isShowing()){
                prog_dialog.dismiss();
            }

            // On failure exVidOnSD stays false, so neither video starts on this screen.
            if(result.equals("prob")){
                Toast toast = Toast.makeText(getBaseContext(),"There was a problem downloading the exercise video", Toast.LENGTH_LONG);
                toast.show();
            }else{
                // The flag is set before loading so the later prepared callback can pass the gate;
                // the direct call below starts nothing until both ready flags are set.
                exVidOnSD = true;
                try {
                    Uri uri = Uri.parse(filePath);
                    exVidView.setVideoURI(uri);
                    playVideosIfAllReady();
                }catch(Exception e) {
                    e.printStackTrace();
                    Log.e("PTD", "Play videos after download: " + e.toString());
                }
            }

        }

        protected void onPreExecute() {

            try {
                prog_dialog.setIndeterminate(false);
                prog_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                prog_dialog.setProgress(0);
                prog_dialog.setMax(100);
                // The user cannot dismiss the dialog; only onPostExecute closes it.
                prog_dialog.setCancelable(false);
                prog_dialog.setCanceledOnTouchOutside(false);
                prog_dialog.setMessage("Just a moment while the exercise video downloads");
                prog_dialog.setTitle("Downloading");
                prog_dialog.show();
            }catch(Exception e){
                e.printStackTrace();
                exceptions.add(e);
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            prog_dialog.setProgress(progress[0]);
        }

    }


    /**
     * Applies the custom action bar colours, overflow icon tint and background image to this
     * screen.
     */
    public void setColors(){
        ActionBar actionBar = getSupportActionBar();
        colors.updateActionBar(actionBar);
        colors.setOverflowButtonColor(this);

        ViewGroup backgroundLayout = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundLayout);
    }


}
