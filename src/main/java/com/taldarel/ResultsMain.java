/*
 * Shows the results for one item in a tabbed screen, first from a locally cached JSON file and
 * then from the server when a network is available. onCreate reads the launching intent's extras,
 * builds the tabs, applies colours, renders the cached file through updateUI and then starts
 * GetResultsTask. The task posts a request built from the user's credentials and the id, shows the
 * progress rotator while it waits, and on return writes the response to the same cache file and
 * passes it to updateUI. updateUI splits the JSON into recordsets, records and notes and hands
 * them to the fragments created in setupViewPager.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsMain extends AppCompatActivity{

    Context mContext;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    FileHelper fileHelper;
    CustomColors colors;
    ResultsChartFragment resultsChartFragment;
    ResultsRecordsFragment resultsRecordsFragment;
    ResultsNotesFragment resultsNotesFragment;
    /**
     * Replaced by the intent's "backTo" extra in onCreate; onCreateOptionsMenu uses it to decide
     * whether a back-to-program action is added.
     */
    String backTo = "prog";
    /**
     * Used both as the request key for the id and as part of the cache file name, so the server
     * request and the cache file are tied to the same value.
     */
    String extraExerciseType = "exerciseId";
    int theId = 0;
    List<Exception> exceptions =  new ArrayList<Exception>();
    String title;
    /**
     * Shown by startProgress and hidden by stopProgress around the server request.
     */
    ViewGroup progressRotator;
    PTDUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        // All setup runs inside one try, so any step that throws, such as parseInt on a missing or
        // non-numeric "theId" extra, skips every step after it and is only logged.
        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            this.user = new PTDUser(this.mContext);
            fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);
            setContentView(R.layout.results_main);
            setTitle("Results");
            progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            viewPager = (ViewPager) findViewById(R.id.viewpager);

            Intent intent = getIntent();
            this.backTo = intent.getStringExtra("backTo");
            // The id arrives as a string extra; once parsed it is both the value sent to the
            // server and part of the cache file name.
            this.theId = Integer.parseInt(intent.getStringExtra("theId"));
            this.extraExerciseType = intent.getStringExtra("extraExerciseType");
            this.title = intent.getStringExtra("title");
            setTitle(this.title);
            Boolean hasRecordsets = false;
            String hasRecordsetsString = intent.getStringExtra("hasRecordsets");
            // Only the exact value "has" turns on the chart and records tabs; any other value
            // leaves the notes tab alone.
            if (hasRecordsetsString.equals("has")){
                hasRecordsets = true;
            }
            // The adapter has to be set before setupWithViewPager so the tabs take their titles
            // from getPageTitle, and the fragments must exist before updateUI hands them data.
            setupViewPager(viewPager, hasRecordsets);
            tabLayout.setupWithViewPager(viewPager);
            // Runs after the tabs are built so updateTabs can style them.
            this.setColors();
            // For example, a type of "exerciseId" and an id of 12 give "resultsexerciseId12.txt";
            // saveFromServer builds the same name, so each server response replaces this cache.
            String fileName = "results" + this.extraExerciseType
                    + Integer.toString(this.theId) + ".txt";
            String resultsData = fileHelper.readFromFile(fileName);
            // A "prob" result from readFromFile is treated as no cached data, and the first render
            // is skipped.
            if (!resultsData.equals("prob")){
                this.updateUI(resultsData);
            }

            // Without a connection no request is sent, and the cached view, if any, stays as it
            // is.
            if (fileHelper.haveNetworkConnection()) {
                this.getResultsFromServer();
            }
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.just_logout, menu);

        // A "prog" origin gets both the home and back-to-program actions; any other origin gets
        // only home. Each added item is tinted through colors.
        if (this.backTo.equals("prog")){
            menu.add(0, R.id.action_home, 1, R.string.select_client).setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item = menu.findItem(R.id.action_home);
            this.colors.menuItemColor(item);

            menu.add(0, R.id.back_to_program, 1, R.string.back_to_program).setIcon(R.drawable.ic_menu_paste_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item2 = menu.findItem(R.id.back_to_program);
            this.colors.menuItemColor(item2);
        } else {
            menu.add(0, R.id.action_home, 1, R.string.select_client).setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item = menu.findItem(R.id.action_home);
            this.colors.menuItemColor(item);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_logout:
                // resetAndReauth supplies the intent to start, and finish removes this screen so
                // back does not return to it after logout.
                Intent i = this.user.resetAndReauth();
                this.startActivity(i);
                this.finish();
                return true;

            case R.id.action_home:
                this.goHome();
                return true;

            case R.id.back_to_program:
                this.goProgram();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Starts the main activity without finishing this one, so this screen stays on the back stack.
     */
    public void goHome(){
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);
    }

    public void goProgram(){
        Intent intent = new Intent(this, ShowProgram.class);
        this.startActivity(intent);
    }

    /**
     * With recordsets the page order is CHART at 0, NOTES at 1 and RECORDS at 2; without them
     * NOTES is the only page at 0, and the chart and records fragment fields stay null.
     */
    private void setupViewPager(ViewPager viewPager, Boolean hasRecordsets) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        if (hasRecordsets){
            resultsChartFragment = new ResultsChartFragment();
            adapter.addFragment(resultsChartFragment, "CHART");
        }
        resultsNotesFragment = new ResultsNotesFragment();
        adapter.addFragment(resultsNotesFragment, "NOTES");

        if (hasRecordsets){
            resultsRecordsFragment = new ResultsRecordsFragment();
            adapter.addFragment(resultsRecordsFragment, "RECORDS");
        }
        viewPager.setAdapter(adapter);
    }

    /**
     * Fragments and titles live in two parallel lists; addFragment appends to both, so index i
     * always yields a matching page and tab title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    /**
     * A LinkedHashMap keeps the parameters in insertion order. The id is sent under the key held
     * in extraExerciseType, while the token and the user, client and trainer ids come from
     * PTDUser.
     */
    public void getResultsFromServer(){
        Map<String,String> data = new LinkedHashMap<>();
        data.put("rtype", "getResults");
        data.put("uid", Integer.toString(this.user.getUserId()));
        data.put("token", this.user.getToken());
        data.put(this.extraExerciseType, Integer.toString(this.theId));
        data.put("cuid", Integer.toString(this.user.getClientId()));
        data.put("truid", Integer.toString(this.user.getTrainerId()));
        new GetResultsTask().execute(data);
    }

    /**
     * Overwrites the cache file, so the next time this screen opens it shows the latest response
     * even when offline.
     */
    public void saveFromServer(String json){
        String fileName = "results" + this.extraExerciseType
                + Integer.toString(this.theId) + ".txt";
        fileHelper.writeToFile(json,fileName);
    }

    /**
     * Each section is a JSON string inside the top-level object and is re-parsed with optString.
     * All three arrays are parsed before any fragment is touched, so a missing or malformed
     * section throws and is logged before anything changes. A non-empty errors array shows a toast
     * instead. Chart and records are only updated when recordsets is non-empty, while notes are
     * always updated.
     */
    public void updateUI(String json){
        try {
            JSONObject data = new JSONObject(json);
            JSONArray errors = new JSONArray(data.optString("errors"));
            if (errors.length()>0){
                Toast.makeText(getBaseContext(), "There was a problem loading your results", Toast.LENGTH_LONG).show();
            } else {
                JSONArray recordsets = new JSONArray(data.optString("recordsets"));
                JSONArray notes = new JSONArray(data.optString("notes"));
                JSONArray records = new JSONArray(data.optString("records"));
                if (recordsets.length()>0){
                    resultsChartFragment.updateFromMain(recordsets, records);
                    resultsRecordsFragment.updateFromMain(recordsets, records);
                }
                resultsNotesFragment.updateFromMain(notes);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    public void startProgress(){
        this.progressRotator.setVisibility(View.VISIBLE);
    }

    public void stopProgress(){
        this.progressRotator.setVisibility(View.GONE);
    }

    public void setColors(){
        ActionBar actionBar = this.getSupportActionBar();
        this.colors.updateActionBar(actionBar);
        this.colors.setOverflowButtonColor(this);
        ViewGroup background = (ViewGroup ) findViewById(R.id.background_layout);
        this.colors.updateBackgroundImage(background);
        this.colors.updateTabs(tabLayout);
        this.colors.updateProgressRotator(progressRotator);
    }

    /**
     * The POST runs in doInBackground off the main thread, while onPreExecute and onPostExecute
     * run on the UI thread and so can change the views.
     */
    private class GetResultsTask extends AsyncTask<Map<String, String>, String, String> {

        @Override
        protected void onPreExecute() {
            ResultsMain.this.startProgress();
        }

        @Override
        protected String doInBackground(Map<String,String>...data) {
            // Only the first map passed to execute is used.
            Map<String,String> realData = data[0];
            String result;
            try {
                result = ResultsMain.this.fileHelper
                        .postToServer(realData);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from postToServer is printed and treated as no connection, so
                // the cache is kept.
                result = "noInternet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String json) {
            for (Exception e : ResultsMain.this.exceptions) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
            ResultsMain.this.stopProgress();
            // "noInternet" is the one value that leaves the cache and the tabs unchanged and shows
            // a toast; any other string is saved and then rendered.
            if (!json.equals("noInternet")){
                ResultsMain.this.saveFromServer(json);
                ResultsMain.this.updateUI(json);
            } else {
                Toast.makeText(getBaseContext(), "There was a problem with your intenet connection", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Never receives updates, because doInBackground does not call publishProgress.
         */
        @Override
        protected void onProgressUpdate(String... text) {

        }
    }

}
