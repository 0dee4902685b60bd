/*
 * Robolectric tests of VideoEditor2Activity opened on a VideoMeta built from a 6 s, 60 fps,
 * 640x360 clip with sound, made by ffmpeg. The editor keeps a list of time ranges in
 * editor.video.ranges. Splitting, cutting, undo and speed changes act on that list, and the
 * timeline blocks, duration text and seek bar follow it. The timeline and seek bar stay in step at
 * 100 px of scroll per second of preview, and either one seeks the player. Every MediaPlayer
 * created is recorded, so players.get(0) is the editor's player and the last one is a dialog's
 * preview.
 */
package com.fendenia.SmoothActionCamSlowmo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import media.TimeRange;
import meta.VideoMeta;

@RunWith(RobolectricTestRunner.class)
public class VideoEditor2ActivityTest {

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private VideoEditor2Activity editor;
    private HorizontalScrollView timeline;
    private SeekBar seekBar;

    /** What the host hands the editor: the clip's path, its length as the device plays it, and its facts from ffprobe. */
    static VideoMeta meta(File clip) throws Exception {
        VideoMeta meta = new VideoMeta();
        meta.path = clip.getPath();
        meta.durationMillis = VideoResultActivityTest.playsForItsLength(clip);
        // ffprobe prints one CSV line such as 640,360,60/1; splitting at commas and slashes gives
        // 640, 360, 60 and 1, so the frame rate is 60 / 1.
        String[] video = Host.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height,r_frame_rate",
                "-of", "csv=p=0", clip.getPath()).trim().split("[,/]");
        meta.resolution = new int[]{Integer.parseInt(video[0]), Integer.parseInt(video[1])};
        meta.fps = Float.parseFloat(video[2]) / Float.parseFloat(video[3]);
        // A square picture counts as landscape.
        meta.isLandscape = meta.resolution[0] >= meta.resolution[1];
        // ffprobe prints one index per audio stream, so blank output means no sound.
        meta.hasAudio = !Host.run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=index", "-of", "csv=p=0", clip.getPath()).isBlank();
        return meta;
    }

    @Before
    public void setUp() throws Exception {
        Host.device();
        // Registered before the activity is built so the editor's own player lands first in the
        // list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent start = new Intent().putExtra("videoMeta", meta(Host.clip("clip.mp4", "640x360", 60, 6, true)));
        editor = Robolectric.buildActivity(VideoEditor2Activity.class, start).setup().get();
        VideoResultActivityTest.surfaceCreated(editor.findViewById(R.id.playerSurfaceView));
        Host.idle(10);
        timeline = editor.findViewById(R.id.timelineScroll);
        seekBar = editor.findViewById(R.id.playerSeekBar);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
    }

    private LinearLayout blocks() {
        return editor.findViewById(R.id.timelineVideoLayout);
    }

    private String duration() {
        return ((TextView) editor.findViewById(R.id.durationText)).getText().toString();
    }

    /**
     * Dispatches one event at (10, 10); DOWN and UP bracket the time a finger holds the timeline.
     */
    private void touch(int action) {
        timeline.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    @Test
    public void playsWithTimelineAndSeekBarFollowingAndSeekingByEither() {
        assertEquals(1, blocks().getChildCount());
        // There is one block for the single range, and the seek bar's maximum is the clip length
        // in milliseconds.
        assertEquals(598, blocks().getChildAt(0).getLayoutParams().width);
        assertEquals("00:06", duration());
        assertEquals(6000, seekBar.getMax());

        click(R.id.playButton);
        assertTrue(players.get(0).isReallyPlaying());
        ImageButton play = editor.findViewById(R.id.playButton);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        Host.idle(1000);
        // After one second of playing there are about 1000 ms of progress and 100 px of scroll,
        // within the given tolerances.
        assertEquals(1000, seekBar.getProgress(), 60);
        assertEquals(100, timeline.getScrollX(), 6);

        // A finger on the timeline seeks there, and the playing position does not pull it back.
        touch(MotionEvent.ACTION_DOWN);
        timeline.scrollTo(300, 0);
        Host.idle(0);
        // Holding the timeline and scrolling to 300 px seeks the player to 3000 ms at once.
        assertEquals(3000, players.get(0).getCurrentPositionRaw());
        assertEquals(3000, seekBar.getProgress());
        Host.idle(500);
        assertEquals(300, timeline.getScrollX());
        assertEquals(3500, seekBar.getProgress(), 60);
        touch(MotionEvent.ACTION_UP);

        click(R.id.playButton);
        assertFalse(players.get(0).isReallyPlaying());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        // The seek bar seeks and scrolls the timeline along.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        Host.idle(0);
        assertEquals(5000, players.get(0).getCurrentPositionRaw());
        assertEquals(500, timeline.getScrollX());
    }

    @Test
    public void splitCutRightAndUndo() {
        // 200 px is 2 s, so the split gives ranges 0-2 s and 2-6 s.
        timeline.scrollTo(200, 0);
        click(R.id.btnClipSplit);
        assertEquals(2, editor.video.ranges.size());
        assertEquals(2, blocks().getChildCount());
        click(R.id.btnClipSplit);
        assertEquals("a split at a range edge is refused", 2, editor.video.ranges.size());

        // A split at 4 s makes three ranges; Cut Right at 3 s then leaves 0-2 s and 4-6 s, four
        // seconds in all.
        timeline.scrollTo(400, 0);
        click(R.id.btnClipSplit);
        timeline.scrollTo(300, 0);
        click(R.id.btnCutRight);
        assertEquals(2, editor.video.ranges.size());
        assertEquals(4000, editor.video.ranges.get(1).start);
        assertEquals("00:04", duration());

        // The preview plays the ranges that are left: after 0-2 s comes 4-6 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1900, true);
        click(R.id.playButton);
        Host.idle(300);
        assertEquals(4200, players.get(0).getCurrentPositionRaw(), 100);
        assertEquals(2200, seekBar.getProgress(), 100);
        click(R.id.playButton);

        // Undo steps back one edit at a time: the cut, then the two splits. The refused split left
        // no step, so the fourth undo changes nothing.
        click(R.id.btnUndo);
        assertEquals(3, editor.video.ranges.size());
        assertEquals(3, blocks().getChildCount());
        click(R.id.btnUndo);
        click(R.id.btnUndo);
        assertEquals(1, editor.video.ranges.size());
        click(R.id.btnUndo);
        assertEquals(1, editor.video.ranges.size());

        // With a single range left, Cut Right keeps it.
        click(R.id.btnCutRight);
        assertEquals("the last range stays", 1, editor.video.ranges.size());
    }

    /**
     * Opens the speed dialog and moves its slider to the given position out of 100; the dialog is
     * left open for the caller to confirm or dismiss.
     */
    private AlertDialog speedDialog(int progress) {
        click(R.id.btnChangeSpeed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.speedSlider)).setProgress(progress);
        return dialog;
    }

    @Test
    public void changeSpeedPreviewsAndAppliesOrLeavesTheRange() {
        // Slider position 7 gives 0.25x, as the assertions below show.
        AlertDialog dialog = speedDialog(7);
        assertEquals("Video Speed", ((TextView) dialog.findViewById(R.id.speedDialogTitle)).getText().toString());
        assertEquals(100, ((SeekBar) dialog.findViewById(R.id.speedSlider)).getMax());
        // Once its surface is reported, the preview player is the newest one created.
        VideoResultActivityTest.surfaceCreated(dialog.findViewById(R.id.speedPreview));
        ShadowMediaPlayer preview = players.get(players.size() - 1);
        dialog.findViewById(R.id.speedPreview).performClick();
        assertTrue(preview.isReallyPlaying());
        dialog.findViewById(R.id.speedPreview).performClick();
        assertFalse(preview.isReallyPlaying());

        // Confirming sets 0.25x on the range, so 6 s now plays for 24 s, and the preview player
        // ends in the END state.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(10);
        TimeRange range = editor.video.ranges.get(0);
        assertEquals(0.25f, range.speed, 0);
        assertEquals("00:24", duration());
        assertEquals("0.25x", ((TextView) blocks().getChildAt(0)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.END, preview.getState());

        // Cancelling with the slider at 100 and dismissing with it at 0 both leave the speed as it
        // was.
        speedDialog(100).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(10);
        speedDialog(0).cancel();
        Host.idle(10);
        assertEquals(0.25f, editor.video.ranges.get(0).speed, 0);
        assertEquals("00:24", duration());
    }

    @Test
    public void clipEditOverlayClosesWithBack() {
        // Back with no overlay open does not close the editor.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        click(R.id.btnClipEdit);
        Host.idle(10);
        // Clip Edit puts one view in the fragment container, labelled with the clip's name; Back
        // then removes that view instead of leaving the editor.
        ViewGroup overlay = editor.findViewById(R.id.fragment_container);
        assertEquals(1, overlay.getChildCount());
        assertTrue(((TextView) overlay.findViewById(R.id.clipName)).getText().toString().startsWith("clip.mp4"));
        editor.onBackPressed();
        Host.idle(10);
        assertEquals(0, overlay.getChildCount());
    }

    @Test
    public void refusesToStartWithoutVideoMeta() {
        // Without a videoMeta extra, creating the activity throws.
        assertThrows(InvalidParameterException.class, () -> Robolectric.buildActivity(VideoEditor2Activity.class, new Intent()).setup());
    }
}
