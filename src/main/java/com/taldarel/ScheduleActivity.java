/*
 * Shows the client's schedule from a cached JSON file, with one ScheduleEntryView per
 * CalendarEntry and a date header at the start of each run of same-day entries. While building the
 * list, it remembers the first header dated today or later. scrollToNextEntry scrolls to that
 * header at creation and whenever the window gains focus. Each CalendarEntry gets this activity as
 * its Communicator, to show or hide the spinner, read the user and start companion screens. No
 * network is used here; the file is read as saved.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.FileHelper;
import com.taldarel.views.ScheduleEntryView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleActivity extends AppCompatActivity implements CalendarEntry.Communicator {

    Context mContext;
    PTDUser user;
    FileHelper fileHelper;
    ViewGroup schedule_holder;
    CustomColors colors;
    ViewGroup rotator_holder;
    NestedScrollView scheduleScroll;
    ScheduleEntryView nextEntryFromNowView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Everything, including super.onCreate, sits inside one try, and any failure is only
        // logged.
        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);
            setContentView(R.layout.schedule);
            rotator_holder = (ViewGroup) findViewById(R.id.rotator_holder);
            scheduleScroll = (NestedScrollView) findViewById(R.id.scheduleScroll);
            schedule_holder = (ViewGroup) findViewById(R.id.schedule_holder);

            setTitle(R.string.schedule);

            setColors();

            // For example, client 42 reads "PTD_Schedule_42.txt".
            String fileName = "PTD_Schedule_" + Integer.toString(user.getClientId()) + ".txt";

            String savedSchedule = fileHelper.readFromFile(fileName);

            // "prob" from readFromFile means there is no cached schedule, so the list stays empty.
            if (!savedSchedule.equals("prob")) {
                updateUI(savedSchedule);
            }

            // Before the first layout pass, getTop returns 0; onWindowFocusChanged repeats the
            // scroll once the views are laid out.
            scrollToNextEntry();
        } catch (Exception e) {
            Log.e("Exception", "File write failed2: " + e.toString());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.food_diary_menu, menu);

        MenuItem item = menu.findItem(R.id.action_home);

        // Tints the home item with the client's colours.
        colors.menuItemColor(item);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_home)
        {
            goHome();
            return true;
        }
        else if (id == R.id.action_logout)
        {
            startActivity(user.resetAndReauth());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Repeats the scroll on every focus gain, including when returning from another screen.
        if(hasFocus)
        {
            scrollToNextEntry();
        }
    }

    public void updateUI(String response)
    {
        addCalenderEntryViews(response);
    }

    public void addCalenderEntryViews(String response)
    {
        // Clearing lets this method run again without duplicate rows; nextEntryFromNowView keeps
        // the first value it was given.
        schedule_holder.removeAllViews();

        SimpleDateFormat formatter = CalendarEntry.getSimpleDateFormatForDateString();
        Date date = new Date();
        String todayString = formatter.format(date);

        String lastDateString = "";

        // "none" is handled like "prob": nothing is drawn.
        if(!response.equals("prob") && !response.equals("none"))
        {
            try
            {
                JSONArray jsonArray = new JSONArray(response);

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject eventObj = jsonArray.getJSONObject(i);

                    CalendarEntry entry = new CalendarEntry(mContext, eventObj);
                    entry.setCommunicator(this);

                    ScheduleEntryView scheduleEntryView = new ScheduleEntryView(this, entry);

                    // A header is shown whenever the date text differs from the previous entry's,
                    // so the array must be in date order to get one header per day.
                    if(!entry.getDateText().equals(lastDateString))
                    {
                        scheduleEntryView.showDate();
                        // Only the first qualifying header is kept. A header whose date text
                        // equals today's counts even if its time has passed; otherwise the header
                        // must be dated after now. With entries yesterday, today and tomorrow,
                        // today's header is chosen; with none today, tomorrow's.
                        if(nextEntryFromNowView == null)
                        {
                            if(entry.getDateText().equals(todayString))
                            {
                                nextEntryFromNowView = scheduleEntryView;
                            }
                            else if(entry.getDate().getTime() > date.getTime())
                            {
                                nextEntryFromNowView = scheduleEntryView;
                            }
                        }
                    }

                    lastDateString = entry.getDateText();

                    schedule_holder.addView(scheduleEntryView);

                    if(i >= jsonArray.length()-1)
                    {
                        // The last entry drops its bottom spacing.
                        scheduleEntryView.removeBottomSpace();
                    }
                }
            }
            catch (Exception e)
            {
                // A parse failure stops the loop; rows already added stay on screen.
                Log.e("Exception", "File write failed3: " + e.toString());
            }
        }
    }

    private void scrollToNextEntry()
    {
        if(nextEntryFromNowView != null)
        {
            // measure(0,0) uses unspecified constraints; getTop still comes from the last layout
            // pass, not from this measurement.
            nextEntryFromNowView.measure(0,0);
            int viewTop = nextEntryFromNowView.getTop();
            scheduleScroll.scrollTo(0, viewTop);
        }
    }

    public void goHome()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void setColors()
    {
        ActionBar myActionBar = getSupportActionBar();
        colors.updateActionBar(myActionBar);

        colors.setOverflowButtonColor(this);

        ViewGroup mBackground = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(mBackground);

        colors.updateProgressRotator(rotator_holder);
    }

    @Override
    public void startProgress()
    {
        // Called by calendar entries through the Communicator around their own work.
        rotator_holder.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopProgress()
    {
        rotator_holder.setVisibility(View.GONE);
    }

    @Override
    public PTDUser getPTDUser() {
        // Gives calendar entries the activity's user through the Communicator.
        return user;
    }

    @Override
    public void viewCompanion(Intent intent) {
        startActivity(intent);
    }
}
