/*
 * Shows and edits one day's food diary as eleven meal, drink, training and supplement panels for a
 * chosen date. The panels are filled first from a locally saved map or a JSON text file, then from
 * the server in the background. The date comes from the launching intent or from today's date, and
 * picking a new date restarts the activity with the date as string extras. Saving gathers the
 * panels into a form map that a background task posts to the server; when the device is offline,
 * or the request fails with an I/O error, the same map is written to local storage under a date
 * key. The day, month and year fields must be set before any local lookup or request, because both
 * the keys and the request fields are built from them.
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
import com.taldarel.views.FoodDiaryMealView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodDiary extends AppCompatActivity {

    //global elements
    Context mContext;
    CustomColors colors;
    ViewGroup rotator_holder;
    ViewGroup textHolder;

    //user
    PTDUser user;
    /**
     * Diary id read in getDiaryId; it stays 0 when none is stored, and it is sent with every
     * request and used in the local text file name.
     */
    int diaryId = 0;
    //helpers
    FileHelper fileHelper;

    //for date slected
    int year = 0;
    /**
     * Day, month (1 to 12) and year of the diary shown; they build both the local storage key and
     * the request fields, so they must be set before either is used.
     */
    int day = 0;
    int month = 0;
    /**
     * Set from the "dateSet" intent extra in onCreate; only the exact value "no" selects today's
     * date.
     */
    String dateSet = "No";

    String diaryContents = null;
    final Context theContext = this;


    //diary elements
    Toolbar dateToolBar;
    FoodDiaryMealView breakfastEdit;
    FoodDiaryMealView snack1Edit;
    FoodDiaryMealView lunchEdit;
    FoodDiaryMealView snack2Edit;
    FoodDiaryMealView suppertEdit;
    FoodDiaryMealView waterEdit;
    FoodDiaryMealView teaEdit;
    FoodDiaryMealView coffeeEdit;
    FoodDiaryMealView other_drinksEdit;
    FoodDiaryMealView trainingEdit;
    FoodDiaryMealView supplementsEdit;

    //for gathering errors to display
    List<Exception> exceptions = new ArrayList<Exception>();

    /**
     * Last map built by getDataFromUI; the offline and failed-request save paths write this map,
     * so it must be refreshed before they run.
     */
    Map<String,String> saveDataHolder = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try{
            super.onCreate(savedInstanceState);
            mContext=this; //my context is this file/activity
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);

            // Order matters from here on: the layout must be set before the panels are looked up,
            // setColors needs rotator_holder and textHolder, getDiaryId needs user, and the date
            // must be known before checkSDForDiary builds its key.
            setContentView(R.layout.food_diary);

            dateToolBar = (Toolbar)findViewById(R.id.dateToolbar);
            setUpToolbar();

            rotator_holder = (ViewGroup) findViewById(R.id.rotator_holder);
            textHolder = (ViewGroup) findViewById(R.id.textHolder);

            //set elements
            breakfastEdit = (FoodDiaryMealView)findViewById(R.id.breakfastEdit);
            snack1Edit = (FoodDiaryMealView)findViewById(R.id.snack1Edit);
            lunchEdit = (FoodDiaryMealView)findViewById(R.id.lunchEdit);
            snack2Edit = (FoodDiaryMealView)findViewById(R.id.snack2Edit);
            suppertEdit = (FoodDiaryMealView)findViewById(R.id.supperEdit);
            waterEdit = (FoodDiaryMealView)findViewById(R.id.waterEdit);
            // Only the water, tea and coffee panels are given a one-line minimum here.
            waterEdit.setMinLines(1);
            teaEdit = (FoodDiaryMealView)findViewById(R.id.teaEdit);
            teaEdit.setMinLines(1);
            coffeeEdit = (FoodDiaryMealView)findViewById(R.id.cofeeEdit);
            coffeeEdit.setMinLines(1);
            other_drinksEdit = (FoodDiaryMealView)findViewById(R.id.otherDrinksEdit);
            trainingEdit = (FoodDiaryMealView)findViewById(R.id.trainingEdit);
            supplementsEdit = (FoodDiaryMealView)findViewById(R.id.supplementsEdit);
            setTitle(R.string.food_diary);


            setColors();

            getDiaryId();


            //date selecting
            Intent myIntent = getIntent();
            dateSet = myIntent.getStringExtra("dateSet");

            // Any value other than "no" is taken as coming from the date picker, whose day, month
            // and year extras are numeric strings parsed here, with month already 1-based.
            if(dateSet.equals("no")){
                setTodaysDate();
            }else {
                //came from date picker
                day = Integer.parseInt(myIntent.getStringExtra("day"));
                month = Integer.parseInt(myIntent.getStringExtra("month"));
                year = Integer.parseInt(myIntent.getStringExtra("year"));
            }

            //set the date
            setDateText();


            //see if we have anything on the SD
            Map<String,String> saved = checkSDForDiary();

                // Local content is shown first so the screen fills without a network; the
                // background load that follows overwrites the panels only when the server answers
                // without errors.
                if (saved.size() > 0){
                    //we have something saved to map content to diary
                    mapToContent(saved);
                }

                //get from server
                if (fileHelper.haveNetworkConnection()){
                    // The loader runs only when a connection is reported; otherwise the panels
                    // keep the local content, or stay as laid out if nothing was stored.
                    new AsyncDiaryLoader().execute();
                }


        }catch (Exception e){
            // Any failure during setup, including a missing or unparsable date extra, is only
            // logged, and the screen is left set up only as far as it got.
            Log.e("Exception", "File write failed2: " + e.toString() );
        }
    }


    /**
     * Inflates the action-bar menu and tints the home item through CustomColors.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.food_diary_menu, menu);

        MenuItem home = menu.findItem(R.id.action_home); //get the action back element
        colors.menuItemColor(home); //set the color properly

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        // Home opens MainActivity without finishing this screen; logout starts the intent from
        // resetAndReauth and finishes this one; other items go to the default handling.
        switch (id){
            case R.id.action_home:
                //back to main
                goHome();
                return true;

            case R.id.action_logout:
                //clear and relaunch
                startActivity(user.resetAndReauth());
                finish();
                return true;


                default:
                    return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Wires the date toolbar so its choose-date item opens the picker and its save item runs
     * SaveDiary; returning false for other items leaves them to the default handling.
     */
    public void setUpToolbar(){
        dateToolBar.inflateMenu(R.menu.food_diary_toolbar);
        dateToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.choose_date){
                    goDatePicker();
                    return true;
                }

                if (item.getItemId() == R.id.save_food_diary){
                    SaveDiary();
                    return  true;
                }
                return  false;
            }
        });
    }


    /**
     * The picker always opens on today's date, not on the diary date currently shown.
     */
    public void goDatePicker(){
        Calendar mCal = Calendar.getInstance();
        DatePickerDialog diag = new DatePickerDialog(theContext,
                mDatesetListener,
                mCal.get(Calendar.YEAR),
                mCal.get(Calendar.MONTH),
                mCal.get(Calendar.DAY_OF_MONTH)
        );
        diag.show();
    }

    private DatePickerDialog.OnDateSetListener mDatesetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int chosenyear, int monthOfYear, int dayOfMonth) {
            year = chosenyear;
            // DatePicker months are 0-based, so adding one keeps month 1-based like setTodaysDate:
            // choosing March gives monthOfYear 2 and month 3.
            month = monthOfYear + 1;
            day = dayOfMonth;
            // Instead of reloading in place, the activity restarts itself with the date as string
            // extras, which onCreate parses, and finishes the current instance.
            Intent myIntent = new Intent (theContext, FoodDiary.class);
            myIntent.putExtra("dateSet","yes");
            myIntent.putExtra("day", Integer.toString(day));
            myIntent.putExtra("month",Integer.toString(month));
            myIntent.putExtra("year",Integer.toString(year));
            startActivity(myIntent);

            //tidy up - finish me
            finish();
        }
    };

    /**
     * Looks up the diary id stored per client id; with no entry it stays 0, so the text file
     * looked for becomes PTD_food_diary_0.txt.
     */
    public void getDiaryId(){
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        diaryId = prefs.getInt("FDIdForUser"+Integer.toString(user.getClientId()),0);

    }

    /**
     * Fills every panel from a map keyed like the one getDataFromUI builds, so a map saved for
     * later reloads directly; a missing key passes null to setDescription.
     */
    public void mapToContent(Map<String,String> fromSD){

        breakfastEdit.setDescription(fromSD.get("breakfast"));
        snack1Edit.setDescription(fromSD.get("snack1"));
        lunchEdit.setDescription(fromSD.get("lunch"));
        snack2Edit.setDescription(fromSD.get("snack2"));
        suppertEdit.setDescription(fromSD.get("supper"));
        waterEdit.setDescription(fromSD.get("water"));
        teaEdit.setDescription(fromSD.get("tea"));
        coffeeEdit.setDescription(fromSD.get("coffee"));
        other_drinksEdit.setDescription(fromSD.get("otherDrinks"));
        trainingEdit.setDescription(fromSD.get("training"));
        supplementsEdit.setDescription(fromSD.get("supplements"));

    }

    /**
     * Looks first for a map saved under the offline key for the current date, for example
     * "foodsavelaterd5m3y" plus the year for day 5 of month 3; saveForLater builds the same key
     * from the map's strings. When that map is empty it falls back to checkTextFile.
     */
    public Map<String,String> checkSDForDiary(){

        String key = "foodsavelaterd"+day+"m"+month+"y"+year;

        //get the source
        Map<String,String> tempS = fileHelper.readMapFromFile(key);

        //return the map
        if (tempS.size() == 0){
            //didn't find a file for the key, look through text files
            tempS = checkTextFile();
        }


        return  tempS;
    }

    /**
     * Scans the JSON array in the diary text file for an entry whose day, month and year match the
     * current date. It returns an empty map when the file read reports "prob" or "none", when
     * nothing matches, or when parsing fails before a match.
     */
    public Map<String,String> checkTextFile(){
        Map<String,String> returnArray = new LinkedHashMap<>();
        String fileName = "PTD_food_diary_"+diaryId+".txt";

        String jSonString = fileHelper.readFromFile(fileName);
        if ( ! jSonString.equals("prob") && ! jSonString.equals("none")){
            //build array to return
            Map<String,String> tempArr = new LinkedHashMap<>();

            //loop through all entries to find the one for the selected date
            try {
                JSONArray diaryDatas = new JSONArray(jSonString);
                for (int x = 0; x < diaryDatas.length(); x++) {

                    JSONObject singleElement = diaryDatas.getJSONObject(x);
                    int tempDay = Integer.parseInt(singleElement.optString("day"));
                    int tempMonth = Integer.parseInt(singleElement.optString("month"));
                    int tempYear = Integer.parseInt(singleElement.optString("year"));
                    // The loop does not stop on a match, so when several entries share the date
                    // the last one wins; an entry with a non-numeric date field throws and ends
                    // the scan.
                    if (tempDay == day && tempMonth == month  && tempYear == year ){
                        String breakfast = singleElement.optString("breakfast");
                        String snack1 = singleElement.optString("snack1");
                        String lunch = singleElement.optString("lunch");
                        String snack2 = singleElement.optString("snack2");
                        String supper = singleElement.optString("supper");
                        String water = singleElement.optString("water");
                        String tea = singleElement.optString("tea");
                        String coffee = singleElement.optString("coffee");
                        String otherDrinks = singleElement.optString("other_drinks");
                        String training = singleElement.optString("training");
                        String supplements = singleElement.optString("supplements");

                        //set return array
                        tempArr.put("day",Integer.toString(day));
                        tempArr.put("month",Integer.toString(month));
                        tempArr.put("year", Integer.toString(year));
                        tempArr.put("cuid", Integer.toString(user.getClientId()));

                        tempArr.put("breakfast", breakfast);
                        tempArr.put("snack1", snack1);
                        tempArr.put("lunch", lunch);
                        tempArr.put("snack2", snack2);
                        tempArr.put("supper", supper);
                        tempArr.put("water", water);
                        tempArr.put("tea", tea);
                        tempArr.put("coffee", coffee);
                        // The file uses the key "other_drinks", but the value is stored as
                        // "otherDrinks" so that mapToContent reads it like a map saved from the
                        // UI.
                        tempArr.put("otherDrinks", otherDrinks);
                        tempArr.put("training", training);
                        tempArr.put("supplements", supplements);
                        returnArray = tempArr;
                    }
                }
            }catch (Exception e){
                Log.e("Exception", "File write failed3: " + e.toString() );
            }

        }

        return returnArray;
    }

    /**
     * Posts a "food" request for the current date, user and diary id as form-encoded fields and
     * returns the raw response body. An I/O failure returns "noInternet" and any other exception
     * returns ""; both are recorded in this activity's exceptions list.
     */
    public String getFoodDiaryContents( ){
        String returnS = "";
        HttpURLConnection connection = null;
        try{
            //the data to send
            Map<String,String> sendData = new LinkedHashMap<>();
            sendData.put("rtype","food");
            sendData.put("token",user.getToken());
            sendData.put("day",Integer.toString(day));
            sendData.put("month",Integer.toString(month));
            sendData.put("year",Integer.toString(year));
            sendData.put("uid",Integer.toString(user.getUserId()));
            sendData.put("food_diary_id", Integer.toString(diaryId));

            String urlS = Constants.serverUrl;

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : sendData.entrySet()) {
                // Joins encoded key=value pairs with '&', adding the separator only after the
                // first pair; String.valueOf turns a null value into the text "null".
                if (sb.length() != 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            // The body is encoded to UTF-8 bytes first so that Content-Length counts bytes, not
            // characters.
            byte[] urlParameters = sb.toString().getBytes("UTF-8");


            URL url = new URL(urlS);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(urlParameters.length));
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();

            os.write(urlParameters);

            // Reading the input stream sends the request and waits for the reply; an HTTP error
            // status makes getInputStream throw an IOException, which is reported as "noInternet".
            InputStream responseStream = connection.getInputStream();
            returnS = fileHelper.convertStreamToString(responseStream);

        }catch(IOException err){
            err.printStackTrace();
            exceptions.add(err);
            returnS = "noInternet";
        }catch (Exception e ){
            e.printStackTrace();
            exceptions.add(e);
        }finally{
            if (connection != null) connection.disconnect();
        }

        return  returnS;
    }

    /**
     * Reads all panels into a "foodSave" request map that also carries the token, date, user id
     * and diary id, and keeps it in saveDataHolder for the offline paths; its field keys match
     * those mapToContent reads back.
     */
    public Map<String,String> getDataFromUI(){

        Map<String,String> returnData = new LinkedHashMap<>();


        //snap entered data
        String breakfast = breakfastEdit.getDescription();
        String snack1 = snack1Edit.getDescription();
        String lunch = lunchEdit.getDescription();
        String snack2 = snack2Edit.getDescription();
        String supper = suppertEdit.getDescription();
        String water = waterEdit.getDescription();
        String tea = teaEdit.getDescription();
        String coffee = coffeeEdit.getDescription();
        String other_drinks = other_drinksEdit.getDescription();
        String training = trainingEdit.getDescription();
        String supplements = supplementsEdit.getDescription();

        returnData.put("rtype","foodSave");
        returnData.put("token",user.getToken());
        returnData.put("day",Integer.toString(day));
        returnData.put("month",Integer.toString(month));
        returnData.put("year",Integer.toString(year));
        returnData.put("uid",Integer.toString(user.getUserId()));
        returnData.put("food_diary_id",Integer.toString(diaryId));
        returnData.put("breakfast",breakfast);
        returnData.put("snack1",snack1);
        returnData.put("lunch",lunch);
        returnData.put("snack2",snack2);
        returnData.put("supper",supper);
        returnData.put("water",water);
        returnData.put("tea",tea);
        returnData.put("coffee",coffee);
        returnData.put("otherDrinks",other_drinks);
        returnData.put("training",training);
        returnData.put("supplements",supplements);

        //save the last we saved
        saveDataHolder = returnData;

        return returnData;

    }


    /**
     * Sends any prepared map the same way getFoodDiaryContents does and returns the response body;
     * it starts from an empty string, so a non-I/O failure returns "", and an I/O failure returns
     * "noInternet".
     */
    public String saveHttp(Map<String,String> sendData){
        String returnS = "";
        HttpURLConnection connection = null;
        try{

            String urlS = Constants.serverUrl;

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : sendData.entrySet()) {
                if (sb.length() != 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            byte[] urlParameters = sb.toString().getBytes("UTF-8");


            URL url = new URL(urlS);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(urlParameters.length));
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();

            os.write(urlParameters);

            InputStream responseStream = connection.getInputStream();
            returnS = fileHelper.convertStreamToString(responseStream);

        }catch(IOException err){
            err.printStackTrace();
            returnS = "noInternet";
            exceptions.add(err);
        }catch (Exception e ){
            e.printStackTrace();
            exceptions.add(e);
        }finally{
            if (connection != null) connection.disconnect();
        }

        return  returnS;
    }

    /**
     * Expects a JSON array whose first element is "prob" with a reason in the second, or otherwise
     * "correct" in the second for success. "noauth" sends the user to re-authentication and closes
     * this screen. Any other reason or marker shows nothing, and a body that is not such an array
     * is recorded in exceptions.
     */
    public void letUserKnowSave(String returnString){
        //parse output
        try{
            JSONArray returner = new JSONArray(returnString);

            if (returner.getString(0).equals("prob")){
                String problem = returner.getString(1);
                if (problem.equals("not saved")){
                    //server could not save the diary
                    Toast.makeText(getBaseContext(),"Sorry, there was a problem saving your diary", Toast.LENGTH_LONG).show();
                }
                if (problem.equals("noauth")){
                    //not authenticated on device
                    Toast.makeText(getBaseContext(),"This device has not been authenticated for this user", Toast.LENGTH_LONG).show();
                    //clear and relaunch
                    startActivity(user.resetAndReauth());
                    finish();
                }

            }else{
                if (returner.getString(1).equals("correct")){
                    Toast.makeText(getBaseContext(),"Diary saved", Toast.LENGTH_LONG).show();
                }

            }

        }catch (Exception e){
            e.printStackTrace();
            exceptions.add(e);
        }
    }



    /**
     * Snapshots the panels before choosing how to save, so the offline branch writes exactly the
     * map just built, which getDataFromUI also stored in saveDataHolder.
     */
    public void SaveDiary() {
        Map<String,String> dataFromUI = getDataFromUI();

        //check to see if there's internet, otherwise keep it for later
        if (fileHelper.haveNetworkConnection()) {
            //save in the background with the spinner
            new AsyncDiarySaver().execute(dataFromUI);
        }else{
            saveForLater(saveDataHolder);
            Toast.makeText(getBaseContext(),"Your diary will be saved when you are back online.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expects a JSON object whose "errors" value parses as a JSON array and whose "diary_data"
     * value parses as an object. A non-empty errors array only shows a toast, and a missing or
     * malformed part throws and is logged, leaving the panels unchanged. Server content is shown
     * but not written to local storage.
     */
    public void parseAndPopulate(String dataFromServer){

        try {
            JSONObject ResDetails = new JSONObject(dataFromServer);
            JSONArray errors = new JSONArray(ResDetails.optString("errors"));

            if (errors.length() > 0){
                Toast.makeText(getBaseContext(), "There was a problem loading the diary", Toast.LENGTH_LONG).show();
            }else{
                //build array to return

                JSONObject singleElement = new JSONObject(ResDetails.optString("diary_data"));
                String breakfast = singleElement.optString("breakfast");
                String snack1 = singleElement.optString("snack1");
                String lunch = singleElement.optString("lunch");
                String snack2 = singleElement.optString("snack2");
                String supper = singleElement.optString("supper");
                String water = singleElement.optString("water");
                String tea = singleElement.optString("tea");
                String coffee = singleElement.optString("coffee");
                String otherDrinks = singleElement.optString("other_drinks");
                String training = singleElement.optString("training");
                String supplements = singleElement.optString("supplements");



                //set the fields
                breakfastEdit.setDescription(breakfast);
                snack1Edit.setDescription(snack1);
                lunchEdit.setDescription(lunch);
                snack2Edit.setDescription(snack2);
                suppertEdit.setDescription(supper);
                waterEdit.setDescription(water);
                teaEdit.setDescription(tea);
                coffeeEdit.setDescription(coffee);
                other_drinksEdit.setDescription(otherDrinks);
                trainingEdit.setDescription(training);
                supplementsEdit.setDescription(supplements);

            }
        }catch (Exception e ){
            Log.e("Exception", "File write failed4: " + e.toString() );
        }

    }

    /********************* AsyncTasks ***************************/

    private class AsyncDiaryLoader extends AsyncTask<String, String, String> {

        /**
         * This list shadows the activity's exceptions field, so it only gathers exceptions that
         * escape getFoodDiaryContents; those caught inside that method stay in the activity's
         * list.
         */
        List<Exception> exceptions = new ArrayList<Exception>();
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            //start rotator
            startProgress();

        }

        @Override
        protected String doInBackground (String...args){
            String returnS = "";

            try {
                returnS = getFoodDiaryContents();
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }

            return returnS;
        }

        @Override
        protected void onProgressUpdate(String... text){

        }

        /**
         * Back on the main thread, the rotator is hidden before parsing, and a "noInternet" result
         * shows two toasts instead of touching the panels.
         */
        @Override
        protected void onPostExecute (String result){


            for (Exception eres: exceptions){

                Log.e("Exception", "File write failed5: " + eres.toString() );
            }

            //stop rotator
            stopProgress();


            //parse result and update
            if (!result.equals("noInternet")) {
                parseAndPopulate(result);
            } else {
                Toast.makeText(getBaseContext(), "There was a problem with your internet connection. If you need to load a previously saved entry then please try again later.", Toast.LENGTH_LONG).show();
                Toast.makeText(getBaseContext(), "Anything you save will be saved when you are back online.", Toast.LENGTH_LONG).show();
            }

        }

    }

    private class AsyncDiarySaver extends AsyncTask<Map<String,String>, String, String> {

        List<Exception> exceptions = new ArrayList<Exception>();

        @Override
        protected void onPreExecute() {
            //start rotator
            startProgress();

        }

        @Override
        protected String doInBackground (Map<String,String> ...args){
            String returnS = "";
            // Only the first map passed to execute is sent; SaveDiary always passes exactly one.
            Map<String,String> sendArray = args[0];

            try {
                returnS = saveHttp(sendArray);
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }

            return returnS;
        }

        @Override
        protected void onProgressUpdate(String... text){

        }

        /**
         * A "noInternet" result falls back to the offline save of saveDataHolder, the same map
         * that was just sent, so a failed request is kept under its date key; any other result
         * goes to letUserKnowSave.
         */
        @Override
        protected void onPostExecute (String result){


            for (Exception eres: exceptions){

                Log.e("Exception", "File write failed1: " + eres.toString() );
            }

            //stop rotator
            stopProgress();


            //parse result and update
            if (!result.equals("noInternet")) {
                letUserKnowSave(result);
            } else {
                saveForLater(saveDataHolder);
                Toast.makeText(getBaseContext(), "There was a problem with your internet connection. Your diary will be saved when you are back online.", Toast.LENGTH_LONG).show();
            }

        }

    }

    @SuppressLint("SimpleDateFormat")
    public void setDateText(){

        String outputDateStr = "";

        //format date for layout
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR,year);
        cal.set(Calendar.MONTH,month-1);
        cal.set(Calendar.DATE,day);
        Date theDate = cal.getTime();
        outputDateStr = new SimpleDateFormat("EEE d MMM").format(theDate);

        dateToolBar.setTitle(outputDateStr);

    }


    @SuppressLint("SimpleDateFormat")
    public void setTodaysDate(){
        Calendar cal = Calendar.getInstance();

        Date theDate = cal.getTime();
        day = Integer.parseInt(new SimpleDateFormat("dd").format(theDate));
        month = Integer.parseInt(new SimpleDateFormat("MM").format(theDate));
        year = Integer.parseInt(new SimpleDateFormat("yyyy").format(theDate));


    }

    /**
     * Builds the same date key as checkSDForDiary but from the map's own string fields, writes the
     * map under it, and records the key in the "foodLater" list, adding it only once for repeated
     * saves of the same date.
     */
    public void saveForLater(Map<String,String> saveMe){
        String key = "foodsavelaterd"+saveMe.get("day")+"m"+saveMe.get("month")+"y"+saveMe.get("year");
        fileHelper.writeMapToFile(saveMe, key);
        fileHelper.addToSavedArrayNoDuplicate(key,"foodLater");
    }

    /**
     * Starts MainActivity without calling finish on this activity.
     */
    public void goHome(){
        Intent myIntent = new Intent(this, MainActivity.class);
        startActivity(myIntent);
    }

    /**
     * Applies CustomColors to the action bar, overflow button, background and rotator, then to
     * each direct child of textHolder that is a FoodDiaryMealView; nested panels are not reached,
     * and an error in that loop is only logged.
     */
    public void setColors(){

        ActionBar myActionBar = getSupportActionBar();
        colors.updateActionBar(myActionBar);

        colors.setOverflowButtonColor(this);

        //background layout
        ViewGroup viewGrp = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(viewGrp);

        //rotator_holder
        colors.updateProgressRotator(rotator_holder);

        //main panels
        try {
            for (int x = 0; x < textHolder.getChildCount(); x++) {
                View v = textHolder.getChildAt(x);

                if (v instanceof FoodDiaryMealView) {
                    ((FoodDiaryMealView)v).setColors(colors);
                }
            }
        }catch (Exception e){
            Log.e("Exception", "Cols FD: " + e.toString() );
        }
    }

    /**
     * The rotator holder serves as the progress indicator: both background tasks show it before
     * their work and hide it in onPostExecute.
     */
    public void startProgress(){
        //start rotator
        rotator_holder.setVisibility(View.VISIBLE);
    }

    public void stopProgress(){
        //stop rotator
        rotator_holder.setVisibility(View.GONE);
    }

}
