/*
 * An activity for two alert preferences kept in the "com.taldarel" SharedPreferences: the
 * "alertsOnOff" toggle and the "minsAlertBeforeSched" lead time, chosen from a spinner. Both are
 * read with the same keys and defaults (true and 15) that ScheduleNotificationService uses. Every
 * user change is written with apply and then passed to onSaved, which reschedules all alarms
 * through ScheduleNotificationAlarmSetter. The spinner listener ignores its first callback so that
 * restoring the saved selection does not count as a change. The options menu adds Home and Logout,
 * and the screen colours come from CustomColors.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.taldarel.support.FileHelper;
import com.taldarel.support.ScheduleNotificationAlarmSetter;

public class Settings extends AppCompatActivity {
    ViewGroup settingsHolder;
    Context mContext;
    CustomColors colors;
    FileHelper fileHelper;
    ToggleButton alertsOnOffButton;
    Boolean alertsOnOff;

    Spinner schedNotifTimeBeforeSpinner;
    String[] minsBeforeSpinnerValues;
    int minsAlertBeforeSched;
    Boolean spinnerFiredOnce = false;

    PTDUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged, and the activity closes rather than stay open
        // half set up.
        try {
            super.onCreate(savedInstanceState);

            mContext = this;
            user = new PTDUser(mContext);
            colors = new CustomColors(mContext);
            fileHelper = new FileHelper(mContext);

            // These spinner labels must look like "15 Mins". The saved value is matched against
            // that text, and the selected text has its digits parsed back out.
            minsBeforeSpinnerValues =
                    getResources().getStringArray(R.array.alerts_before_sched_times);

            // Set up the layout
            setContentView(R.layout.settings_layout);
            setTitle(R.string.settings);

            // Set up objects in layout
            settingsHolder = (ViewGroup) findViewById(R.id.settingsHolder);
            alertsOnOffButton = (ToggleButton) findViewById(R.id.alertsOnOff);
            schedNotifTimeBeforeSpinner =
                    (Spinner) findViewById(R.id.schedNotifTimeBeforeSpinner);

            // Set the custom colour
            setColors();

            setUpAlertsOnOffToggleButton();
            setUpSchedNotifTimeBeforeSpinner();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.just_logout, menu);

        // The Home item is added in code with order 1, next to the items inflated from
        // just_logout, and is always shown as an action.
        menu.add(0, R.id.action_home, 1, R.string.home)
                .setIcon(R.drawable.ic_menu_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Set the home menu icon colour
        MenuItem homeItem = menu.findItem(R.id.action_home);
        colors.menuItemColor(homeItem);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                goHome();
                return true;
            case R.id.action_logout:
                // resetAndReauth returns the intent to start. This activity is finished so that
                // Back does not return to it after logout.
                startActivity(user.resetAndReauth());
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // This returns the app's SharedPreferences to enable us to keep user settings between
    // sessions
    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.taldarel",
                Context.MODE_PRIVATE);
    }

    private void setUpAlertsOnOffToggleButton() {
        alertsOnOff = getPrefs(mContext).getBoolean("alertsOnOff",true);
        alertsOnOffButton.setChecked(alertsOnOff);
    }

    public void onToggleClicked(View view) {
        // Is the toggle on?
        boolean on = ((ToggleButton) view).isChecked();
        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putBoolean("alertsOnOff", on);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // onSaved already sees the new value.
        editor.apply();
        onSaved();
    }

    private void setUpSchedNotifTimeBeforeSpinner() {
        minsAlertBeforeSched = getPrefs(mContext).getInt("minsAlertBeforeSched",15);

        ArrayAdapter<String> adapterTimesBefore = new ArrayAdapter<>(Settings.this,
                android.R.layout.simple_spinner_item, minsBeforeSpinnerValues);
        adapterTimesBefore.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        schedNotifTimeBeforeSpinner.setAdapter(adapterTimesBefore);

        // The saved number is rebuilt into a label, for example 15 becomes "15 Mins", and
        // getPosition looks for it among the adapter's labels.
        String savedTimeBefore = Integer.toString(minsAlertBeforeSched) + " Mins";

        if(!savedTimeBefore.equals(null)) {
            int spinnerPosition = adapterTimesBefore.getPosition(savedTimeBefore);
            schedNotifTimeBeforeSpinner.setSelection(spinnerPosition);
        }

        schedNotifTimeBeforeSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView,
                                           View selectedItemView,
                                           int position, long id) {
                    // Skip the initial selection callback fired by setSelection
                    if(spinnerFiredOnce) {
                        String newValue = minsBeforeSpinnerValues[position];
                        // Every non-digit is removed before parsing, so "30 Mins" gives 30. A
                        // label with no digits would make parseInt throw.
                        minsAlertBeforeSched = Integer.parseInt(newValue.replaceAll("\\D+",""));
                        SharedPreferences.Editor editor = getPrefs(mContext).edit();
                        editor.putInt("minsAlertBeforeSched", minsAlertBeforeSched);
                        editor.apply();
                        onSaved();
                    }
                    // Set after the first callback, which is the one triggered by setSelection
                    // above. From then on, each selection is saved.
                    spinnerFiredOnce=true;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    // Also arms saving when the first callback reports no selection.
                    spinnerFiredOnce=true;
                }
            }
        );
    }

    private void onSaved() {
        // Runs after every saved change, so the alarms follow the new toggle or lead time right
        // away.
        new ScheduleNotificationAlarmSetter(mContext).setAllAlarms();
    }

    public void goHome() {
        // Starts MainActivity without finishing this activity, so Back returns to Settings.
        Intent intent = new Intent(Settings.this, MainActivity.class);
        startActivity(intent);
    }

    public void setColors() {
        // Set the custom actionbar colours
        ActionBar mActionBar = getSupportActionBar();
        // The action bar, the overflow icon and the background image all take their colours from
        // CustomColors.
        colors.updateActionBar(mActionBar);
        colors.setOverflowButtonColor(this);

        // Set the custom colour
        ViewGroup rel = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(rel);
    }
}
