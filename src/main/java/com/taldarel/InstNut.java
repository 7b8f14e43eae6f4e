/*
 * Shows one titled block of text: program instructions, a workout note or a text attachment. The
 * "title" extra goes to the action bar and the heading, and the "data" extra, which the coach writes
 * as HTML, fills the body. The "backTo" extra ("home", "prog" or "sched") decides which navigation
 * items onCreateOptionsMenu adds, as in PDFViewer, and onOptionsItemSelected sends those items to
 * the home, program, schedule or login screens.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

public class InstNut extends AppCompatActivity {

    Context mContext;
    String title = null;
    String data = null;
    CustomColors colors;
    PTDUser user;
    TextView titleView;
    TextView dataView;
    String backTo = "home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            colors = new CustomColors(mContext);
            setContentView(R.layout.activity_inst_nut);

            // What to show
            Intent intent = getIntent();
            this.title = intent.getStringExtra("title");
            // The program's instructions item puts the title as a string resource id.
            if (this.title == null) {
                this.title = getString(intent.getIntExtra("title", R.string.instructions));
            }
            this.data = intent.getStringExtra("data");
            this.backTo = intent.getStringExtra("backTo");
            this.setTitle(title);

            // Show content
            titleView = (TextView) findViewById(R.id.instNutTitle);
            dataView = (TextView) findViewById(R.id.instNutData);
            titleView.setText(title);
            dataView.setText(Html.fromHtml(data));
            dataView.setMovementMethod(LinkMovementMethod.getInstance());

            // Update colors
            setColors();
        } catch (Exception e) {
            Log.e("Exception", "InstNut: " + e.toString());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Get ready
        getMenuInflater().inflate(R.menu.just_logout, menu);

        if (this.backTo.equals("prog")) {
            // Select client and sign out
            menu.add(0, R.id.action_home, 1, R.string.select_client).setIcon(R.drawable.ic_menu_home)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Update colors
            MenuItem item = menu.findItem(R.id.action_home);
            colors.menuItemColor(item);

            // Back to program
            menu.add(0, R.id.back_to_program, 1, R.string.back_to_program).setIcon(R.drawable.ic_menu_paste_holo_dark)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Update colors for back to program button
            item = menu.findItem(R.id.back_to_program);
            colors.menuItemColor(item);
        } else if (this.backTo.equals("sched")) {
            // Select client and sign out
            menu.add(0, R.id.action_home, 1, R.string.select_client).setIcon(R.drawable.ic_menu_home)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Update colors
            MenuItem item = menu.findItem(R.id.action_home);
            colors.menuItemColor(item);

            // Back to schedule
            menu.add(0, R.id.back_to_schedule, 1, R.string.back_to_schedule).setIcon(R.drawable.ic_menu_paste_holo_dark)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Update colors for back to schedule button
            item = menu.findItem(R.id.back_to_schedule);
            colors.menuItemColor(item);
        } else {
            // Select client and sign out
            menu.add(0, R.id.action_home, 1, R.string.select_client).setIcon(R.drawable.ic_menu_home)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Update colors
            MenuItem item = menu.findItem(R.id.action_home);
            colors.menuItemColor(item);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.back_to_schedule:
                goSchedule();
                return true;
            case R.id.back_to_program:
                goProgram();
                return true;
            case R.id.action_home:
                goHome();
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

    public void goProgram() { startActivity(new Intent(this, ShowProgram.class)); }

    public void goSchedule() {
        startActivity(new Intent(this, ScheduleActivity.class));
    }

    public void setColors() {
        // Update colors
        ActionBar actionBar = this.getSupportActionBar();
        colors.updateActionBar(actionBar); // Will update colors / transparency
        colors.setOverflowButtonColor(this);

        ViewGroup backgroundLayout = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundLayout);
        colors.updateTextView(titleView);
    }
}
