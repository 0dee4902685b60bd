/*
 * Robolectric tests of VideoEditorProfActivity, opened with a path extra on a 6 s, 60 fps clip
 * with sound. The seek bar counts preview milliseconds, in which each part plays at its own speed:
 * the clip opens as one part at 0.5x, so the maximum is 12000 ms. Parts are made and changed
 * through split, merge, delete, clear, undo and the speed list. The tests then read the part
 * label, the timeline's children and the seek bar's maximum. The first two MediaPlayers created
 * are checked as the start and end sounds, and private fields are read by reflection.
 */
package com.fendenia.SmoothActionCamSlowmo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendenia.SmoothActionCamSlowmo.tools.EditableVideo;
import com.fendenia.SmoothActionCamSlowmo.tools.FrameLibrary.FrameLoaderWorkerThread;
import com.fendenia.SmoothActionCamSlowmo.tools.VideoEditor;
import com.fendenia.SmoothActionCamSlowmo.tools.VideoPartView;
import com.fendenia.SmoothActionCamSlowmo.tools.VideoPlayerInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import wseemann.media.FFmpegMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorProfActivityTest {

    /**
     * Kept so the activity can be paused, stopped and destroyed; open does this to the previous
     * activity first, and tearDown does it after each test.
     */
    private ActivityController<VideoEditorProfActivity> controller;
    private VideoEditorProfActivity editor;
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.device();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        open(Host.clip("clip60.mp4", "320x180", 60, 6, true).getPath());
    }

    @After
    public void tearDown() {
        // Null when a test already destroyed the activity or left it finished.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void open(String path) {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(VideoEditorProfActivity.class,
                new Intent().putExtra("path", path)).setup();
        editor = controller.get();
    }

    private SeekBar seekBar() {
        return editor.findViewById(R.id.seek_position);
    }

    private String section() {
        return ((TextView) editor.findViewById(R.id.lbl_section)).getText().toString();
    }

    private LinearLayout timeline() {
        return editor.findViewById(R.id.timeline);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
    }

    /**
     * Acts like a drag on the seek bar: start tracking marks it busy, the progress is set and
     * reported as coming from the user, and stop tracking clears busy. Positions are in preview
     * milliseconds.
     */
    private void seek(int previewMillis) {
        SeekBar seekBar = seekBar();
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        assertTrue(editor.isVideoSeekBarBusy());
        seekBar.setProgress(previewMillis);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, previewMillis, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertFalse(editor.isVideoSeekBarBusy());
    }

    private void pause() {
        // The still frame is visible only while paused, so play is clicked only when the video is
        // playing.
        if (editor.findViewById(R.id.img_frame).getVisibility() != ImageView.VISIBLE) click(R.id.btn_play);
    }

    private void chooseSpeed(int item) {
        click(R.id.btn_speed);
        // Item positions, as the assertions show: item 1 gives 0.25x and item 4 gives 1x.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.idle(10);
    }

    /** Runs the looper at least that long; returns how long the clock ran (an animation may run it on). */
    private static long played(long millis) {
        long start = SystemClock.uptimeMillis();
        Host.idle(millis);
        return SystemClock.uptimeMillis() - start;
    }

    /**
     * getDeclaredField sees only fields declared in the owner's own class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void openedClipPlaysAtItsSlowSpeedAndSeeks() {
        assertEquals("Part 1/1: 0.5x", section());
        assertEquals(12000, seekBar().getMax());
        int opened = seekBar().getProgress();
        // The clip plays as soon as it opens, so progress grows with the clock, within 80 ms.
        assertEquals(opened + played(1000), seekBar().getProgress(), 80);

        click(R.id.btn_play);
        // Pausing shows the player UI and holds the progress.
        assertEquals(ImageView.VISIBLE, editor.findViewById(R.id.img_player_ui).getVisibility());
        int paused = seekBar().getProgress();
        Host.idle(1000);
        assertEquals(paused, seekBar().getProgress());

        // 6000 ms of preview is 3 s of the clip at 0.5x; play resumes from there.
        seek(6000);
        click(R.id.btn_play);
        int resumed = seekBar().getProgress();
        assertEquals(6000, resumed, 100);
        assertEquals(resumed + played(400), seekBar().getProgress(), 80);

        // Seeking while playing goes on playing from the new position.
        for (int to : new int[]{2000, 9000}) {
            seek(to);
            assertEquals(to + played(400), seekBar().getProgress(), 80);
        }
    }

    @Test
    public void timelineShowsFramesOfEachPart() throws Exception {
        pause();
        // 4000 ms of preview is 2 s into the clip, and the split leaves the position in part 2.
        seek(4000);
        click(R.id.btn_split);
        assertEquals(2, timeline().getChildCount());
        assertTrue(timeline().getChildAt(0) instanceof VideoPartView);
        assertEquals("Part 2/2: 0.5x", section());

        ImageView thumbnail = (ImageView) ((LinearLayout) timeline().getChildAt(1)).getChildAt(0);
        // Thumbnails arrive asynchronously, so the test waits up to 20 s for the second part's
        // first thumbnail to reach its width.
        Host.await(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 213, 20000);
    }

    @Test
    public void partsPlayInTurnWithTheirSoundsAndSpeeds() {
        pause();
        seek(4000);
        click(R.id.btn_split);
        // Part 2 (2-6 s) is set to 0.25x and part 1 (0-2 s) to 1x: 2000 ms plus 4 s / 0.25 = 16000
        // ms.
        chooseSpeed(1);
        seek(0);
        chooseSpeed(4);
        assertEquals(2000 + 16000, seekBar().getMax());

        ShadowMediaPlayer start = sounds.get(0);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, start.getState());
        // Playing from 0, after 2200 ms part 2 is playing and the start sound has begun; 4000 ms
        // later the position is about 6200.
        click(R.id.btn_play);
        Host.idle(2200);
        assertEquals("Part 2/2: 0.25x", section());
        assertEquals(ShadowMediaPlayer.State.STARTED, start.getState());
        Host.idle(4000);
        assertEquals(6200, seekBar().getProgress(), 120);

        ShadowMediaPlayer end = sounds.get(1);
        // The end sound starts between about 15800 and 16200 ms of preview, roughly two seconds
        // before part 2 ends at 18000.
        Host.idle(9600);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, end.getState());
        Host.idle(400);
        assertEquals(ShadowMediaPlayer.State.STARTED, end.getState());

        // At about 18400 ms playback has wrapped round to part 1, so the position is under 1000.
        Host.idle(2200);
        assertEquals("Part 1/2: 1x", section());
        assertTrue(seekBar().getProgress() < 1000);
    }

    @Test
    public void editsFollowTheRules() {
        pause();
        // Deleting the only part does nothing and records no undo step.
        click(R.id.btn_delete);
        assertEquals(1, timeline().getChildCount());
        assertFalse(editor.findViewById(R.id.btn_undo).isEnabled());

        // Splits at 4000 and 8000 ms (2 s and 4 s of the clip) make three parts; merging at the
        // third part leaves two, with the position in the merged 2-6 s part.
        seek(4000);
        click(R.id.btn_split);
        seek(8000);
        click(R.id.btn_split);
        assertEquals(3, timeline().getChildCount());
        click(R.id.btn_merge);
        assertEquals(2, timeline().getChildCount());
        assertEquals("Part 2/2: 0.5x", section());

        // Deleting the merged 2-6 s part leaves 2 s at 0.5x, so the maximum is 4000 ms.
        click(R.id.btn_delete);
        assertEquals(1, timeline().getChildCount());
        assertEquals(4000, seekBar().getMax());

        click(R.id.btn_undo);
        assertEquals(2, timeline().getChildCount());
        assertEquals(12000, seekBar().getMax());

        // Clear goes back to one part at 1x, 6000 ms.
        click(R.id.btn_clear);
        assertEquals(1, timeline().getChildCount());
        assertEquals("Part 1/1: 1x", section());
        assertEquals(6000, seekBar().getMax());
        // Four undos unwind the clear, the merge and both splits, since the undone delete no
        // longer counts as a step; this leaves one part at 0.5x with undo disabled.
        click(R.id.btn_undo);
        click(R.id.btn_undo);
        click(R.id.btn_undo);
        click(R.id.btn_undo);
        assertFalse(editor.findViewById(R.id.btn_undo).isEnabled());
        assertEquals(1, timeline().getChildCount());
        assertEquals(12000, seekBar().getMax());
    }

    @Test
    public void editWhilePausedShowsThePositionAndItsFrame() throws Exception {
        pause();
        seek(4000);
        click(R.id.btn_split);
        seek(2000);
        // video is read again after each click, so the mapping uses the editor's current object.
        VideoPlayerInterface player = (VideoPlayerInterface) field(editor, "player");
        ImageView still = editor.findViewById(R.id.img_frame);
        FFmpegMediaMetadataRetriever clip = new FFmpegMediaMetadataRetriever();
        clip.setDataSource(editor.getIntent().getStringExtra("path"));
        for (int id : new int[]{R.id.btn_delete, R.id.btn_undo, R.id.btn_clear}) {
            click(id);
            EditableVideo video = (EditableVideo) field(editor, "video");
            // After each edit, the seek bar must show the player's clip time mapped to preview
            // time. The still frame must also equal the frame FFmpegMediaMetadataRetriever decodes
            // there: the time is in microseconds (milliseconds times 1000), taken at the next sync
            // frame and scaled to 1280x720.
            assertEquals(VideoEditor.FromWholeClipToPreviewPosition(video, player.GetFileTime()), seekBar().getProgress());
            Bitmap frame = clip.getScaledFrameAtTime(player.GetFileTime() * 1000, FFmpegMediaMetadataRetriever.OPTION_NEXT_SYNC, 1280, 720);
            Host.await(() -> still.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) still.getDrawable()).getBitmap().sameAs(frame), 20000);
        }
    }

    @Test
    public void hintsOnFirstStartAndForChoppySlowMotion() throws Exception {
        // The first open shows a hint about splitting; after reset, opening again shows none.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Split"));
        ShadowToast.reset();
        open(Host.clip("clip90.mp4", "320x180", 90, 1, false).getPath());
        assertNull(ShadowToast.getLatestToast());
        // A 90 fps clip opens at 0.33x, where the 60 fps clip opened at 0.5x; both come to about
        // 30 frames per second of playback.
        assertEquals("Part 1/1: 0.33x", section());

        // Item 2 brings no hint, while item 1 (0.25x) plays 90 fps as 22.5 and brings the choppy
        // hint.
        chooseSpeed(2);
        assertNull(ShadowToast.getLatestToast());
        chooseSpeed(1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("choppy"));
    }

    @Test
    public void unreadableFileClosesTheEditorForTheStartScreen() throws Exception {
        // A text file named .mp4 and a null path both make the editor finish and set the flag that
        // LaunchActivity turns into its error dialog.
        File notAVideo = new File(editor.getCacheDir(), "notes.mp4");
        java.nio.file.Files.write(notAVideo.toPath(), "hello".getBytes());
        for (String path : new String[]{notAVideo.getPath(), null}) {
            LaunchActivity.unsuportedFile = false;
            open(path);
            assertTrue(editor.isFinishing());
            assertTrue(LaunchActivity.unsuportedFile);
        }
        // The editor has already finished, so tearDown skips it.
        controller = null;
    }

    @Test
    public void leavingPausesAndClosingReleases() throws Exception {
        // Pausing through the lifecycle stops the position and shows the play icon.
        controller.pause();
        int position = seekBar().getProgress();
        Host.idle(1000);
        assertEquals(position, seekBar().getProgress());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(((ImageButton) editor.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId());

        // Destroying the activity sets the player's mMediaPlayer field to null, and every frame
        // loader thread must end within 5 s.
        Object player = field(editor, "player");
        controller.stop().destroy();
        controller = null;
        assertNull(field(player, "mMediaPlayer"));
        Host.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof FrameLoaderWorkerThread), 5000);
    }
}
