/*
 * Shows one PDF in a PDFView, either straight from a given path or, when the "fileOrUrl" extra is
 * anything other than "file", after downloading it into the app's external files folder. onCreate
 * reads the intent extras, chooses between those two routes, and hands the final location to
 * showPDF. The rotator is shown while a download runs and is hidden by the download listener. The
 * "backTo" extra later decides which navigation items onCreateOptionsMenu adds, and
 * onOptionsItemSelected sends those items to the home, program, schedule or login screens.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.taldarel.support.DownloadPdfCompleteListener;
import com.taldarel.support.FileHelper;

import java.io.File;

/**
 * Custom pdf viewer activity
 */
public class PDFViewer extends AppCompatActivity {

    Context mContext;
    String title = null;
    String path = null;
    String fileOrUrl = null;
    FileHelper fileHelper;
    CustomColors colors;
    PTDUser user;
    PDFView    contentView;
    ViewGroup progressRotator;
    /**
     * Replaced in onCreate by the "backTo" extra, which is null when the extra is absent, so this
     * initial value is not what onCreateOptionsMenu normally sees.
     */
    String backTo = "home";
    Integer pageNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            colors = new CustomColors(mContext);
            fileHelper = new FileHelper(mContext);
            setContentView(R.layout.pdf_view);

            // What to show
            Intent intent = getIntent();
            this.title = intent.getStringExtra("title");
            this.path = intent.getStringExtra("path");
            this.backTo = intent.getStringExtra("backTo");
            this.fileOrUrl = intent.getStringExtra("fileOrUrl");
            this.setTitle(title);

            // Show content
            contentView = (PDFView) findViewById(R.id.pdfView);
            // Looked up before the branch below because startProgress, endProgressBar and
            // setColors all act on this view.
            progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
            // Compares the extra against "file" exactly, so any other value, such as "url", takes
            // the download route.
            if (!fileOrUrl.equals("file")) {
                // Keeps the text after the last slash, so a path ending in /docs/plan.pdf gives
                // plan.pdf. A path with no slash yields itself, because lastIndexOf returns -1 and
                // the start index becomes 0.
                String fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
                // Downloads go into a PTDVideos subfolder of the app-specific external folder and
                // are named after the remote file, so two remote files with the same name share
                // one local file.
                String localPath = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos" + File.separator + fileName;

                // The rotator is shown before the connection check; the download listener hides it
                // again, or the offline branch below does at once.
                startProgress();
                if (fileHelper.haveNetworkConnection()) {

                    // Download pdf before load
                    fileHelper.setDownloadPdfListener(new DownloadPdfCompleteListener() {
                        @Override
                        public void onComplete() {
                            endProgressBar();
                            // Reads the field path when the callback runs, not when the callback
                            // was created, so it opens whatever the assignment below stored there.
                            showPDF(path);
                        }
                    });
                    fileHelper.asynchDownloadPdf(path, localPath);
                    // Must come after the download call, which has already received the remote
                    // address. From here on the field names the local file that the listener will
                    // open.
                    path = Uri.fromFile(new File(localPath)).toString(); // Correct path for download
                } else {
                    endProgressBar();
                    Toast.makeText(getBaseContext(), "You need an internet connection to view this PDF", Toast.LENGTH_LONG).show();
                }
            } else {
                // On the "file" route the extra goes to the viewer unchanged and no rotator is
                // shown.
                showPDF(path); // Keep path the same
            }

            // Update colors
            setColors();
        } catch (Exception e) {
            // Any exception during setup is only logged, and the activity stays open with whatever
            // was built before the failure.
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Get ready
        getMenuInflater().inflate(R.menu.just_logout, menu);

        // Every branch adds the home item. "prog" and "sched" each also add one back item, which
        // onOptionsItemSelected maps to ShowProgram or ScheduleActivity. The logout item comes
        // only from the inflated just_logout menu.
        if ("prog".equals(this.backTo)) {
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
        } else if ("sched".equals(this.backTo)) {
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
                // resetAndReauth writes the cleared credentials synchronously before this intent
                // starts the login screen. finish() then removes the viewer from the back stack.
                Intent authIntent = user.resetAndReauth();
                startActivity(authIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The navigation methods start their target without finishing this activity, so pressing back
     * returns to the PDF.
     */
    public void goHome() {
        startActivity(new Intent(this, MainActivity.class));
    }

    public void goProgram() { startActivity(new Intent(this, ShowProgram.class)); }

    public void goSchedule() {
        startActivity(new Intent(this, ScheduleActivity.class));
    }

    private void showPDF(String path) {
        // Both routes pass their path through Uri.parse unchanged.
        Uri uri = Uri.parse(path);
        // Opens on the first page with swipe and double-tap enabled. The load and page-change
        // listeners do nothing, annotations are not drawn and no password is supplied.
        contentView.fromUri(uri)
                .enableSwipe(true)
                .enableDoubletap(true)
                .defaultPage(0)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages)
                    {

                    }
                })
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {

                    }
                })
                .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
                .password(null)
                .load();
    }

    public void startProgress() {
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void endProgressBar() {
        progressRotator.setVisibility(View.GONE);
    }

    public void setColors() {
        // Update colors
        ActionBar actionBar = this.getSupportActionBar();
        colors.updateActionBar(actionBar); // Will update colors / transparency
        colors.setOverflowButtonColor(this);

        // The background image is applied to background_layout from the pdf_view layout.
        ViewGroup backgroundLayout = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundLayout);
        colors.updateProgressRotator(progressRotator);
    }
}
