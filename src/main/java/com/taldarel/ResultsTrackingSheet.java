/*
 * Shows a client's results-tracking sheet as a vertical list of ExerciseView rows and sends their
 * saves to the server. onCreate reads the sheet id from shared preferences. When online, it
 * fetches the sheet in AsynchLoadResults and caches the raw response to a per-sheet file; when
 * offline, it rebuilds the list from that cached file. Both paths end in updateUI. Rows call back
 * through ExerciseView.Communicator to dim others, scroll, open screens and save records or notes.
 * Saves are posted by SaveRecordTask when online; offline, or when the post fails, they are written
 * as map files and queued under "recordsToServer" for SaveService to send later.
 */
package com.taldarel;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsTrackingSheet extends AppCompatActivity implements ExerciseView.Communicator
{
    PTDUser user;
    /**
     * Sheet id for the current client, loaded by getRTId. It selects both the sheet requested from
     * the server and the cache file name, so it must be set before either is used.
     */
    int RTId;
    Context mContext;
    FileHelper fileHelper;
    CustomColors colors;
    ViewGroup progressRotator;
    ViewGroup contentView;
    /**
     * Number of SaveRecordTask instances between onPreExecute and onPostExecute. Both run on the
     * main thread, so the spinner is shown when the count leaves 0 and hidden when it returns to
     * 0.
     */
    int savingRecordsInProgress;
    /**
     * Collects exceptions caught in getResultsTracking. SaveRecordTask logs the whole list after
     * every save, and the list is never cleared.
     */
    ArrayList<Exception> exceptions = new ArrayList<>();
    ScrollView resultsTrackingScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results_tracking_sheet);

        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        colors = new CustomColors(mContext);

        setTitle(getResources().getString(R.string.results_tracking));

        // Must run after user is created, because the preference key uses the client id.
        getRTId();

        contentView = (ViewGroup) findViewById(R.id.content);
        progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
        resultsTrackingScroll = (ScrollView) findViewById(R.id.resultsTrackingScroll);

        setColors();

        // Online, the cache file is only written, and only after a successful fetch; it is read
        // only on the offline branch.
        if(fileHelper.haveNetworkConnection())
        {
            new AsynchLoadResults().execute();
        }
        else
        {
            String response = loadFromFile();
            // An empty string or "prob" from readFromFile means there is no usable cached sheet,
            // so only a toast is shown.
            if(response.equals("") || response.equals("prob"))
            {
                Toast.makeText(getBaseContext(), "Unable to load results", Toast.LENGTH_LONG).show();
            }
            else
            {
                updateUI(response);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.just_logout, menu);

        MenuItem item = menu.add(0, R.id.action_home, 1, R.string.select_client);
        item.setIcon(R.drawable.ic_menu_home);
        // Keeps the home item on the action bar.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_logout:
                // resetAndReauth supplies the intent to start; finishing here keeps this sheet off
                // the back stack after logout.
                startActivity(user.resetAndReauth());
                finish();
                return true;
            case R.id.action_home:
                goHome();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void goHome()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void getRTId()
    {
        SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        // The key is "RTIdForUser" plus the client id, e.g. "RTIdForUser42"; a missing entry gives
        // sheet id 0.
        RTId = prefs.getInt("RTIdForUser"+Integer.toString(user.clientId), 0);
    }

    /**
     * Runs on the AsynchLoadResults worker thread. Any exception from the post becomes the marker
     * string "noInternet", which onPostExecute uses to skip caching and drawing.
     */
    public String getResultsTracking()
    {
        String response = "";
        try{

            Map<String, String> params = new LinkedHashMap<>();
            params.put("rtype", "getResultsTracking");
            params.put("token", user.getToken());
            params.put("uid", Integer.toString(user.getUserId()));
            params.put("sheet_id", Integer.toString(RTId));
            response = fileHelper.postToServer(params);

        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            exceptions.add(e1);
            response = "noInternet";
        }
        return response;
    }

    public void saveFromServer(String response)
    {
        // Builds the same name as loadFromFile, e.g. sheet 9 gives "resultsTrackingSheet9.txt", so
        // each sheet has its own cache.
        String fileName = "resultsTrackingSheet"+Integer.toString(RTId)+".txt";

        fileHelper.writeToFile(response, fileName);
    }

    public String loadFromFile()
    {
        String fileName = "resultsTrackingSheet"+Integer.toString(RTId)+".txt";
        return fileHelper.readFromFile(fileName);
    }

    public void updateUI(String response)
    {
        // Clearing first lets updateUI run again without duplicating rows.
        contentView.removeAllViews();
        try {
            // Nested arrays and objects are read as strings with optString and re-parsed. A
            // missing key yields "", which fails to parse and throws; that ends the loop, and rows
            // built so far stay on screen.
            JSONObject json = new JSONObject(response);
            JSONArray trackingItems = new JSONArray(json.optString("tracking_items"));
            JSONObject extraClientData = new JSONObject(json.optString("extra_client_data"));
            for (int i=0; i<trackingItems.length(); i++)
            {
                JSONObject trackingItem = trackingItems.getJSONObject(i);
                String id = trackingItem.optString("id");
                String type = trackingItem.optString("type");
                String name = trackingItem.optString("name");
                String presetId = trackingItem.optString("preset_id");
                String custom = trackingItem.optString("custom");
                String customVid = trackingItem.optString("custom_vid");
                JSONArray recordsets = new JSONArray(trackingItem.optString("recordsets"));
                JSONObject lastRecord = new JSONObject(trackingItem.optString("last_record"));
                JSONObject lastRecordNote = new JSONObject(trackingItem.optString("last_record_note"));

                // The setters below configure one row, which reports back to this activity through
                // setCommunicator.
                ExerciseView exerciseView = new ExerciseView(ResultsTrackingSheet.this);
                exerciseView.setCommunicator(this);
                exerciseView.setCustom(custom, customVid);
                exerciseView.setPresetId(presetId, extraClientData);
                exerciseView.setType(type);
                exerciseView.setOnTrackingResults(true);
                exerciseView.setExerciseName(name, true);
                exerciseView.setRecordsFromJSON(lastRecord, recordsets);
                exerciseView.setRecordNote(lastRecordNote);

                // "exercise" rows get a thumbnail keyed by id. Any other type gets the default
                // image and passes its id as an integer extra id, so a non-numeric id throws here.
                if (type.equals("exercise"))
                {
                    exerciseView.setEntryIdExerciseId("0", id);

                    ImageView thumbImage = new ImageView(this);
                    String url = "";
                    String fileName = "";
                    // Custom ("1") and library exercises use different thumbnail name patterns,
                    // e.g. id 15 gives "cvd15_thumb_00001.png" or "vd15m_thumb.png".
                    if (custom.equals("1"))
                    {
                        url = Constants.customExerciseVideoPath + "cvd" + id + "_thumb_00001.png";
                        fileName = "cvd"+id+"_thumb_00001.png";
                    } else
                    {
                        url = Constants.exerciseVideoPath + "vd" + id + "m_thumb.png";
                        fileName = "vd"+id+"m_thumb.png";
                    }

                    // Only a custom exercise with custom_vid "0" has no video; it gets the bundled
                    // no_vid_thumb drawable instead.
                    if (!custom.equals("1") || !customVid.equals("0"))
                    {
                        // Use the cached thumbnail if present, otherwise download it
                        String path = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
                        String pathAndFileName = path + "/" + fileName;
                        // A thumbnail already saved under PTDVideos in the app's external files is
                        // decoded from disk. Otherwise setThumbFromUrl is given the same path that
                        // this check looks at.
                        if (fileHelper.fileExists(pathAndFileName))
                        {
                            Bitmap bm = BitmapFactory.decodeFile(pathAndFileName);
                            exerciseView.setThumbBitmap(bm);
                        }
                        else
                        {
                            exerciseView.setThumbFromUrl(url, pathAndFileName);
                        }
                    }
                    else
                    {
                        exerciseView.setThumbResource(getResources().getIdentifier("com.taldarel:drawable/no_vid_thumb", null, null));
                    }
                }
                else
                {
                    exerciseView.setShowDefaultImage(true);
                    exerciseView.setExtraId(Integer.parseInt(id));
                }

                exerciseView.checkForSaveLaters();
                // Intent the row uses when it calls goResults. extraExerciseType is the type with
                // "Id" appended, e.g. "exerciseId".
                Intent goResultsIntent = new Intent(mContext, ResultsMain.class);
                goResultsIntent.putExtra("backTo","tracking");
                goResultsIntent.putExtra("extraExerciseType", type+"Id");
                goResultsIntent.putExtra("title", name);
                goResultsIntent.putExtra("theId", id);
                exerciseView.setGoResultsIntent(goResultsIntent);

                contentView.addView(exerciseView);
                // Every row except the last gets bottom spacing.
                if (i<trackingItems.length()-1)
                    exerciseView.setHasBottomSpace(true);
            }
        } catch (Exception e) {
            Log.e("PTD", "Exception Caught Update UI: " + e.toString());
            e.printStackTrace();
        }

    }

    @Override
    public void resultsOpened(String numberLetter, String type, int entryExerciseExtraId) {
        // Finds the sender by comparing getType() with type and getTheId() with
        // entryExerciseExtraId. Every other row is dimmed and, if open, closed.
        ExerciseView gotSendingView = null;
        for(int i=0; i<contentView.getChildCount(); i++)
        {
            View v = contentView.getChildAt(i);
            if (v instanceof ExerciseView)
            {
                ExerciseView ev = (ExerciseView) v;
                if(ev.getType().equals(type) && ev.getTheId() == entryExerciseExtraId)
                {
                    gotSendingView = ev;
                }
                else
                {
                    ev.dim();
                    if(ev.getIsOpen())
                    {
                        ev.closeSesameInBackground();
                    }
                }
            }
        }

        if(gotSendingView != null)
        {
            final ExerciseView gotSendingView2 = gotSendingView;
            // The scroll is posted to the main thread's queue, so it runs after this callback
            // returns.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Centres the row in the scroll view. For example, top 800, bottom 1000 and
                    // height 600 give (1800 - 600) / 2 = 600, which puts the row's middle (900) at
                    // the viewport's middle. The scroll is animated over 1000 ms.
                    int targetYLocation = (gotSendingView2.getTop()+gotSendingView2.getBottom()-resultsTrackingScroll.getHeight())/2;
                    ObjectAnimator anim = ObjectAnimator.ofInt(resultsTrackingScroll, "scrollY", targetYLocation);
                    anim.setDuration(1000);
                    anim.start();
                }
            };
            handler.post(runnable);
        }
    }

    @Override
    public void resultsClosed(String numberLetter, String type, int entryExerciseExtraId) {
        // Undims every row, not only the sender, then recentres the sender with the same
        // calculation as resultsOpened.
        ExerciseView gotSendingView = null;
        for(int i=0; i<contentView.getChildCount(); i++)
        {
            View v = contentView.getChildAt(i);
            if (v instanceof ExerciseView)
            {
                ExerciseView ev = (ExerciseView) v;
                ev.unDim();

                if(ev.getType().equals(type) && ev.getTheId() == entryExerciseExtraId)
                {
                    gotSendingView = ev;
                }
            }
        }

        if(gotSendingView != null)
        {
            final ExerciseView gotSendingView2 = gotSendingView;
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    int targetYLocation = (gotSendingView2.getTop()+gotSendingView2.getBottom()-resultsTrackingScroll.getHeight())/2;
                    ObjectAnimator anim = ObjectAnimator.ofInt(resultsTrackingScroll, "scrollY", targetYLocation);
                    anim.setDuration(1000);
                    anim.start();
                }
            };
            handler.post(runnable);
        }
    }

    @Override
    public void playExercise(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void goResults(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void saveRecord(Map<String, String> params)
    {
        // Adds routing and identity fields to the row's map; the same map is the content of the
        // offline file if there is no network.
        params.put("save_phase_id", Integer.toString(user.getProgramId()));
        params.put("rtype", "saveTrackingRecord");
        params.put("uid", Integer.toString(user.getUserId()));
        params.put("token", user.getToken());

        // The file name prefix includes the set id, e.g. set_id 7 gives "recmaps7e".
        String fileNameStart = "recmaps"+params.get("set_id")+"e";
        if(fileHelper.haveNetworkConnection())
        {
            new SaveRecordTask(fileNameStart).execute(params);
        }
        else
        {
            saveRecordToSaveLater(params, fileNameStart);
        }
    }

    private void saveRecordToSaveLater(Map<String, String> params, String fileNameStart)
    {
        try {
            // The "date" parameter must be in "dd MMM yyyy" form in the default locale, e.g. "05
            // Mar 2024" becomes "20240305". A missing or unparseable date throws, and the record
            // is only logged, not queued.
            Date theDate = new SimpleDateFormat("dd MMM yyyy").parse(params.get("date"));
            String dateString = new SimpleDateFormat("yyyyMMdd").format(theDate);
            String exercisePlanId = params.get("entry_id");
            String type = params.get("type");
            String extraId = params.get("extra_id");

            // For example, "recmaps7e" + "12" + "exercise" + "0" + "d20240305" gives
            // "recmaps7e12exercise0d20240305". A second save for the same set, entry, type, extra
            // id and day reuses the name, so the map file is overwritten and the queue keeps one
            // entry.
            String fileName = fileNameStart + exercisePlanId + type + extraId + "d" + dateString;
            fileHelper.writeMapToFile(params, fileName);
            // SaveService drains "recordsToServer", posting each map and deleting its ".ser" file
            // on success.
            fileHelper.addToSavedArrayNoDuplicate(fileName, "recordsToServer");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }
    
    private class SaveRecordTask extends AsyncTask<Map<String, String>, String, String>
    {
        /** The prefix under which a failed post is queued, as saveRecordToSaveLater takes it. */
        String fileNameStart;
        Map<String,String> mapToSave;

        SaveRecordTask(String fileNameStart)
        {
            this.fileNameStart = fileNameStart;
        }

        @Override
        protected String doInBackground(Map<String, String>... params)
        {
            String json = "";
            mapToSave = params[0];
            try {
                json = fileHelper.postToServer(mapToSave);
            }
            catch (Exception e)
            {
                // A post that throws counts as a failed connection.
                e.printStackTrace();
                json = "noInternet";
            }

            return json;
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

        @Override
        protected void onPostExecute(String json)
        {
            // Logs the activity-level list, so earlier errors are logged again on every save.
            for(Exception e: exceptions)
            {
                Log.e("Exception", "File write failed: " + e.toString());
            }
            savingRecordsInProgress--;
            if(savingRecordsInProgress == 0)
            {
                stopProgress();
            }

            // A toast is shown only when the response is exactly "noInternet"; the save is then
            // queued as it is offline.
            if(json.equals("noInternet"))
            {
                saveRecordToSaveLater(mapToSave, fileNameStart);
                Toast.makeText(getBaseContext(), "There was a problem with your intenet connection", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before doInBackground, so overlapping saves share one
            // spinner.
            if(savingRecordsInProgress == 0)
            {
                startProgress();
            }
            savingRecordsInProgress++;
        }
    }

    @Override
    public void saveNote(Map<String, String> params) {
        // Notes use the same SaveRecordTask, with extra trainer and client ids. Offline, they are
        // queued under the fixed prefix "notemape" and, like records, need a "date" parameter.
        params.put("rtype", "uploadTrackingNote");
        params.put("uid", Integer.toString(user.getUserId()));
        params.put("token", user.getToken());
        params.put("save_phase_id", Integer.toString(user.getProgramId()));
        params.put("trainer_id", Integer.toString(user.getTrainerId()));
        params.put("client_id", Integer.toString(user.getClientId()));

        if(fileHelper.haveNetworkConnection())
        {
            new SaveRecordTask("notemape").execute(params);
        }
        else
        {
            saveRecordToSaveLater(params, "notemape");
        }
    }

    private class AsynchLoadResults extends AsyncTask<String, String, String>
    {
        /**
         * This list shadows the activity's exceptions field. getResultsTracking catches its own
         * errors, so this list only receives exceptions thrown outside that call.
         */
        List<Exception> exceptions = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            startProgress();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String response = "";
            try {
                response = getResultsTracking();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                exceptions.add(e);
            }

            return response;
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

        @Override
        protected void onPostExecute(String response)
        {
            stopProgress();
            for(Exception e: exceptions)
            {
                Log.e("Exception", "File write failed: " + e.toString());
            }
            // Caches and draws only responses that are not the marker and pass the
            // fileHelper.hasErrors check. Otherwise the existing cache and screen are left as they
            // are.
            if (!response.equals("noInternet") && !fileHelper.hasErrors(response))
            {
                saveFromServer(response);
                updateUI(response);
            }
        }
    }

    /**
     * Applies CustomColors to the action bar, the background and the spinner. It must run after
     * progressRotator is looked up.
     */
    public void setColors()
    {
        ActionBar myActionBar = getSupportActionBar();
        colors.updateActionBar(myActionBar);

        ViewGroup mBackground = (ViewGroup) findViewById(R.id.mainBackground);
        colors.updateBackgroundImage(mBackground);

        colors.updateProgressRotator(progressRotator);
    }

    public void startProgress()
    {
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void stopProgress()
    {
        progressRotator.setVisibility(View.GONE);
    }
}
