/*
 * Tests the result screen's playback and sharing against Robolectric's shadow media player. Setup
 * registers the clip's real length and captures the shadow of the player the activity creates. It
 * then builds the activity with the exported path, fires the surface callbacks and idles so
 * playback starts. Tests then drive buttons, taps and seek-bar touches and check player state, the
 * play/pause icon and the intents sent.
 */
package com.fendenia.SmoothActionCamSlowmo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoResultActivityTest {

    private File clip;
    private ShadowMediaPlayer media;
    private ActivityController<VideoResultActivity> controller;
    private VideoResultActivity result;

    /** The device's part: the clip plays for its real length, and the window's surfaces get created. */
    static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates a copy, so a callback that adds or removes callbacks while running does not
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
    }

    static int playsForItsLength(File clip) throws Exception {
        String seconds = Host.run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", clip.getPath()).trim();
        // ffprobe gives seconds, truncated here to whole milliseconds; the zero after them is the
        // shadow player's preparation delay, so preparing completes at once.
        int millis = (int) (Double.parseDouble(seconds) * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return millis;
    }

    @Before
    public void setUp() throws Exception {
        Host.device();
        clip = Host.clip("result.mp4", "640x360", 30, 3, true);
        playsForItsLength(clip);
        // Set before the activity is built, or the player it creates would not be captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        controller = Robolectric.buildActivity(VideoResultActivity.class,
                new Intent().putExtra("exportedVideo", clip.getPath())).setup();
        result = controller.get();
        surfaceCreated(result.findViewById(R.id.videoView));
        // The surface callbacks and this short idle let the player start.
        Host.idle(10);
    }

    private int icon() {
        // The resource id the button's drawable was made from, compared with the play and pause
        // icons.
        return shadowOf(((ImageButton) result.findViewById(R.id.btnPlayPause)).getDrawable()).getCreatedFromResId();
    }

    private void touch(View view, int action, float x) {
        // One event at the given x and mid-height, with down time and event time both now.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void playsWhenReadyAndTheSeekBarFollowsAndSeeks() {
        assertTrue(media.isReallyPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        assertEquals("00:03", ((TextView) result.findViewById(R.id.player_duration)).getText().toString());
        SeekBar seekBar = result.findViewById(R.id.player_seekbar);
        // Within 50 ms of 3000, since the probed duration need not be exactly three seconds.
        assertEquals(3000, seekBar.getMax(), 50);
        assertEquals(R.drawable.ic_pause_white_18dp, icon());

        Host.idle(500);
        assertEquals(500, seekBar.getProgress(), 60);

        // A drag seeks, and the position updates leave the bar to the finger until it lets go.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() * 0.8f);
        touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 0.75f);
        int dragged = seekBar.getProgress();
        // 75% of roughly 3000 is about 2250, clearing 1800.
        assertTrue(dragged > 1800);
        Host.idle(200);
        assertEquals(dragged, seekBar.getProgress());
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() * 0.75f);
        Host.idle(200);
        // The seek took effect at the move: playback ran through both 200 ms idles, so the bar now
        // shows about 400 ms past the dragged point.
        assertEquals(dragged + 400, seekBar.getProgress(), 120);
    }

    @Test
    public void buttonAndTapPauseAndResumeWithTheIcon() {
        result.findViewById(R.id.btnPlayPause).performClick();
        assertFalse(media.isReallyPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_18dp, icon());
        result.findViewById(R.id.videoView).performClick();
        assertTrue(media.isReallyPlaying());
        assertEquals(R.drawable.ic_pause_white_18dp, icon());
        result.findViewById(R.id.videoView).performClick();
        assertFalse(media.isReallyPlaying());
    }

    @Test
    public void atTheEndItPausesAtTheStartWithThePlayIcon() {
        // Idling past the 3 s length lets the clip finish; the test then expects a pause at
        // position 1 and the play icon.
        Host.idle(3500);
        assertFalse(media.isReallyPlaying());
        assertEquals(1, media.getCurrentPositionRaw());
        assertEquals(R.drawable.ic_play_arrow_white_18dp, icon());
    }

    @Test
    public void eachShareButtonSendsTheVideo() {
        Uri video = Uri.fromFile(clip);
        int[] buttons = {R.id.btnMessenger, R.id.btnFacebook, R.id.btnInstagram, R.id.btnShare, R.id.btnOther};
        String[] packages = {"com.facebook.orca", "com.facebook.katana", "com.instagram.android", null, null};
        for (int i = 0; i < buttons.length; i++) {
            result.findViewById(buttons[i]).performClick();
            Intent sent = shadowOf(result).getNextStartedActivity();
            // The two generic buttons wrap the send intent in a chooser that holds it as
            // EXTRA_INTENT; the other three target one app package each.
            if (packages[i] == null) {
                assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(packages[i], sent.getPackage());
            assertEquals(video, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void saveToGalleryCopiesTheVideoWhereTheGalleryLooks() throws Exception {
        result.findViewById(R.id.btnSaveToGallery).performClick();
        // The copy keeps the exported file's name in the public Movies folder, must match byte for
        // byte, and its path must have reached the media scanner.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "result.mp4");
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(copy.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getPath()));
        assertEquals("Saved to gallery.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitClosesTheScreen() {
        result.findViewById(R.id.btnExit).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void leavingPausesAndClosingReleases() {
        controller.pause();
        // Pausing the screen pauses the player; stopping and destroying it releases the player,
        // leaving it in END.
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        controller.stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, media.getState());
    }
}
