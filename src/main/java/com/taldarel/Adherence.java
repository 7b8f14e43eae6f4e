/*
 * Shows and edits one day's adherence chart, made of seven entry views for six meals and a drink.
 * onCreate fixes the date from intent extras or from today. Online, it posts a request on a
 * background task and fills the views from the JSON reply; offline, it reads a saved-for-later
 * file or the cached chart file for that date. Saving gathers the views into a request map kept in
 * saveDataHolder, then either posts it and reports the reply by toast, or writes it to a dated
 * file registered for later sending. Picking a date restarts the activity with the new day, month
 * and year as extras.
 */
package com.taldarel;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.views.AdherenceChartEntryView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Adherence extends AppCompatActivity {
    Context mContext;
    /**
     * Chart id read per client in getACId, 0 when nothing is stored; it is sent with every load
     * and save request and names the cached chart file.
     */
    int ACId = 0;
    /**
     * year, month and day hold the displayed date, with month 1-based (January is 1), unlike
     * Calendar, so every Calendar conversion adds or subtracts one.
     */
    int year = 0;
    int day = 0;
    int month = 0;
    String title = null;
    /**
     * Replaced in onCreate by the "dateSet" extra; only the exact value "no" selects today's date,
     * and any other value makes onCreate read the day, month and year extras.
     */
    String dateSet = "No";
    Toolbar dateToolBar;
    FileHelper fileHelper;
    final Context theContext = this;
    AdherenceChartEntryView meal1Edit;
    AdherenceChartEntryView meal2Edit;
    AdherenceChartEntryView meal3Edit;
    AdherenceChartEntryView meal4Edit;
    AdherenceChartEntryView meal5Edit;
    AdherenceChartEntryView meal6Edit;
    AdherenceChartEntryView drinkEdit;
    PTDUser user;
    /**
     * Collects exceptions caught in getAdherenceChartContents and letUserKnowSave; the inner tasks
     * keep and log their own separate lists.
     */
    List<Exception> exceptions = new ArrayList<Exception>();

    /**
     * Progress indicator container, made visible by startProgress and hidden by stopProgress
     * around each background task.
     */
    ViewGroup rotator_holder;
    CustomColors colors;
    /**
     * Last request map built by getDataFromUI; both offline branches of a save write this map, so
     * getDataFromUI must have run before saveForLater is given it.
     */
    Map<String, String>  saveDataHolder = new LinkedHashMap<String, String>();

    /**
     * Rather than reloading content in place, a picked date starts a fresh Adherence carrying the
     * date as string extras and finishes this one, so onCreate runs again for the new day.
     */
    private DatePickerDialog.OnDateSetListener mDatesetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth)
        {
            // The year parameter shadows the field, hence the qualified assignment.
            Adherence.this.year = year;
            // DatePicker months are 0-based; adding one keeps the 1-based form used elsewhere, so
            // monthOfYear 2 becomes month 3.
            month = monthOfYear + 1;
            day = dayOfMonth;

            // now reload this activity so content updates for new day
            Intent intent = new Intent(theContext, Adherence.class);
            intent.putExtra("title", title);
            // Any value but "no" makes onCreate parse the three date extras below.
            intent.putExtra("dateSet", "yes");
            intent.putExtra("day", Integer.toString(day));
            intent.putExtra("month", Integer.toString(month));
            intent.putExtra("year", Integer.toString(year));
            startActivity(intent);
            // Finishing removes this instance, so going back does not return to the previously
            // shown date.
            finish();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is caught and only logged, and the remaining setup steps
        // after the throwing one are skipped.
        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);
            //Setup colours
            colors = new CustomColors(mContext);
            setContentView(R.layout.adherence);
            //	set up toolbar
            dateToolBar = (Toolbar) findViewById(R.id.dateToolbar);
            setUpToolbar();
            //ui elements
            rotator_holder = (ViewGroup) findViewById(R.id.rotator_holder);
            meal1Edit = (AdherenceChartEntryView) findViewById(R.id.meal1Edit);
            meal2Edit = (AdherenceChartEntryView) findViewById(R.id.meal2Edit);
            meal3Edit = (AdherenceChartEntryView) findViewById(R.id.meal3Edit);
            meal4Edit = (AdherenceChartEntryView) findViewById(R.id.meal4Edit);
            meal5Edit = (AdherenceChartEntryView) findViewById(R.id.meal5Edit);
            meal6Edit = (AdherenceChartEntryView) findViewById(R.id.meal6Edit);
            drinkEdit = (AdherenceChartEntryView) findViewById(R.id.drinkEdit);

            // Must run after user is created, since the preference key is built from
            // user.clientId.
            getACId();

            Intent intent = getIntent();
            dateSet = intent.getStringExtra("dateSet");
            if(dateSet.equals("no")){
                setTodaysDate();
            }else{
                // Extras arrive as strings because the date listener puts them with
                // Integer.toString.
                day = Integer.parseInt(intent.getStringExtra("day"));
                month = Integer.parseInt(intent.getStringExtra("month"));
                year = Integer.parseInt(intent.getStringExtra("year"));
            }
            setTitle(R.string.adherance_chart);

            // Reads day, month and year, so it must follow the branch above that sets them.
            setDateText();
            //	based on whether we are online or not we will load from the web service or from file
            if(fileHelper.haveNetworkConnection()){
                AsyncAdherenceLoader adherenceLoader = new AsyncAdherenceLoader();
                adherenceLoader.execute();
            }else{
                Map<String, String> dataFromFile = checkSDForAdherence();
                if(dataFromFile.size() > 0){
                    mapToContent(dataFromFile);
                }
            }
            // Runs last because it needs the content view and rotator_holder to exist.
            setColors();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.food_diary_menu, menu);
        MenuItem item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_home:
                goHome();
                return true;
            case R.id.action_logout:
                // Logout takes its re-auth intent from PTDUser, while a "noauth" save reply uses
                // this class's own resetAndReauth.
                Intent intent = user.resetAndReauth();
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Wires the date toolbar's own menu: choose_date opens the picker and save_food_diary saves;
     * any other item returns false so it is not consumed.
     */
    public void setUpToolbar(){
        dateToolBar.inflateMenu(R.menu.food_diary_toolbar);
        dateToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.choose_date){
                    goDatePicker();
                    return true;
                }else if(item.getItemId() == R.id.save_food_diary){
                    SaveAdhrerenceChart();
                    return true;
                }
                return false;
            }
        });

    }

    public void goDatePicker(){
        // The picker always opens on today's date, not the one shown; Calendar.MONTH is already
        // 0-based as DatePickerDialog expects.
        final java.util.Calendar c = java.util.Calendar.getInstance();
        int myear = c.get(java.util.Calendar.YEAR);
        int month = c.get(java.util.Calendar.MONTH);
        int day = c.get(java.util.Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(theContext, mDatesetListener, myear, month, day);
        dpd.show();
    }

    public void getACId(){
        SharedPreferences settings = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        // For client id 42 the key is "ACIdForUser42"; the default 0 applies when no value is
        // stored.
        ACId = settings.getInt("ACIdForUser" + Integer.toString(user.clientId), 0);
    }
    //construct a map from the file and set up the editable elements with it
    public void mapToContent(Map<String, String> theMap){

        // A key absent from the map passes null to setData.
        meal1Edit.setData(theMap.get("meal1"));
        meal2Edit.setData(theMap.get("meal2"));
        meal3Edit.setData(theMap.get("meal3"));
        meal4Edit.setData(theMap.get("meal4"));
        meal5Edit.setData(theMap.get("meal5"));
        meal6Edit.setData(theMap.get("meal6"));
        drinkEdit.setData(theMap.get("drink"));

    }
    //check for data saved for later for this date, otherwise fall back to the chart text file
    public Map<String, String> checkSDForAdherence(){
        Map<String, String> returnVal;
        // Saved-for-later data wins over the cached chart, so unsent offline edits show first; the
        // name matches the one saveForLater builds from the same day, month and year.
        String filename = "adherencesavelaterd" + day + "m" + month + "y" + year;
        returnVal = fileHelper.readMapFromFile(filename);
        if(returnVal.size() == 0){
            returnVal = checkTextFile();
        }
        return returnVal;
    }
    //look for a file with this name and if so assign the entry for the current date to the return val
    public Map<String, String> checkTextFile(){
        // Stays empty when the file cannot be read or no entry matches the shown date.
        Map<String, String> returnVal = new LinkedHashMap<String, String>();
        // For ACId 7 this reads "PTD_adherance_chart_7.txt".
        String filename = "PTD_adherance_chart_" + Integer.toString(ACId) + ".txt";
        String dataFromFile = fileHelper.readFromFile(filename);
        // The code treats "prob" and "none" from readFromFile as failure markers, not content.
        if((dataFromFile.equals("prob")) || (dataFromFile.equals("none"))){
            //there was a problem loading data
        }else{
            Map<String, String> theMap = new LinkedHashMap<String, String>();
            try{
                JSONArray jsonArray = new JSONArray(dataFromFile);
                // The whole array is scanned; each match overwrites the same map, so when several
                // entries share the date the last one's meals are returned.
                for(int f = 0; f < jsonArray.length(); f++){
                    JSONObject jo = jsonArray.getJSONObject(f);
                    // A missing or non-numeric day, month or year makes parseInt throw, which ends
                    // the scan in the catch; a map filled by an earlier match is still returned.
                    int theDay = Integer.parseInt(jo.optString("day"));
                    int theMonth = Integer.parseInt(jo.optString("month"));
                    int theYear = Integer.parseInt(jo.optString("year"));
                    if((theDay == day) && (theMonth == month) && (theYear == year)){
                        //this is the data from this day so assign the plan data variable
                        String meal1 = jo.optString("meal1");
                        String meal2 = jo.optString("meal2");
                        String meal3 = jo.optString("meal3");
                        String meal4 = jo.optString("meal4");
                        String meal5 = jo.optString("meal5");
                        String meal6 = jo.optString("meal6");
                        String drink = jo.optString("drink");

                        // Gives the result the same date and meal keys a saved-for-later map has,
                        // so mapToContent reads either kind alike.
                        theMap.put("day", Integer.toString(day));
                        theMap.put("month", Integer.toString(month));
                        theMap.put("year", Integer.toString(year));
                        theMap.put("uid", Integer.toString(user.getUserId()));
                        theMap.put("meal1", meal1);
                        theMap.put("meal2", meal2);
                        theMap.put("meal3", meal3);
                        theMap.put("meal4", meal4);
                        theMap.put("meal5", meal5);
                        theMap.put("meal6", meal6);
                        theMap.put("drink", drink);
                        returnVal = theMap;
                    }
                }
            }catch(Exception e){
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
        return returnVal;
    }

    //get the contents of the adherance chart
    public String getAdherenceChartContents(){
        // Called from AsyncAdherenceLoader's background thread; the result stays null when
        // building or posting the request throws.
        String feedContents = null;
        try{
            Map<String, String> theData = new LinkedHashMap<String, String>();
            // An "adherence" request for the shown date and chart id; the reply is parsed by
            // parseAndPopulate.
            theData.put("rtype", "adherence");
            theData.put("token", user.getToken());
            theData.put("day", Integer.toString(day));
            theData.put("month", Integer.toString(month));
            theData.put("year", Integer.toString(year));
            theData.put("uid", Integer.toString(user.getUserId()));
            theData.put("adherance_chart_id", Integer.toString(ACId));
            feedContents = fileHelper.postToServer(theData);

        }catch(Exception e){
            e.printStackTrace();
            exceptions.add(e);
        }
        return feedContents;
    }
    //get data from UI
    public Map<String, String> getDataFromUI(){
        // Reads the seven views, so this runs on the UI thread; the background task only receives
        // the finished map.
        String meal1 = meal1Edit.getData();
        String meal2 = meal2Edit.getData();
        String meal3 = meal3Edit.getData();
        String meal4 = meal4Edit.getData();
        String meal5 = meal5Edit.getData();
        String meal6 = meal6Edit.getData();
        String drink = drinkEdit.getData();

        Map<String, String> returnVal = new LinkedHashMap<String, String>();
        // "adherenceSave" plus the token are part of the map saveForLater writes, so a file saved
        // offline already holds a complete request.
        returnVal.put("rtype", "adherenceSave");
        returnVal.put("token", user.getToken());
        returnVal.put("day", Integer.toString(day));
        returnVal.put("month", Integer.toString(month));
        returnVal.put("year", Integer.toString(year));
        returnVal.put("uid", Integer.toString(user.getUserId()));
        returnVal.put("adherance_chart_id", Integer.toString(ACId));
        returnVal.put("meal1", meal1);
        returnVal.put("meal2", meal2);
        returnVal.put("meal3", meal3);
        returnVal.put("meal4", meal4);
        returnVal.put("meal5", meal5);
        returnVal.put("meal6", meal6);
        returnVal.put("drink", drink);
        // Kept so the offline branch in AsyncChartSaver can write this same map after the post
        // reports no connection.
        saveDataHolder = returnVal;
        return returnVal;
    }
    //let user know if adherence chart was saved
    public void letUserKnowSave(String jsonString){
        try{
            // Expects a JSON array: "prob" first with the reason second, or "correct" second on
            // success; any other shape shows nothing, and parse errors are stored in exceptions.
            JSONArray jsonArray = new JSONArray(jsonString);
            if((jsonArray.getString(0).equals("prob"))){

                String errorString = jsonArray.getString(1);
                if((errorString.equals("not saved"))){
                    Toast toast = Toast.makeText(getBaseContext(), "Sorry, there was a problem saving your adherence chart" , Toast.LENGTH_LONG);
                    toast.show();
                }else if(errorString.equals("noauth")){
                    Toast toast = Toast.makeText(getBaseContext(), "This device has not been authenticated for this user" , Toast.LENGTH_LONG);
                    toast.show();
                    // Clears stored credentials, opens Authenticate and finishes this screen.
                    resetAndReauth();
                }
            }else if((jsonArray.getString(1).equals("correct"))){
                Context context = getBaseContext();
                CharSequence text = "Adherence chart saved";
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        }catch (Exception e) {
            e.printStackTrace();
            exceptions.add(e);
        }
    }
    //save the adherence chart
    public void SaveAdhrerenceChart(){
        // The map is built before the connectivity check so saveDataHolder is current for either
        // branch; here returnVal and saveDataHolder are the same map.
        Map<String, String> returnVal = getDataFromUI();
        if(fileHelper.haveNetworkConnection()){
            AsyncChartSaver chartSaver = new AsyncChartSaver();
            chartSaver.execute(returnVal);
        }else{
            saveForLater(saveDataHolder);
            Toast toast = Toast.makeText(getBaseContext(), "Your adherence chart will be saved when you are back online." , Toast.LENGTH_LONG);
            toast.show();
        }
    }
    //parse and populate the UI elements
    public void parseAndPopulate(String dataString){
        try{
            // Expects an object whose "errors" holds a JSON array, empty on success, and whose
            // "adherance_chart_data" holds the meals object; a null or malformed reply, or a
            // missing "errors" key, throws and is only logged, leaving the views unchanged.
            JSONObject jsonObject = new JSONObject(dataString);
            JSONArray errors = new JSONArray(jsonObject.optString("errors"));
            if(errors.length() > 0){
                // Any entry in errors blocks the whole load; no meal field is applied.
                Toast toast = Toast.makeText(getBaseContext(), "There was a problem loading the Adherence Chart" , Toast.LENGTH_LONG);
                toast.show();
            }else{
                JSONObject adherance_chart_data = new JSONObject(jsonObject.optString("adherance_chart_data"));
                String meal1 = adherance_chart_data.optString("meal1");
                String meal2 = adherance_chart_data.optString("meal2");
                String meal3 = adherance_chart_data.optString("meal3");
                String meal4 = adherance_chart_data.optString("meal4");
                String meal5 = adherance_chart_data.optString("meal5");
                String meal6 = adherance_chart_data.optString("meal6");
                String drink = adherance_chart_data.optString("drink");

                meal1Edit.setData(meal1);
                meal2Edit.setData(meal2);
                meal3Edit.setData(meal3);
                meal4Edit.setData(meal4);
                meal5Edit.setData(meal5);
                meal6Edit.setData(meal6);
                drinkEdit.setData(drink);
            }
        }catch(Exception e){
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
    //convert the inputStream to a string
    public String convertStreamToString(InputStream is) {
        // Reads the stream as UTF-8 line by line, appending a newline after every line including
        // the last; the stream is closed only when reading succeeds, and null comes back on
        // failure.
        String responseString = null;
        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            responseString = sb.toString();
        }catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return responseString;
    }

    @SuppressLint("SimpleDateFormat")
    public void setDateText(){
        // Starts from now and replaces only year, month and day, so the time fields play no part
        // in the result.
        java.util.Calendar theDate = java.util.Calendar.getInstance();
        theDate.set(Calendar.YEAR, year);
        // Converts the 1-based month back to Calendar's 0-based field, so month 3 sets index 2.
        theDate.set(Calendar.MONTH, month - 1);
        theDate.set(Calendar.DAY_OF_MONTH, day);
        java.util.Date date = theDate.getTime();
        // Shows weekday, day of month and short month name in the default locale.
        SimpleDateFormat format1 = new SimpleDateFormat("EEE d MMM");
        String finalDay = format1.format(date);
        dateToolBar.setTitle(finalDay);
    }

    @SuppressLint("SimpleDateFormat")
    public void setTodaysDate(){
        // Formats now as two-digit day and month and four-digit year and parses each back, so "07"
        // becomes 7 and the month comes out 1-based.
        java.util.Calendar c = java.util.Calendar.getInstance();
        java.util.Date date = c.getTime();
        SimpleDateFormat format1 = new SimpleDateFormat("dd");
        day = Integer.parseInt(format1.format(date));
        SimpleDateFormat format2 = new SimpleDateFormat("MM");
        month = Integer.parseInt(format2.format(date));
        SimpleDateFormat format3 = new SimpleDateFormat("yyyy");
        year = Integer.parseInt(format3.format(date));
    }

    //if this class is visited and the auth id is incorrect then reset it and get user to re auth
    public void resetAndReauth(){
        SharedPreferences settings = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Zeroing the user id, resetting the token and marking firstLaunch sends the user back
        // through authentication; commit writes synchronously before Authenticate starts.
        editor.putInt("userId", 0);
        editor.putString("token", "none");
        editor.putString("firstLaunch", "first");
        editor.commit();
        Intent intent = new Intent(this, Authenticate.class);
        startActivity(intent);
        finish();
    }

    //write the data to a file and register it so it can be sent later
    public void saveForLater(Map<String, String> saveData){
        // The name is built from the map's own date strings, so it matches what
        // checkSDForAdherence looks up for the same day.
        String tfilename = "adherencesavelaterd" + saveData.get("day") + "m" + saveData.get("month") + "y" + saveData.get("year");
        fileHelper.writeMapToFile(saveData, tfilename);
        // Registers the file name under "adherenceLater" in FileHelper so the saved entry can be
        // sent once online.
        fileHelper.addToSavedArrayNoDuplicate(tfilename, "adherenceLater");
    }

    //allow user to return to home screen
    public void goHome(){
        // Starts MainActivity without finishing, so this screen stays on the back stack.
        Intent home = new Intent(this, MainActivity.class);
        startActivity(home);
    }

    public void setColors(){
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        colors.updateActionBar(actionBar);
        colors.setOverflowButtonColor(this);
        // The background layout is looked up here rather than kept as a field, since only
        // colouring uses it.
        ViewGroup myView = (ViewGroup)findViewById(R.id.background_layout);
        colors.updateBackgroundImage(myView);
        colors.updateProgressRotator(rotator_holder);
    }

    public void startProgress(){
        rotator_holder.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        rotator_holder.setVisibility(View.GONE);
    }

    //load the Adherence chart
    private class AsyncAdherenceLoader extends AsyncTask<String, String, String>{
        /**
         * Shadows the activity's list; onPostExecute logs whatever doInBackground put here.
         */
        List<Exception> exceptions = new ArrayList<Exception>();
        ProgressDialog dialog;
        @Override
        protected void onPreExecute()
        {
            //show progress indicator
            startProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            String feeds = "";
            try {
                // Runs off the UI thread; the result is null when the post failed inside
                // getAdherenceChartContents.
                feeds = getAdherenceChartContents();

            }catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }
            return feeds;
        }

        @Override
        protected void onProgressUpdate(String... s) {
        }



        @Override
        protected void onPostExecute(String result) {
            for(Exception e : exceptions){
                Log.e("Exception", "File write failed: " + e.toString());
            }
            //hide progress indicator
            stopProgress();
            // The literal comes first so a null result does not throw here; null then reaches
            // parseAndPopulate, whose catch logs it.
            if("noInternet".equals(result)){
                Toast toast = Toast.makeText(getBaseContext(), "There was a problem with your internet connection. If you need to load a previously saved entry then please try again later." , Toast.LENGTH_LONG);
                toast.show();
                Toast toast2 = Toast.makeText(getBaseContext(), "Anything you save will be saved when you are back online." , Toast.LENGTH_LONG);
                toast2.show();
            }else{
                parseAndPopulate(result);
            }
        }
    }
    //Save the Adherence chart
    private class AsyncChartSaver extends AsyncTask< Map<String, String>, String, String>{
        List<Exception> exceptions = new ArrayList<Exception>();
        @Override
        protected void onPreExecute()
        {
            //show progress indicator
            startProgress();
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            // Only the first map is used; SaveAdhrerenceChart always passes exactly one.
            Map<String, String> dataToSend = params[0];
            String feeds = "";
            try {
                feeds = fileHelper.postToServer(dataToSend);
            }catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
                feeds = "noInternet";
            }
            return feeds;
        }

        @Override
        protected void onProgressUpdate(String... s) {
        }
        @Override
        protected void onPostExecute(String result) {
            for(Exception e : exceptions){
                Log.e("Exception", "File write failed: " + e.toString());
            }
            //hide progress indicator
            stopProgress();
            // A "noInternet" reply writes saveDataHolder to file for later sending, the same
            // outcome as saving while offline.
            if(!result.equals("noInternet")){
                letUserKnowSave(result);
            }else{
                saveForLater(saveDataHolder);
                Toast toast = Toast.makeText(getBaseContext(), "There was a problem with your internet connection. Your chart will be saved when you are back online." , Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
