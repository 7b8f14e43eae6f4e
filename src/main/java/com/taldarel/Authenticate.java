/*
 * Runs the login screen. On launch it goes straight to TrainerSelector when a client id, a token
 * and a login for this version are already stored; otherwise it shows the form. Tapping login
 * posts the email and password as a form to Constants.serverUrl on a background task. The JSON
 * reply is parsed into the PTDUser, flags and colors are saved to the "com.taldarel" preferences,
 * and the app then registers for push with Pushy. Only when that registration task finishes does
 * goToNextActivity pick the next screen, so trainersArray, context and regid must all be filled
 * earlier in this chain.
 */
package com.taldarel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import me.pushy.sdk.Pushy;

import org.json.JSONArray;
import org.json.JSONObject;

public class Authenticate extends Activity {

    public final static String EXTRA_MESSAGE = "message";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    Context mContext;
    String SENDER_ID = "YOUR_SENDER_ID";

    TextView mDisplay;

    AtomicInteger msgId = new AtomicInteger();
    Context context;

    String regid;

    String eToToast = "";

    PTDUser user;
    JSONArray trainersArray;
    SharedPreferences prefs;
    CustomColors colors;
    FileHelper fileHelper;
    Button loginButton;

    static final String TAG = "GCMDemo";

    /**
     * Preference key in the "com.taldarel" file under which the push device token is cached;
     * PROPERTY_APP_VERSION records the version code it was stored under.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mContext is set first because PTDUser, CustomColors and FileHelper all take it, and
        // AsynchRegister passes it to Pushy.register later.
        mContext = this;
        user  = new PTDUser(mContext);
        colors = new CustomColors(mContext);
        fileHelper = new FileHelper(mContext);
        // show the login screen unless already authenticated for this version
        if(user.getClientId()==0 || user.getToken().equals("") || !user.hasLoggedInThisVersion()){
            // Only the write permission is checked when deciding whether to ask. The request is
            // asynchronous and uses request code 0, so the form is set up without waiting for the
            // user's answer.
            if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }

            // A new PTDUser is built after resetAndReauth, so later calls go through a fresh
            // object rather than the instance used for the checks above.
            user.resetAndReauth();
            user = new PTDUser(mContext);

            setContentView(R.layout.authenticate_layout);

            loginButton = (Button) findViewById(R.id.loginButton);

            // give the login button a black border and text
            if(BuildConfig.LOGINBUTTONBLACK){
                // Assumes the button background is a StateListDrawable with child 0 as the
                // selected state and child 1 as the default; any other background fails these
                // casts. The stroke width of 2 is in pixels.
                StateListDrawable drawable = (StateListDrawable) loginButton.getBackground();
                DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
                Drawable[] drawableItems = dcs.getChildren();
                GradientDrawable gradientDrawableSelected = (GradientDrawable) drawableItems[0];
                GradientDrawable gradientDrawableDefault = (GradientDrawable) drawableItems[1];
                gradientDrawableSelected.setStroke(2, Color.BLACK);
                gradientDrawableDefault.setStroke(2,Color.BLACK);
                loginButton.setTextColor(Color.BLACK);
            }
            setColors();
        } else {
            // Already logged in for this version, so the form is skipped; finish keeps back from
            // returning to the login screen.
            startActivity(new Intent(Authenticate.this, TrainerSelector.class));
            finish();
        }
    }

    @Override
    public void onStart(){
        super.onStart();

    }

    // this is when the user taps login button
    public void asynchLogin(View view) {
        // new async task to check the login details with the server
        new AsyncTaskRunner().execute();

    }

    /**
     * Runs the login request off the UI thread. Exceptions raised in doInBackground are kept in a
     * list and logged later from onPostExecute on the UI thread.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String>{
        ProgressDialog dialog;
        List<Exception> exceptions = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {
                result = getUsierIdEmailPass();
            } catch(Exception e){
                e.printStackTrace();
                exceptions.add(e);
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // The third argument makes the dialog indeterminate; it stays up until onPostExecute
            // dismisses it.
            dialog = ProgressDialog.show(Authenticate.this, "Contacting Server",
                    "Please wait a moment while your email and password are checked", true);
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("PTD", " 1 response received");

            for(Exception e : exceptions){
                Log.e("Exception", e.toString());
            }

            if(dialog.isShowing()){
                dialog.dismiss();
            }

            // "noInternet" is the sentinel that getUsierIdEmailPass returns for any network,
            // metadata or read failure, so an HTTP error status from the server also ends up here.
            if(result.equals("noInternet")){
                Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
            } else {
                // set up new login process
                int user_id = parseDealWithReturnId(result);
                // parseDealWithReturnId returns 0 when the reply is not JSON or has no numeric
                // user_id, and that case is reported as wrong credentials.
                if(user_id != 0) {
                    if(user_id==1) {

                    } else {

                        // Uses the same "com.taldarel" preferences file as getRegistrationId and
                        // setFirstLaunchFlag; commit writes synchronously before the next steps
                        // run.
                        SharedPreferences.Editor editor = getSharedPreferences("com.taldarel", MODE_PRIVATE).edit();
                        editor.putInt("userId", user_id); // Storing Int
                        editor.putString("version15", "yes");
                        editor.commit(); // commit changes

                        saveColors(result);
                        setFirstLaunchFlag();
                        user.saveLastLoggedInVersionCode();

                        // Starts push registration. Leaving this screen happens only when that
                        // task finishes, in AsynchRegister.onPostExecute.
                        googlePlayRegistration();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Sorry, there is no user for that email and password. Please check your details and try again.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public String getUsierIdEmailPass() {
        String line = "";
        try {
            EditText emailField = (EditText) findViewById(R.id.emailField);
            EditText passwordField = (EditText) findViewById(R.id.passwordField);

            String emailAddress = emailField.getText().toString();
            String emailPassword = passwordField.getText().toString();

            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data; the resulting
            // NullPointerException falls into the catch below and becomes "noInternet".
            String appOfTrainerId = ai.metaData.getString("com.taldarel.trainer");

            Map<String,Object> params = new LinkedHashMap<String, Object>();
            params.put("rtype", "auth");
            params.put("email", emailAddress);
            params.put("password", emailPassword);
            params.put("app_of_trainer_id", appOfTrainerId);
            params.put("bundle_id", getApplicationContext().getPackageName());

            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String,Object> param : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            // Content-Length is the UTF-8 byte count, not the character count, so a non-ASCII
            // character such as é counts as two bytes.
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            URL url = new URL(Constants.serverUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setDoOutput(true);
            try {
                OutputStream out = conn.getOutputStream();
                out.write(postDataBytes);
                out.close();
                // getInputStream throws for HTTP error statuses, and the outer catch maps that to
                // "noInternet".
                line = convertStreamToString(conn.getInputStream());
            } finally {
                // disconnect runs in finally, so the connection is released even when writing or
                // reading throws.
                conn.disconnect();
            }
            // convertStreamToString returns null when reading fails.
            if (line == null) line = "noInternet";
        } catch(Exception e) {
            Log.e("Exception", "internet prob: " + e.toString());
            line = "noInternet";
        }
        return line;
    }

    /**
     * Fills the PTDUser from the login reply and returns the user id. It returns 0 when the reply
     * is not JSON or user_id is missing or non-numeric, because optString then gives "" and
     * parseInt throws.
     */
    public int parseDealWithReturnId(String jsonToParse) {
        // parse the json string
        int user_id = 0;
        try {
            JSONObject obj = new JSONObject(jsonToParse);
            // user_id is assigned before the setters run. If a later step fails, for example when
            // trainers is not a JSON array, the parsed id is still returned and the remaining
            // setters are skipped.
            user_id = Integer.parseInt(obj.optString("user_id"));
            user.setUserId(Integer.parseInt(obj.optString("user_id")));
            user.setToken(obj.optString("token"));
            user.setType(obj.optString("type"));
            // A missing trainers key defaults to an empty array. With exactly one trainer, its
            // user_id becomes the user's trainer id; with zero or several, no trainer id is set
            // here.
            trainersArray = new JSONArray(obj.optString("trainers", "[]"));
            if(trainersArray.length()==1){
                JSONObject singleTrainer = trainersArray.getJSONObject(0);
                user.setTrainerId(Integer.parseInt(singleTrainer.optString("user_id")));
            }
            user.setUserName(obj.optString("name"));
        } catch(Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return user_id;
    }

    /**
     * Reads the whole stream as UTF-8 lines and adds a newline after each, since readLine strips
     * line terminators; a reply with lines a and b gives "a\nb\n". Returns null if reading fails.
     */
    public String convertStreamToString(InputStream is) {
        String line ="";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            is.close();
            return sb.toString();
        } catch(Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return null;
    }


    /**
     * Records in the "com.taldarel" preferences that a login has completed, by storing "not first"
     * under firstLaunch.
     */
    private void setFirstLaunchFlag(){
        SharedPreferences.Editor editor = getSharedPreferences("com.taldarel", MODE_PRIVATE).edit();
        editor.putString("firstLaunch", "not first");
        editor.commit(); // commit changes
    }

    /**
     * Hashes the bytes with SHA-1 and returns the 20-byte digest as 40 lowercase hex characters.
     */
    public String toSHA1(byte[] convertme) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return byteArrayToHexString(md.digest(convertme));
    }

    public String byteArrayToHexString(byte[] b) {
        String result = "";
        for (int i=0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero. Byte
            // 0x0A gives 266, then "10a", then "0a"; byte -1 is masked to 255, gives 511, then
            // "1ff", then "ff".
            result +=
                    Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }

    public void setColors(){
    }

    /**
     * Takes the raw login reply and passes its "colors" value to CustomColors.updateFromServer. A
     * missing key passes "", and a reply that is not JSON is only logged.
     */
    public void saveColors(String data){
        try {
            JSONObject obj = new JSONObject(data);
            String colorsData = obj.optString("colors");
            colors.updateFromServer(colorsData);
        } catch(Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Sets the context field that AsynchRegister later passes to storeRegistrationId, so it must
     * be set before registerInBackground runs. The cached id read into regid here is replaced by
     * the token from Pushy.register once the task runs.
     */
    public void googlePlayRegistration(){
        context = getApplicationContext();
        regid = getRegistrationId(context);
        registerInBackground();
    }

    /**
     * Returns the cached token only if it was stored under the current version code. Returns ""
     * when no token is stored or the app version has changed.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getSharedPreferences("com.taldarel",
                Context.MODE_PRIVATE);

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // A token stored without a version reads Integer.MIN_VALUE, which never matches a positive
        // version code, so that token is treated as stale.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private void registerInBackground() {
        new AsynchRegister().execute();
    }

    /**
     * Reads the versionCode of this app's own package. NameNotFoundException is not expected for
     * the running package and is rethrown unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the token together with the current version code, so getRegistrationId can discard it
     * after an update.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences("com.taldarel",
                Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Picks the screen after registration. A client with a positive trainer id gets client id =
     * its user id and goes to MainActivity, e.g. user 57 with trainer 9 gets client id 57. Any
     * non-client becomes its own trainer and goes to TrainerSelector. A client without a positive
     * trainer id is asked to pick one.
     */
    private void goToNextActivity(){
        if(user.getType().equals("client")&& user.getTrainerId()>0) {
            user.setClientId(user.getUserId());
            startActivity(new Intent(getBaseContext(), MainActivity.class));
            finish();
        } else if(!user.getType().equals("client")) {
            user.setTrainerId(user.getUserId());
            startActivity(new Intent(getBaseContext(), TrainerSelector.class));
            finish();
        } else {
            clientChooseTrainer();
        }
    }

    /**
     * Registers with Pushy on a background thread, then sends and caches the token. onPostExecute
     * navigates whether or not registration succeeded, because an exception here only sets msg.
     */
    private class AsynchRegister extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... params) {
            String msg = "";

            // If register throws, sendRegistrationIdToBackend and storeRegistrationId are both
            // skipped, so no token is cached.
            try {
                // assign returned device token to regid
                regid = Pushy.register(mContext);
                // send registration to server
                sendRegistrationIdToBackend();
                // Persist the regID - no need to register again.
                storeRegistrationId(context, regid);

            } catch (Exception e) {
                msg = "Error :" + e.getMessage();
            }
            return msg;

        }


        @Override
        protected void onPostExecute(String msg) {
            goToNextActivity();
        }
    }

    /**
     * Shows a dialog listing each trainer as "first_name surname". The two lists are filled in the
     * same order, so the tapped index selects the matching Trainer. An empty list or a malformed
     * entry shows "Invalid account" and leaves the user on this screen.
     */
    private void clientChooseTrainer(){
        // create an AlertDialog.Builder object
        try {
            // set up array lists for dialog selector
            ArrayList<Trainer> trainersFinal = new ArrayList<Trainer>(trainersArray.length());
            ArrayList<String> trainersStrings = new ArrayList<String>();

            if (trainersArray.length()>0) {
                for (int i = 0; i < trainersArray.length(); ++i) {
                    JSONObject trainerData = trainersArray.getJSONObject(i);

                    Trainer thisTrainer = new Trainer();

                    String displayText = trainerData.optString("first_name") + " " + trainerData.optString("surname");

                    thisTrainer.setName(displayText);
                    thisTrainer.setId(Integer.parseInt(trainerData.optString("user_id")));

                    trainersFinal.add(thisTrainer);
                    trainersStrings.add(displayText);
                }
            } else {
                Toast.makeText(getBaseContext(), "Invalid account", Toast.LENGTH_LONG).show();
                return;
            }

            CharSequence[] cs = trainersStrings.toArray(new CharSequence[trainersStrings.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Current Trainer");
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With entries A (id 4) and B (id 9), tapping the second row gives which = 1
                    // and sets trainer id 9.
                    user.setTrainerId(trainersFinal.get(which).getId());
                    user.setClientId(user.getUserId());
                    Intent nextScreen = new Intent(getBaseContext(), MainActivity.class);
                    startActivity(nextScreen);
                    finish();
                }
            });
            builder.show();

        } catch(Exception e){
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "Invalid account", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Packs the token with the user's auth token, user id and package name, then posts them
     * through AsynchSendGCMReg. The post is not awaited, so navigation can happen before it
     * completes.
     */
    private void sendRegistrationIdToBackend(){
        //send regid to server here
        try {
            Map<String,String> params = new LinkedHashMap<String, String>();
            params.put("rtype", "regGCMId");
            params.put("token",user.getToken());
            params.put("uid",Integer.toString(user.getUserId()));
            params.put("apns_bundle_id", getApplicationContext().getPackageName());
            params.put("regid",regid);

            new AsynchSendGCMReg().execute(params);
        } catch(Exception e) {
        }
    }

    /**
     * Posts one parameter map via FileHelper.postToServer. Only params[0] is used, and failures
     * are collected and logged on the UI thread.
     */
    class AsynchSendGCMReg extends AsyncTask<Map<String,String>, String, String> {

        List<Exception> exceptions = new ArrayList<Exception>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Map<String,String>... params) {

            String result = "";

            Map<String,String> input = params[0];

            try {
                result = fileHelper.postToServer(input);
            } catch(Exception e){
                e.printStackTrace();
                exceptions.add(e);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

        @Override
        protected void onPostExecute(String result) {
            for(Exception e : exceptions){
                Log.e("Exception", "File write failed: " + e.toString());
            }

            if(result.equals("noInternet")){
            } else {

            }
        }
    }
}
