/*
 * Exercises the screens opened from an exercise card's video item: recording a comparison video
 * beside the exercise video, and playing one back. Tests open the program through inherited
 * helpers and build the screen from the started intent. They fire the video, surface and
 * permission callbacks by hand and write the recording's bytes themselves, because Robolectric's
 * camera and recorder capture nothing. The test then checks where the recording is kept, uploaded
 * or queued. recordScreen, leaveAndReturn and waitForAsyncTasks assemble the steps the tests
 * share, in the order the screen needs them.
 */
package com.taldarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.taldarel.stubs.BackendStandIn;
import com.taldarel.support.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CompVideoJobsTest extends JobTest {

    /**
     * Bytes written to the recorder's output file; the tests check that these same bytes are kept
     * and uploaded.
     */
    private final byte[] recording = "frames the camera took".getBytes();

    /**
     * Camera 0 is registered as front-facing before each test, so the record screen has a camera
     * to open.
     */
    @Before
    public void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** Opens the phase and taps the first card's video item, giving the screen it starts. */
    private Intent tapVideoItemOfFirstCard() throws Exception {
        ShowProgram phase = openProgram();
        // The first card of the opened program, found through ProgramJobsTest's helper.
        ExerciseView card = ProgramJobsTest.card(phase, 0);
        ((Toolbar) card.findViewById(R.id.resultsToolbar)).getMenu().performIdentifierAction(R.id.videoToggle, 0);
        return waitForStartedActivity();
    }

    private static void prepared(VideoView video) {
        // Calls the prepared listener as if the media had loaded; a null player is passed.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
    }

    /** Opens the record screen from the first card, its exercise video downloaded and prepared. */
    private ActivityController<CompVideosRecord> recordScreen() throws Exception {
        ActivityController<CompVideosRecord> screen = Robolectric.buildActivity(CompVideosRecord.class, tapVideoItemOfFirstCard()).setup();
        VideoView exercise = screen.get().findViewById(R.id.exVidView);
        // The exercise video is set on the view only after it has been downloaded, so the test
        // waits for its URI.
        waitFor(() -> shadowOf(exercise).getVideoURIString() != null);
        prepared(exercise);
        return screen;
    }

    private static void tapRecord(CompVideosRecord record) {
        ((Toolbar) record.findViewById(R.id.compVidPlayToolbar)).getMenu().performIdentifierAction(R.id.rec_comp_vid, 0);
    }

    private static SurfaceHolder surface(CompVideosRecord record) {
        return ((SurfaceView) record.findViewById(R.id.recordSurfaceView)).getHolder();
    }

    /** The user leaves the screen, which loses its surface, and comes back to it. */
    private static void leaveAndReturn(ActivityController<CompVideosRecord> screen, long secondsAway) {
        // The activity lifecycle is driven first, and then the surface callbacks are called by
        // hand, as the platform would.
        screen.pause().stop();
        screen.get().surfaceDestroyed(surface(screen.get()));
        // Main-looper time passes while the screen is away, so any countdown timer posted there
        // fires meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsAway));
        screen.restart().resume();
        screen.get().surfaceCreated(surface(screen.get()));
    }

    /** Waits until the AsyncTasks started so far have run, then runs their results on the main looper. */
    private static void waitForAsyncTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in the order they were queued, so this latch opens only
        // after every AsyncTask queued before it with execute().
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Idling then delivers the tasks' results posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordingBesideTheExerciseVideoUploadsIt() throws Exception {
        Intent started = tapVideoItemOfFirstCard();
        assertEquals(CompVideosRecord.class.getName(), started.getComponent().getClassName());
        CompVideosRecord record = Robolectric.buildActivity(CompVideosRecord.class, started).setup().get();
        assertEquals(Color.parseColor("#1f3a5f"), actionBarColor(record));
        VideoView exercise = record.findViewById(R.id.exVidView);
        waitFor(() -> shadowOf(exercise).getVideoURIString() != null);
        prepared(exercise);

        ((Toolbar) record.findViewById(R.id.compVidPlayToolbar)).getMenu().performIdentifierAction(R.id.rec_comp_vid, 0);
        // Tapping record starts a countdown that shows 10 first.
        assertEquals("10", ((TextView) record.findViewById(R.id.timerText)).getText().toString());
        // Eleven seconds on, the countdown has ended and the recorder is recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        MediaRecorder recorder = ReflectionHelpers.getField(record, "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        try (FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
            out.write(recording);
        }
        // The end of the exercise video stops the recording and opens the play screen.
        shadowOf(exercise).getOnCompletionListener().onCompletion(null);

        assertEquals(CompVideosPlay.class.getName(), waitForStartedActivity().getComponent().getClassName());
        // The recording is kept in PTDCompVideos as compVideo1c21.mp4.
        File kept = new File(app.getExternalFilesDir(null), "PTDCompVideos/compVideo1c21.mp4");
        assertArrayEquals(recording, Files.readAllBytes(kept.toPath()));
        // The upload's name begins with comp21_1_, and every upload with that prefix must carry
        // the recorded bytes.
        waitFor(() -> BackendStandIn.uploads().keySet().stream().anyMatch(n -> n.startsWith("comp21_1_")));
        for (Map.Entry<String, byte[]> upload : BackendStandIn.uploads().entrySet())
            if (upload.getKey().startsWith("comp21_1_")) assertArrayEquals(recording, upload.getValue());
    }

    @Test
    public void aRecordingWhoseUploadFailsStaysQueuedForLater() throws Exception {
        CompVideosRecord record = recordScreen().get();
        tapRecord(record);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        MediaRecorder recorder = ReflectionHelpers.getField(record, "mMediaRecorder");
        try (FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
            out.write(recording);
        }
        // The network drops: requests go through a proxy that is not there
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(unreachable());
        try {
            // The completion starts the upload, which fails because every request now goes to the
            // proxy that is not there.
            shadowOf((VideoView) record.findViewById(R.id.exVidView)).getOnCompletionListener().onCompletion(null);
            waitForAsyncTasks();
        } finally {
            ProxySelector.setDefault(proxies);
        }
        // The queue entry is the file name without its .mp4.
        assertArrayEquals(new String[]{"compVideo1c21"}, new FileHelper(app).loadArray("compVidsLater"));
    }

    @Test
    public void recordingWorksAgainAfterTheScreenComesBack() throws Exception {
        ActivityController<CompVideosRecord> screen = recordScreen();
        CompVideosRecord record = screen.get();
        // The surface is created by hand, since the screen does not get it by itself under the
        // test.
        record.surfaceCreated(surface(record));

        // The countdown ends while the user is away
        tapRecord(record);
        leaveAndReturn(screen, 11);
        // After the return, the camera is previewing again on the screen's own surface.
        Camera camera = ReflectionHelpers.getField(record, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(surface(record), shadowOf(camera).getPreviewDisplay());
        tapRecord(record);
        // The timer is shown again, so a new countdown started after the first one finished while
        // the screen was away.
        assertEquals(View.VISIBLE, record.findViewById(R.id.timerLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        MediaRecorder recorder = ReflectionHelpers.getField(record, "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());

        // The user leaves while recording
        leaveAndReturn(screen, 1);
        tapRecord(record);
        // Recording can start again after leaving mid-recording.
        assertEquals(View.VISIBLE, record.findViewById(R.id.timerLayout).getVisibility());
    }

    @Test
    public void grantingTheCameraShowsItOnTheSurface() throws Exception {
        // Denied first, so the screen has to ask for the camera before it can open it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CompVideosRecord record = Robolectric.buildActivity(CompVideosRecord.class, tapVideoItemOfFirstCard()).setup().get();
        record.surfaceCreated(surface(record));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is delivered by hand with the screen's own request code.
        record.onRequestPermissionsResult(CompVideosRecord.MY_REQUEST_CODE, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Camera camera = ReflectionHelpers.getField(record, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(surface(record), shadowOf(camera).getPreviewDisplay());
    }

    @Test
    public void aRecordingPlaysBesideTheExerciseVideo() throws Exception {
        // A recording already on disk makes the card's video item open the play screen instead of
        // the record screen.
        File kept = new File(app.getExternalFilesDir(null), "PTDCompVideos/compVideo1c21.mp4");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), recording);
        Intent started = tapVideoItemOfFirstCard();
        assertEquals(CompVideosPlay.class.getName(), started.getComponent().getClassName());
        CompVideosPlay play = Robolectric.buildActivity(CompVideosPlay.class, started).setup().get();
        VideoView exercise = play.findViewById(R.id.exVidView), own = play.findViewById(R.id.recVidView);
        waitFor(() -> shadowOf(exercise).getVideoURIString() != null);
        // The exercise video is downloaded to PTDVideos as vd1mlow.mp4 before it is played.
        assertTrue(new File(app.getExternalFilesDir(null), "PTDVideos/vd1mlow.mp4").isFile());
        // The user's own video is played from the kept file's path.
        assertEquals(kept.getPath(), shadowOf(own).getVideoPath());

        prepared(exercise);
        prepared(own);
        // Once both are prepared, both videos are started.
        assertEquals(ShadowVideoView.START, shadowOf(exercise).getCurrentVideoState());
        assertEquals(ShadowVideoView.START, shadowOf(own).getCurrentVideoState());
    }
}
