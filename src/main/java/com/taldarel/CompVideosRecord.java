/*
 * Shows an exercise video next to a live camera preview and records the user doing the exercise,
 * then queues the recording and uploads it. onCreate reads the exercise from the launching intent
 * and sets up the exercise video, either from external storage or after AsyncDownloadVideo fetches
 * it. It also registers the activity as the record surface's callback, so the camera preview is
 * attached once that surface exists. The record action runs a ten-second PTDCountDownTimer, and
 * startRecording then writes to a temporary file. When the exercise video ends, stopRecording
 * renames that file to a per-exercise, per-client path and writes an upload map, and UploadTask
 * posts each queued map. The camera and MediaRecorder are shared fields: releaseCameraAndPreview
 * nulls both, and surfaceCreated rebuilds them.
 */
package com.taldarel;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;
import com.taldarel.support.MultipartUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompVideosRecord extends AppCompatActivity implements SurfaceHolder.Callback {
    Context mContext;
    PTDUser user;
    FileHelper fileHelper;
    CustomColors colors;
    Toolbar compVidPlayToolbar;

    /**
     * Parsed from a string extra; it names the standard exercise video, the recording path and the
     * upload map.
     */
    int exerciseId;

    String videoFilename;
    String exerciseName;
    String custom;
    String customVid;

    private VideoView exVidView;
    ViewGroup timerLayout;
    TextView timerText;
    /**
     * Becomes true once the exercise video file exists locally or a download succeeds; recording
     * needs both this and exVidReady.
     */
    Boolean exVidOnSD = false;
    /**
     * Final recording location; the recorder only ever writes tempVideoPath, which is renamed to
     * this path when a recording ends with vidTaken true.
     */
    private String compVideoPath;
    private String tempVideoPath;

    private SurfaceView recordSurfaceView;

    /**
     * Blocks a second recording, and blocks camera switching while a recording runs.
     */
    Boolean recordingInProgress = false;
    /**
     * Set by the PTDCountDownTimer constructor and cleared in onFinish, so record and switch
     * actions are ignored during the countdown.
     */
    Boolean countdownInProgress = false;
    /**
     * Chooses which facing openCorrectFacingCameraGingerbread looks for; toggled only when nothing
     * is recording or counting down.
     */
    Boolean frontCamera = true;
    private SurfaceHolder recordSurfaceHolder;
    private MediaRecorder mMediaRecorder;
    private Camera mCamera = null;
    private Camera.Parameters parameters;
    /**
     * Tracks the preview state so myStartPreview and myStopPreview each act only from the opposite
     * state.
     */
    private Boolean previewIsRunning = false;
    private Boolean exVidReady = false;
    /**
     * Holder kept from surfaceCreated so the preview can be attached later, after a camera switch
     * or a permission grant.
     */
    private SurfaceHolder createdSurfaceHolder;

    /**
     * Ten-second countdown (10000 ms) with a tick every 1000 ms, so the overlay counts down from
     * 10.
     */
    private final long startTime = 10000;
    private final long interval = 1 * 1000;
    private PTDCountDownTimer countDownTimer;
    private boolean timerHasStarted = false;

    /**
     * Filled by AsyncDownloadVideo on the background thread and logged in its onPostExecute.
     */
    List<Exception> exceptions = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comp_videos_record);

        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        colors = new CustomColors(mContext);

        Intent intent = getIntent();
        // The id arrives as a string extra and must parse as an integer, or onCreate throws
        // NumberFormatException.
        exerciseId = Integer.parseInt(intent.getStringExtra("exerciseId"));
        // The key spelling "excersiseName" matches the one goToPlay sends on, so both activities
        // must keep it.
        exerciseName = intent.getStringExtra("excersiseName");
        custom = intent.getStringExtra("custom");
        customVid = intent.getStringExtra("customVid");
        videoFilename = intent.getStringExtra("videoFilename");

        setTitle(exerciseName);

        setColors();

        recordSurfaceView = (SurfaceView) findViewById(R.id.recordSurfaceView);
        exVidView = (VideoView)findViewById(R.id.exVidView);
        timerLayout = (ViewGroup)findViewById(R.id.timerLayout);
        timerText = (TextView)findViewById(R.id.timerText);
        compVidPlayToolbar = (Toolbar)findViewById(R.id.compVidPlayToolbar);
        // The views must be found first, because the exercise video setup uses exVidView and the
        // timer views.
        setUpExerciseVideo();

        mMediaRecorder = new MediaRecorder();

        // Opens the camera at once when permission is already granted; otherwise
        // onRequestPermissionsResult opens it later.
        checksCameraPermission();

        String compVidDir = mContext.getExternalFilesDir(null) + File.separator + "PTDCompVideos";
        new File(compVidDir).mkdirs();
        // For exercise 12 and client 7 this gives ".../PTDCompVideos/compVideo12c7.mp4". The temp
        // path ".../TempCompVideo7.mp4" depends only on the client, so each new recording
        // overwrites it.
        compVideoPath = compVidDir + "/" + "compVideo" + Integer.toString(exerciseId) + "c" + Integer.toString(user.getClientId()) + ".mp4";
        tempVideoPath = compVidDir + "/" + "TempCompVideo" + Integer.toString(user.getClientId()) + ".mp4";

        // get the surface view
        recordSurfaceHolder = recordSurfaceView.getHolder();
        //add callback functions to the surface holder
        recordSurfaceHolder.addCallback(this);
        // Push-buffer surfaces were needed for camera preview on old Android releases; newer
        // releases set the type themselves.
        recordSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        setUpToolbar();

    }

    // As usual: We are in an Activity so appropriately close down in onPause()
    @Override
    public void onResume() {
        // Restarts the preview after a pause, but only if a camera is still open and the preview
        // is stopped.
        myStartPreview();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops the preview but keeps the camera; surfaceDestroyed is what releases it.
        myStopPreview();
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        getMenuInflater().inflate(R.menu.just_logout, menu);

        // Add a home button
        menu.add(0, R.id.action_home, 1, R.string.select_client)
                .setIcon(R.drawable.ic_menu_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Both added items are tinted through CustomColors after the menu is built.
        MenuItem homeItem = menu.findItem(R.id.action_home);
        colors.menuItemColor(homeItem);

        // Add a back to program button
        menu.add(0, R.id.back_to_program, 1, R.string.back_to_program)
                .setIcon(R.drawable.ic_menu_paste_holo_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem progItem = menu.findItem(R.id.back_to_program);
        colors.menuItemColor(progItem);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_home:
                goHome();
                return true;

            case R.id.back_to_program:
                goProgram();
                return true;

            case R.id.action_logout:
                // resetAndReauth supplies the intent to start, and finish drops this activity so
                // back does not return to it.
                startActivity(user.resetAndReauth());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Starts the main screen without finishing this one; the camera is released only through the
     * surface callbacks.
     */
    public void goHome(){

        Intent mainIntent = new Intent(this, MainActivity.class);

        startActivity(mainIntent);
    }

    public void goProgram(){

        Intent mainIntent = new Intent(this, ShowProgram.class);
        startActivity(mainIntent);
    }

    /**
     * Posting defers the size read until exVidView has been laid out, so getWidth and getHeight
     * return measured pixels rather than zero; the record surface then takes the same width and
     * height.
     */
    private void setUpSurfaceViewHeight(MediaPlayer mediaPlayer) {

        exVidView.post(new Runnable() {
            @Override
            public void run() {
                int videoHeight = exVidView.getHeight();

                int videoWidth = exVidView.getWidth();

                // Match the record surface to the exercise video size
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        videoWidth, videoHeight);

                recordSurfaceView.setLayoutParams(params); //causes layout update

            }
        });
    }

    /**
     * For a custom exercise ("1") the given videoFilename is used with the custom video base path.
     * Otherwise the name is built from the id, so exercise 12 becomes "vd12mlow.mp4". Either name
     * is placed under PTDVideos in external storage.
     */
    public void setUpExerciseVideo() {
        try {
            String url;
            String filename;

            if (custom.equals("1")) {
                url = Constants.customExerciseVideoPath + videoFilename;
                filename = videoFilename;

            } else {

                url = Constants.exerciseVideoPath + "vd" + Integer.toString(exerciseId) + "mlow.mp4";
                filename = "vd" + Integer.toString(exerciseId) + "mlow.mp4";
            }


            String appVideoDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
            String filePath = appVideoDir + "/" + filename;

            // Canonical paths catch names such as "../x.mp4" that would leave PTDVideos. The throw
            // lands in the outer catch, so neither video listener is registered and exVidReady
            // stays false, which keeps recording blocked.
            if (!isInsideFolder(appVideoDir, filePath)) {
                throw new IllegalArgumentException("Invalid video filename: " + filename);
            }

            // exVidOnSD is only ever set true here; a missing file leads to the download branch
            // instead.
            if (fileHelper.fileExists(filePath)) {
                exVidOnSD = true;
            }

            exVidView.requestFocus();

            if (exVidOnSD) {

                try {
                    exVidView.setVideoURI(Uri.parse(filePath));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PTD", "Set up exercise video: " + e.toString());

                    exVidReady = false;
                    playExerciseVideo();

                }


            } else { // Download video

                // These three keys are exactly what AsyncDownloadVideo.doInBackground reads back.
                Map<String, String> mapToSend = new LinkedHashMap<String, String>();
                mapToSend.put("url", url);
                mapToSend.put("filename", filename);
                mapToSend.put("filePath", filePath);

                AsyncDownloadVideo dlTask = new AsyncDownloadVideo();
                dlTask.execute(mapToSend);


            }



            // Fires both for a local file and after a download; it marks the video ready, matches
            // the record surface to its size and starts playback.
            exVidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    exVidReady = true;
                    setUpSurfaceViewHeight(mediaPlayer);

                    playExerciseVideo();

                }
            });

            // Recording lasts until the exercise video finishes playing: the finish saves the
            // recording and opens playback. A completion with no recording running does nothing.
            exVidView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    if (recordingInProgress) {
                        stopRecording(true);
                        goToPlay();

                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Set up exercise video: " + e.toString());

        }


    }

    private void playExerciseVideo() {

        exVidView.start();

    }

    /**
     * getCanonicalPath resolves ".." and links before comparing. Appending the separator means a
     * sibling such as "PTDVideosX/a.mp4" does not match, and neither does the folder itself.
     * Example: base /d/PTDVideos with path /d/PTDVideos/../a.mp4 resolves to /d/a.mp4 and returns
     * false.
     */
    private static boolean isInsideFolder(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }


    /**
     * The preview must stop before the recorder takes over the camera. Init, prepare and start
     * follow MediaRecorder's required state order, and recordingInProgress is set only after start
     * returns. On failure both camera and recorder are released and nulled, and surfaceCreated
     * recreates them the next time the surface appears.
     */
    private void startRecording() {
        try {
            myStopPreview();
            initMediaRecorder();
            prepareMediaRecorder();
            mMediaRecorder.start();
            recordingInProgress = true;
        } catch (RuntimeException e) {
            Log.e("PTD", "Camera failed to start: " + e.getLocalizedMessage());
            releaseCameraAndPreview();
        }

    }

    /**
     * A stop right after start with no frames throws a RuntimeException in MediaRecorder; the
     * catch then releases everything and the temp file is not renamed or queued. Passing vidTaken
     * false discards the take, leaving it in the temp file.
     */
    private void stopRecording(Boolean vidTaken) {
        try {
            mMediaRecorder.stop();  // stop the recording
            mMediaRecorder.reset();
            mMediaRecorder.release();
            recordingInProgress = false;
            if (vidTaken) {
                fileHelper.renameFile(tempVideoPath, compVideoPath);
                addVideoToUnuploaded();
            }

        } catch (Exception e) {
            Log.e("PTD", "Camera failed to stop: " + e.getLocalizedMessage());
            releaseCameraAndPreview();
        }
    }



    /**
     * Opens only when no camera is held, so repeated calls from the permission result and
     * surfaceCreated do not open twice. A failure leaves both camera and recorder null.
     */
    private void initCamera() {
        // initialize video camera
        try {

            if (mCamera == null) {

                mCamera = openCorrectFacingCameraGingerbread();

            }
        }

        catch (final RuntimeException ex)
        {
            Log.e("PTD", "Camera failed to initialise: " + ex.getLocalizedMessage());
            releaseCameraAndPreview();
        }
    }


    /**
     * The preview surface has to be set before prepare. A prepare failure is only logged; start in
     * startRecording then throws, and its catch handles the cleanup.
     */
    private void prepareMediaRecorder() {
        try{
            mMediaRecorder.setPreviewDisplay(recordSurfaceHolder.getSurface());
            try {
                mMediaRecorder.prepare();
            } catch (IllegalStateException | IOException e) {
                Log.e("PTD", "Failed to prepare recorder", e);
            }
        } catch (RuntimeException e) {
            Log.e("PTD", "prepareMediaRecorder: " + e.getLocalizedMessage());
            releaseCameraAndPreview();
        }
    }

    /**
     * The camera must be unlocked before setCamera so the recorder can drive it. The calls follow
     * MediaRecorder's order: source, then output format, then encoder, bitrate, frame rate, size
     * and output file. That gives H.264 at 512,000 bits/s, 30 fps, 640x480, with no audio source
     * set, so the file holds video only.
     */
    private void initMediaRecorder() {
        try
        {
            // Step 1: unlock and set camera to MediaRecorder
            if (mCamera != null) {
                mCamera.unlock();
                mMediaRecorder.setCamera(mCamera);
            }

            // Step 2: Set sources
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

            // Step 3: Set output format and encoding
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            mMediaRecorder.setVideoEncodingBitRate(512 * 1000);

            mMediaRecorder.setVideoFrameRate(30);

            mMediaRecorder.setVideoSize(640, 480);


            //Path
            mMediaRecorder.setOutputFile(tempVideoPath);

        } catch (Exception e) {
            Log.e("PTD", "Media recorder prepare2: " + e.getLocalizedMessage());
            e.printStackTrace();
            releaseCameraAndPreview();
        }
    }

    /**
     * Called from onResume and cameraCompleteSetup; it does nothing without a camera or when the
     * preview is already running.
     */
    public void myStartPreview() {
        if ((!previewIsRunning) && (mCamera != null)) {
            mCamera.startPreview();
            previewIsRunning = true;
        }
    }

    public void myStopPreview() {
        if (previewIsRunning && (mCamera != null)) {
            mCamera.stopPreview();
            previewIsRunning = false;
        }
    }

    /**
     * The recorder is null only after releaseCameraAndPreview. In that case the camera is null
     * too, so both are rebuilt before the preview is attached.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        createdSurfaceHolder = surfaceHolder;
        // surfaceDestroyed released the camera and the recorder: make them again
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
            initCamera();
        }
        cameraCompleteSetup();

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    /**
     * Shared by surfaceCreated, flipit and the permission result. The parameters are read and
     * written back unchanged, and setPreviewDisplay must come before startPreview for frames to
     * appear. With no camera it does nothing.
     */
    private void cameraCompleteSetup() {

        try {

            if (mCamera != null) {

                Camera.Parameters parameters = mCamera.getParameters();

                mCamera.setParameters(parameters);
                try {
                    mCamera.setPreviewDisplay(createdSurfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                myStartPreview();

            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Surface created Camera failed to initialise: " + e.getLocalizedMessage());

            releaseCameraAndPreview();
        }

    }

    /**
     * The camera cannot preview without a surface, so both camera and recorder are released even
     * mid-recording. Clearing the flag lets the record action run again once the surface returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        releaseCameraAndPreview();
        recordingInProgress = false;

    }

    /**
     * Three passes, each choosing the size whose height is nearest h. The first keeps sizes at
     * most 1.5 times w wide and within 0.1 of the w/h aspect; the second drops the aspect test;
     * the third accepts any size. Example for 640x480 (ratio 1.333): 1280x720 is skipped (1280/640
     * = 2), 800x600 differs by 120 in height, and 640x480 differs by 0, so 640x480 wins. A null or
     * empty list returns null.
     */
    static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {

        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio=(double)w / h;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Find size - width less than 1.5x of parameter, match aspect ratio.
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;

            if ((double) size.width / w > 1.5) continue;

            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find size based on width and aspect tolerance, try again with big size
        // based on parameter width and ignoring aspect.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if ((double) size.width / w > 1.5) continue;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        //  Still no size... any size will do!
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Scans every camera index for the facing that frontCamera asks for. It returns null when none
     * matches or the open throws, and a throw also releases and nulls the recorder through
     * releaseCameraAndPreview.
     */
    private Camera openCorrectFacingCameraGingerbread() {
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);

            if (frontCamera) {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        cam = Camera.open(camIdx);
                    } catch (Exception e) {
                        Log.e("PTD", "Camera failed to open front facing: " + e.getLocalizedMessage());
                        releaseCameraAndPreview();
                    }
                }
            } else { // Back Camera

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        cam = Camera.open(camIdx);
                    } catch (Exception e) {
                        Log.e("PTD", "Camera failed to open front facing: " + e.getLocalizedMessage());
                        releaseCameraAndPreview();
                    }
                }

            }
        }
        return cam;
    }


    /**
     * Each release has its own try, so a failure releasing the camera still lets the recorder be
     * released. Nulling both afterwards is what tells surfaceCreated to rebuild them.
     */
    private void releaseCameraAndPreview() {
        try {

            try {
                if (mCamera != null) {
                    mCamera.release();
                }
            }  catch (Exception e) {
                Log.e("PTD", "Camera release preview camera release: " + e.getLocalizedMessage());
            }

            try {
                if (mMediaRecorder != null) {

                    mMediaRecorder.release();
                }
            } catch (Exception e) {
                Log.e("PTD", "Camera release preview mediaRecorder release: " + e.getLocalizedMessage());
            }

            mCamera = null;
            mMediaRecorder = null;

        } catch (final RuntimeException ex) {
            Log.e("PTD", "Camera release preview: " + ex.getLocalizedMessage());
        }
    }


    /**
     * The play, record and switch-camera actions live on this toolbar; the options menu holds only
     * navigation and logout.
     */
    public void setUpToolbar() {
        compVidPlayToolbar.inflateMenu(R.menu.comp_video_record_toolbar);
        compVidPlayToolbar.setTitle("Record Yourself");
        compVidPlayToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.play_comp_vid) {
                    goToPlay();
                    return true;

                } else if (item.getItemId() == R.id.rec_comp_vid) {

                    recordIfAllReady();
                    return true;

                } else if (item.getItemId() == R.id.switch_camera) {

                    toggleCameraFrontBack();
                    return true;

                }
                return false;
            }
        });

    }

    /**
     * Recording needs the exercise video both on local storage and prepared; otherwise a toast
     * asks the user to wait. The exercise video pauses during the countdown, and the overlay
     * starts at "10".
     */
    private void recordIfAllReady() {

        if (recordingInProgress || countdownInProgress) { //called from menu
            return;
        }

        if (!exVidReady || !exVidOnSD) {

            Toast toast = Toast.makeText(getBaseContext(), "Just a moment while the exercise video prepares", Toast.LENGTH_LONG);
            toast.show();
        } else {
            timerLayout.setVisibility(View.VISIBLE);
            exVidView.pause();
            countDownTimer = new PTDCountDownTimer(startTime, interval);
            timerText.setText(countdownTimeString((startTime)));
            countDownTimer.start();

        }

    }

    /**
     * The flag flips only while idle, and flipit then reopens the camera with the new facing.
     */
    private void toggleCameraFrontBack() {

        if (recordingInProgress || countdownInProgress) {
            return;
        }

        if (frontCamera) {
            frontCamera = false;
        } else {
            frontCamera = true;
        }

        flipit();


    }

    /**
     * Works only when a camera is held and the device reports at least two. The old camera is
     * released before the other is opened, since two cannot be held together here. If the new open
     * returns null, cameraCompleteSetup does nothing and no preview is shown.
     */
    public void flipit() {

        if (mCamera != null) {

            if (Camera.getNumberOfCameras() >= 2) {

                //Release the current camera before swapping it
                myStopPreview();
                mCamera.release();
                mCamera = openCorrectFacingCameraGingerbread();

                try {
                    //set the holder and start the preview with the new camera
                    cameraCompleteSetup();

                } catch (Exception e) {
                    mCamera.release();
                    mCamera = null;
                }
            }
        }

    }

    /**
     * millis / 1000 is long division, so the fraction is already dropped before Math.round. For
     * example, 9999 shows "9" and 10000 shows "10".
     */
    private String countdownTimeString(long millis) {

        int timerWatchInt = (int) Math.round(millis / 1000);
        String timerWatchString = Integer.toString(timerWatchInt);

        return timerWatchString;

    }

    /**
     * countdownInProgress is set in the constructor, before start, so the guard applies from the
     * moment the timer exists.
     */
    public class PTDCountDownTimer extends CountDownTimer {

        public PTDCountDownTimer(long startTime, long interval) {

            super(startTime, interval);
            countdownInProgress = true;
        }

        /**
         * Hides the overlay, resumes the exercise video and starts recording, unless a recording
         * is already running.
         */
        @Override
        public void onFinish() {

            timerLayout.setVisibility(View.GONE);
            countdownInProgress = false;

            if (!recordingInProgress) {
                exVidView.resume();
                startRecording();
            }

        }

        @Override
        public void onTick(long millis) {

            timerText.setText(countdownTimeString(millis));

        }


    }

    /**
     * Playback is offered only once the final recording exists. The camera is released before
     * leaving, and the extras mirror what onCreate reads, with exerciseId sent back as a string
     * for its parseInt.
     */
    private void goToPlay() {

        if (fileHelper.fileExists(compVideoPath)) {

            releaseCameraAndPreview();

            Intent compVideosPlay = new Intent(this, CompVideosPlay.class);

            // Pass data to the comp video play Activity
            compVideosPlay.putExtra("excersiseName", exerciseName);
            compVideosPlay.putExtra("exerciseId", Integer.toString(exerciseId));
            compVideosPlay.putExtra("custom", custom);
            compVideosPlay.putExtra("customVid", customVid);
            compVideosPlay.putExtra("videoFilename", videoFilename);

            // Comp exercise video
            startActivity(compVideosPlay);
            finish();

        } else {

            Toast toast = Toast.makeText(getBaseContext(), "You need to record a video before you can play it back", Toast.LENGTH_LONG);
            toast.show();

        }


    }

    /**
     * The map name "compVideo<id>c<client>" keys both the saved map file and the "compVidsLater"
     * queue entry. The map carries the user ids and token the server form needs, and an upload is
     * attempted right away.
     */
    private void addVideoToUnuploaded() {

        Map<String, String> saveMap = new LinkedHashMap<String, String>();
        saveMap.put("exercise_id", Integer.toString(exerciseId));
        saveMap.put("filePath", compVideoPath);
        saveMap.put("rtype", "uploadCompVideo");
        saveMap.put("uid", Integer.toString(user.getUserId()));
        saveMap.put("cuid", Integer.toString(user.getClientId()));
        saveMap.put("truid", Integer.toString(user.getTrainerId()));
        saveMap.put("token", user.getToken());
        saveMap.put("saveAttempts", "1");
        String mapFileName = "compVideo" + Integer.toString(exerciseId) + "c" + Integer.toString(user.getClientId()); //exercise_id + client id
        saveMap.put("mapFilename", mapFileName);
        fileHelper.writeMapToFile(saveMap, mapFileName);

        fileHelper.addToSavedArrayNoDuplicate(mapFileName, "compVidsLater");

        uploadNonUploadedVideosToServer();

    }

    /**
     * Without a network connection nothing is sent and the queue stays as it is. With one, each
     * queued name gets its own UploadTask, so entries left by earlier failed uploads are retried
     * too.
     */
    private void uploadNonUploadedVideosToServer() {

        if (fileHelper.haveNetworkConnection()) {

            String[] compVidsLater = fileHelper.loadArray("compVidsLater");

            for (int i=0; i<compVidsLater.length; i++) {
                String mapFileName = compVidsLater[i];
                Map<String, String> saveMap = fileHelper.readMapFromFile(mapFileName);
                UploadTask uploadTask = new UploadTask();
                uploadTask.execute(saveMap);
            }

        }

    }


    /**
     * Every map entry, including filePath and token, goes out as a form field, followed by the
     * video as "ptd_upload_file". Only the first response line is returned: an empty reply gives
     * "", and an IOException gives "noInternet".
     */
    private String postToServerWithFile(Map<String, String> saveMap) {

        String response = "";
        String filePath = saveMap.get("filePath");
        File uploadFile = new File(filePath);

        try {
            String charset = "UTF-8";

            MultipartUtility multipart = new MultipartUtility(Constants.serverUrl, charset);

            multipart.addHeaderField("User-Agent", "CodeJava");
            multipart.addHeaderField("Test-Header", "Header-Value");

            for (Map.Entry<String, String> entry : saveMap.entrySet()) {
                String key = entry.getKey();
                String value = String.valueOf(entry.getValue());

                multipart.addFormField(key, value);

            }

            multipart.addFilePart("ptd_upload_file", uploadFile);

            List<String> serverResponse = multipart.finish(); // response from server.
            if (serverResponse.size() > 0) {
                response = serverResponse.get(0);
            }

        } catch (IOException ex) {
            System.err.println(ex);
            response = "noInternet";
        }

        return response;


    }

    /**
     * The dialog is built when the task is constructed, on the UI thread. Progress is only ever
     * reported as 3 and then 100.
     */
    private class AsyncDownloadVideo extends AsyncTask<Map<String, String>, Integer, String> {

        ProgressDialog dialog = new ProgressDialog(mContext);
        String filePath;

        @Override
        protected void onPreExecute() {

            try {
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                dialog.setMax(100);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("Just a moment while the exercise video downloads");
                dialog.setTitle("Downloading");
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialog.setProgress(progress[0]);
        }

        /**
         * filePath is kept in a field so onPostExecute can point the VideoView at the downloaded
         * file. A false return or a thrown exception both yield "prob".
         */
        @Override
        protected String doInBackground(Map<String, String>... args) {

            String result = "noProbs";

            Map<String, String> mapToDownload = args[0];
            String url = mapToDownload.get("url");
            String filename = mapToDownload.get("filename");
            filePath = mapToDownload.get("filePath");

            publishProgress(3);

            try {
                Boolean fileDL = fileHelper.downloadVideoFile(url, filename);
                if (!fileDL) {
                    result = "prob";
                }

            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
                result = "prob";
            }

            publishProgress(100);

            return result;


        }

        /**
         * On "prob" only a toast appears, and exVidOnSD stays false so recording stays blocked. On
         * success, exVidReady is set later by the prepared listener.
         */
        @Override
        protected void onPostExecute(String results) {

            for (Exception e:exceptions) {
                Log.e("Exception", "File write failed: " + e.toString());
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (results.equals("prob")) {

                Toast toast = Toast.makeText(getBaseContext(), "There was a problem downloading the exercise video", Toast.LENGTH_LONG);
                toast.show();

            } else {

                exVidOnSD = true;

                try {
                    exVidView.setVideoURI(Uri.parse(filePath));
                    playExerciseVideo();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PTD", "Play videos after download: " + e.toString());
                }

            }

        }
    }

    /**
     * Keeps its own exceptions list, separate from the activity's, and keeps saveMap so
     * onPostExecute knows which queue entry to remove.
     */
    private class UploadTask extends AsyncTask<Map<String, String>, String, String> {

        Map<String, String> saveMap;
        List<Exception> exceptions = new ArrayList<>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(String... results) {



        }

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            // upload the saved video

            saveMap = maps[0];

            String response = "";

            try {

                response = postToServerWithFile(saveMap);

            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }


            return response;

        }

        /**
         * Any response other than "noInternet" removes the entry, including an empty reply or
         * error text from the server.
         */
        @Override
        protected void onPostExecute(String response) {

            for (Exception e:exceptions) {
                Log.e("Exception", "e6: " + e.toString());
            }

            if (!response.equals("noInternet")) {
                fileHelper.removeFromArray("compVidsLater", saveMap.get("mapFilename"));
            }

        }
    }

    /**
     * From API 23 camera access is a runtime permission. When it is missing, a request is made; if
     * the system reports that no rationale is needed, a dialog is shown as well, and its OK button
     * asks again. When already granted, or below API 23, the camera is opened straight away.
     */
    public void checksCameraPermission() {

        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_REQUEST_CODE);
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

                    showMessageOKCancel("You need to allow camera usage",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(CompVideosRecord.this,
                                            new String[]{Manifest.permission.CAMERA},
                                            MY_REQUEST_CODE);
                                }
                            });

                }

            } else {

                Log.d("MyApp", "Permission granted: taking pic");
                initCamera();

            }
        } else {
            Log.d("MyApp", "Android < 6.0");
            initCamera();

        }

    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * The same code is sent with each camera request and matched in onRequestPermissionsResult.
     */
    static final int MY_REQUEST_CODE = 25;

    /**
     * On a grant the camera opens, and it is attached at once if the surface already exists;
     * otherwise surfaceCreated attaches it later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // MY_REQUEST_CODE is the request code used for the camera permission.

        switch (requestCode) {
            case MY_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initCamera();
                    // The surface may already be there: show the camera on it
                    if (createdSurfaceHolder != null) {
                        cameraCompleteSetup();
                    }
                } else {
                    Toast.makeText(this, "You did not allow camera usage :(", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * The action bar, overflow icon and background image are all styled through CustomColors.
     */
    public void setColors() {
        ActionBar actionBar = getSupportActionBar();
        colors.updateActionBar(actionBar);
        colors.setOverflowButtonColor(this);
        ViewGroup compVidsRecordLayout = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(compVidsRecordLayout);

    }


}
