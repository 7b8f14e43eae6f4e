package com.taldarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.VideoView;

import com.taldarel.stubs.BackendStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

public class CompVideoJobsTest extends JobTest {

    private final byte[] recording = "frames the camera took".getBytes();

    @Before
    public void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** Opens the phase and taps the first card's video item, giving the screen it starts. */
    private Intent tapVideoItemOfFirstCard() throws Exception {
        ShowProgram phase = openProgram();
        ExerciseView card = ProgramJobsTest.card(phase, 0);
        ((Toolbar) card.findViewById(R.id.resultsToolbar)).getMenu().performIdentifierAction(R.id.videoToggle, 0);
        return waitForStartedActivity();
    }

    private static void prepared(VideoView video) {
        shadowOf(video).getOnPreparedListener().onPrepared(null);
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
        assertEquals("10", ((TextView) record.findViewById(R.id.timerText)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        MediaRecorder recorder = ReflectionHelpers.getField(record, "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        try (FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
            out.write(recording);
        }
        shadowOf(exercise).getOnCompletionListener().onCompletion(null);

        assertEquals(CompVideosPlay.class.getName(), waitForStartedActivity().getComponent().getClassName());
        File kept = new File(app.getExternalFilesDir(null), "PTDCompVideos/compVideo1c21.mp4");
        assertArrayEquals(recording, Files.readAllBytes(kept.toPath()));
        waitFor(() -> BackendStandIn.uploads().keySet().stream().anyMatch(n -> n.startsWith("comp21_1_")));
        for (Map.Entry<String, byte[]> upload : BackendStandIn.uploads().entrySet())
            if (upload.getKey().startsWith("comp21_1_")) assertArrayEquals(recording, upload.getValue());
    }

    @Test
    public void aRecordingPlaysBesideTheExerciseVideo() throws Exception {
        File kept = new File(app.getExternalFilesDir(null), "PTDCompVideos/compVideo1c21.mp4");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), recording);
        Intent started = tapVideoItemOfFirstCard();
        assertEquals(CompVideosPlay.class.getName(), started.getComponent().getClassName());
        CompVideosPlay play = Robolectric.buildActivity(CompVideosPlay.class, started).setup().get();
        VideoView exercise = play.findViewById(R.id.exVidView), own = play.findViewById(R.id.recVidView);
        waitFor(() -> shadowOf(exercise).getVideoURIString() != null);
        assertTrue(new File(app.getExternalFilesDir(null), "PTDVideos/vd1mlow.mp4").isFile());
        assertEquals(kept.getPath(), shadowOf(own).getVideoPath());

        prepared(exercise);
        prepared(own);
        assertEquals(ShadowVideoView.START, shadowOf(exercise).getCurrentVideoState());
        assertEquals(ShadowVideoView.START, shadowOf(own).getCurrentVideoState());
    }
}
