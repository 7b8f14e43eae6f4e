/*
 * Landing screen for trainer accounts that decides whose program to open and then hands off to
 * MainActivity. Client accounts, and users whose stored client id is positive and differs from
 * their own id, are forwarded at once. Everyone else sees a client spinner filled first from names
 * cached in shared preferences, then from a background form POST whose JSON reply lists clients,
 * trainers and errors. Picking a spinner entry sets the client id to that client and the trainer
 * id to the user. The my-training button instead sets the client id to the user and the trainer id
 * to a trainer from the reply. The PTDUser, the Clients and trainers lists and the
 * spinnerListenerSet flag are shared between UI callbacks and the AsyncTask's post-execute step.
 */
package com.taldarel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainerSelector extends AppCompatActivity
{
    PTDUser user;
    NDSpinner clientSpinner;
    ViewGroup myTrainingButton, clientButton, progressRotator;
    Context mContext;
    CustomColors colors;
    /**
     * Reset to false whenever a listener or adapter is installed, so the first selection event
     * that follows is swallowed rather than treated as a user's pick.
     */
    boolean spinnerListenerSet = false;
    /**
     * Collects exceptions thrown inside getClients, which runs on the AsyncTask's worker thread.
     */
    List<Exception> exceptions = new ArrayList<>();
    /**
     * Name and id pairs used to map the spinner's selected text back to an id; both loaders append
     * to it, so cached and server entries can coexist.
     */
    ArrayList<Client> Clients = new ArrayList<>();
    /**
     * Rebuilt by checkAddForYou from each server reply and read by forYou to decide between direct
     * start, chooser dialog or nothing.
     */
    ArrayList<Trainer> trainers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            colors = new CustomColors(mContext);
            // Client accounts never choose a client, so they skip this screen entirely.
            if(user.getType().equals("client"))
            {
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
            else if(user.getClientId() > 0 && user.getClientId() != user.getUserId())
            {
                // A client is already chosen, so the user is recorded as the trainer before
                // MainActivity opens.
                user.setTrainerId(user.getUserId());
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
            else {
                setContentView(R.layout.trainer_selector_layout);

                clientSpinner = (NDSpinner) findViewById(R.id.client_spinner);
                clientButton = (ViewGroup) findViewById(R.id.select_client_spinner_button);
                myTrainingButton = (ViewGroup) findViewById(R.id.my_training_button);
                progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);

                // Views must be bound before populateSpinner, which sets the adapter and listener
                // on clientSpinner.
                populateSpinner();
            }
            // Runs on every branch, including the ones that have already called finish.
            setColors();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trainer_selector_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_logout:
                resetAndReauth();
                return true;
            // Refresh reruns the same server fetch used at start.
            case R.id.check_progd:
                if(haveNetworkConnection())
                    new getClientsRunner().execute();
                else
                    Toast.makeText(getBaseContext(), "Only programs you have downloaded to your device are available offline", Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void populateSpinner()
    {
        // Cached clients load first so the spinner has entries even when offline.
        String[] downloadedClients = loadArray("downloadedClients", this);
        if(downloadedClients.length > 0)
        {
            addDownloadedClientsToSpinner(downloadedClients);
            if(trainers.size() > 0)
                for (String alreadyDownloadedC : downloadedClients)
                    showHideFor();
        }

        // The network fetch is asynchronous; its reply replaces the cached adapter later in
        // onPostExecute.
        if(haveNetworkConnection())
            new getClientsRunner().execute();
        else
            Toast.makeText(getBaseContext(), "Only programs you have downloaded to your device are available offline", Toast.LENGTH_LONG).show();

        // Attached last, after any cached adapter; the first callback it receives only flips
        // spinnerListenerSet to true.
        spinnerListenAndLoad();
    }

    public void showHideFor()
    {
        myTrainingButton.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View so it can serve as a layout click handler; it opens the spinner's dropdown as
     * if the spinner itself were tapped.
     */
    public void workClientSpinner(View v)
    {
        clientSpinner.performClick();
    }

    public void spinnerListenAndLoad()
    {
        spinnerListenerSet = false;
        clientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // The first selection event comes from setting up the spinner, not from the user
                if(spinnerListenerSet)
                {
                    // The adapter count guards the case where no adapter entries exist yet.
                    if (clientSpinner.getAdapter().getCount() > 0)
                    {
                        String item = clientSpinner.getSelectedItem().toString();
                        String clientIdS = "";
                        // The loop does not stop at the first match, so with duplicate names the
                        // last matching client's id wins.
                        for (Client client: Clients)
                            if(client.getName().equals(item))
                                clientIdS = client.getId();

                        // Ids are stored as strings in Client but the user record takes an int, so
                        // the id is parsed here.
                        user.setClientId(Integer.parseInt(clientIdS));
                        user.setTrainerId(user.getUserId());
                        Intent mainIntent = new Intent(mContext, MainActivity.class);
                        // This activity is not finished here, so going back returns to the
                        // selector.
                        startActivity(mainIntent);
                    } else {
                        Toast.makeText(getBaseContext(), "You don't have any clients", Toast.LENGTH_LONG).show();
                    }
                }
                else
                    spinnerListenerSet = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Each downloaded entry is a shortlink that serves as the client id, with its display name
     * looked up in shared preferences.
     */
    public void addDownloadedClientsToSpinner(String[] downloadedClients)
    {
        try
        {
            spinnerListenerSet = false;
            List<String> list = new ArrayList<String>();
            for (String shortlink: downloadedClients) {
                String clientName = getClientName(shortlink);
                list.add(clientName);
                Client adder = new Client();
                adder.setName(clientName);
                adder.setId(shortlink);
                this.Clients.add(adder);
            }
            // With no names the existing adapter is left untouched.
            if (list.size() > 0)
            {
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                clientSpinner.setAdapter(dataAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is stored under "username" plus the shortlink, so shortlink "42" reads key
     * "username42"; a missing key yields an empty name.
     */
    public String getClientName(String shortlink)
    {
        SharedPreferences prefs = getSharedPreferences("com.taldarel", mContext.MODE_PRIVATE);
        return prefs.getString("username" + shortlink, "");
    }

    public void addItemsOnSpinner(String joR)
    {
        // The new adapter triggers a selection event, which must not be taken as the user's
        // choice.
        spinnerListenerSet = false;
        try
        {
            JSONObject jObject = new JSONObject(joR);
            // The "clients" array is read back as text and re-parsed; if the field is absent,
            // optString gives an empty string, the JSONArray constructor throws and the spinner
            // keeps its previous adapter.
            String getClientsS = jObject.optString("clients");
            JSONArray jArray = new JSONArray(getClientsS);
            List<String> list = new ArrayList<String>();
            for(int i = 0; i < jArray.length(); i++)
            {
                JSONObject jsonobject = jArray.getJSONObject(i);
                Client adder = new Client();
                adder.setName(jsonobject.optString("name"));
                adder.setId(jsonobject.optString("id"));
                this.Clients.add(adder);
                list.add(jsonobject.optString("name"));
            }
            // The server list replaces the cached adapter, while Clients keeps both sets of
            // entries for id lookup.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            clientSpinner.setAdapter(dataAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Several trainers open a chooser, none does nothing, and exactly one opens MainActivity with
     * that trainer and the user as their own client.
     */
    public void forYou(View v)
    {
        if(trainers.size() > 1)
            trainerChooseTrainer();
        else if(trainers.size() == 0)
            return;
        else
        {
         user.setTrainerId(trainers.get(0).getId());
            user.setClientId(user.getUserId());
            Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    private void trainerChooseTrainer()
    {
        try {
            ArrayList<CharSequence> trainerNames = new ArrayList<>();

            for (Trainer trainer : trainers)
                trainerNames.add(trainer.getName());
            final ArrayList<Trainer> trainersFinal = trainers;
            // Names were added in list order, so the dialog's item index is also an index into
            // trainersFinal.
            final CharSequence[] trainersA = trainerNames.toArray(new CharSequence[trainerNames.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Trainer");

            builder.setItems(trainersA, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item)
                {
                    // The chosen trainer trains the user themself, so the client id is the user's
                    // own id.
                    user.setTrainerId(trainersFinal.get(item).getId());
                    user.setClientId(user.getUserId());
                    Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetAndReauth()
    {
        // PTDUser supplies the intent for the sign-in screen; this activity is closed so it is not
        // left on the back stack.
        Intent fbIntent = user.resetAndReauth();
        startActivity(fbIntent);
        finish();
    }

    /**
     * Returns true when any network reported as WIFI or MOBILE is connected; networks of other
     * types are not counted.
     */
    private boolean haveNetworkConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
        boolean wifi = false;
        boolean mobile = false;

        for (NetworkInfo ni : netInfo)
        {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) wifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) mobile = true;
        }
        if (wifi || mobile) return true;
        else return false;
    }

    /**
     * Arrays are stored as a count under name_size plus one string per slot, so
     * downloadedClients_size = 2 reads keys downloadedClients_0 and downloadedClients_1; a missing
     * count gives an empty array and a missing slot gives null.
     */
    public String[] loadArray(String arrayName, Context mContext)
    {
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", mContext.MODE_PRIVATE);
        int size = prefs.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for (int i = 0; i < size; i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }

    public void stopRotator()
    {
        // Called from onPostExecute on the UI thread, after the request has finished either way.
        progressRotator.setVisibility(View.GONE);
    }

    public void startRotator()
    {
        // Called from onPreExecute, on the UI thread before the request begins.
        progressRotator.setVisibility(View.VISIBLE);
    }

    private class getClientsRunner extends AsyncTask<String,String,String>
    {
        /**
         * Separate from the activity's list of the same name; getClients records into the
         * activity's list, so this one only logs what doInBackground itself catches.
         */
        List<Exception> exceptions = new ArrayList<>();

        @Override
        protected String doInBackground(String... params)
        {
            String outcome = "";
            try
            {
                // Runs off the UI thread; the user id identifies whose clients and trainers the
                // server returns.
                outcome = getClients(user.getUserId());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                exceptions.add(e);
            }
            return outcome;
        }

        @Override
        protected void onPreExecute()
        {
            startRotator();
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

        @Override
        protected void onPostExecute(String joR)
        {
            Log.d("PTD", " 2 " + joR);
            for(Exception e: exceptions)
                Log.e("Exception", "File write failed: " + e.toString());
            stopRotator();
            // "noInternet" is the marker getClients returns on any request failure.
            if(joR.equals("noInternet"))
                Toast.makeText(getBaseContext(), "There was a problem with your internet connection. Try refreshing later.", Toast.LENGTH_LONG).show();
            else if(!checkForProblems(joR))
            {
                // The spinner and trainer list are filled only when checkForProblems found no
                // known error in the reply.
                addItemsOnSpinner(joR);
                checkAddForYou(joR);
            }
        }
    }

    public String getClients(int uid)
    {
        String returnVal = "";
        try
        {
            // A LinkedHashMap keeps insertion order, so the body always reads
            // rtype=client_list&token=...&uid=7 for user 7.
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("rtype","client_list");
            params.put("token",user.getToken());
            params.put("uid",String.valueOf(uid));

            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String,Object> param : params.entrySet())
            {
                // An ampersand goes before every pair except the first.
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            // The body is encoded once so the same bytes give both Content-Length and the written
            // data.
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            URL url = new URL(Constants.serverUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setDoOutput(true);
            try
            {
                OutputStream out = conn.getOutputStream();
                out.write(postDataBytes);
                out.close();
                InputStream in = conn.getInputStream();
                returnVal = convertStreamToString(in);
            }
            finally
            {
                conn.disconnect();
            }
            // A reply that breaks off while it is read comes back as null.
            if (returnVal == null) returnVal = "noInternet";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            exceptions.add(e);
            // Any failure, from encoding through reading the reply, is reported to the caller as
            // the "noInternet" marker.
            returnVal = "noInternet";
        }
        return returnVal;
    }

    public String convertStreamToString(java.io.InputStream is)
    {
        String sR = null;
        try
        {
            // Every line is re-terminated with a newline, so the result always ends with one; on
            // failure the method returns null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            sR = sb.toString();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return sR;
    }

    public boolean checkForProblems(String joR)
    {
        boolean returnVal = false;
        try
        {
            // Reads the reply's "errors" array; a reply without it fails to parse here and counts
            // as having no problems.
            JSONObject jObject = new JSONObject(joR);
            String getErrorss = jObject.optString("errors");
            JSONArray jArray = new JSONArray(getErrorss);
            for(int i = 0; i < jArray.length(); i++)
            {
                String error = jArray.getString(i);
                // "no_clients" only shows a toast but still stops the spinner and trainers from
                // being filled.
                if(error.equals("no_clients"))
                {
                    returnVal = true;
                    Toast.makeText(getBaseContext(), "You don't have any clients", Toast.LENGTH_LONG).show();
                }
                else if(error.equals("device_problem"))
                {
                    returnVal = true;
                    // "device_problem" sends the user back through sign-in and closes this screen.
                    resetAndReauth();
                }
            }
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return returnVal;
    }

    public void checkAddForYou(String joR)
    {
        try
        {
            JSONObject jObject = new JSONObject(joR);
            String getTrainersS = jObject.optString("trainers");
            JSONArray jArray = new JSONArray(getTrainersS);
            // The list is cleared first, so it always mirrors the latest reply rather than
            // accumulating across refreshes.
            this.trainers.clear();
            for(int i = 0; i < jArray.length(); i++)
            {
                JSONObject jsonobject = jArray.getJSONObject(i);
                Trainer adder = new Trainer();
                adder.setName(jsonobject.optString("first_name") + " " + jsonobject.optString("surname"));
                // optInt yields 0 when "user_id" is absent.
                adder.setId(jsonobject.optInt("user_id"));
                this.trainers.add(adder);
            }
            // The my-training button is shown only when the reply lists at least one trainer.
            if(this.trainers.size() > 0)
                showHideFor();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void setColors()
    {
        // Applies the stored color scheme to the action bar, overflow button, both button icons,
        // background and progress rotator.
        ActionBar actionBar = getSupportActionBar();
        colors.updateActionBar(actionBar);
        colors.setOverflowButtonColor(this);

        ImageView clientsButtonIcon = (ImageView)findViewById(R.id.clients_choose_button_iv);
        ImageView myTrainingButtonIcon = (ImageView)findViewById(R.id.my_training_button_iv);

        colors.updateButtonImage(clientsButtonIcon);
        colors.updateButtonImage(myTrainingButtonIcon);

        ViewGroup mainview = (ViewGroup)findViewById(R.id.main_main);
        colors.updateBackgroundImage(mainview);

        colors.updateProgressRotator(progressRotator);
    }

    /**
     * The id stays a String because both downloaded shortlinks and server ids are stored here, and
     * it is parsed to an int only when a client is picked.
     */
    public class Client {

        private String clientName;
        private String clientId;

        /**
         * @return The name
         */
        public String getName() {
            return clientName;
        }

        /**
         *
         * @param clientName
         * The name
         */
        public void setName(String clientName) {
            this.clientName = clientName;
        }

        /**
         * @return The id
         */
        public String getId() {
            return clientId;
        }

        /**
         *
         * @param clientId
         * The id
         */
        public void setId(String clientId) {
            this.clientId = clientId;
        }
    }
}
