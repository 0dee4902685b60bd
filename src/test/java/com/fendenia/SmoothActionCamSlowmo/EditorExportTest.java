/*
 * Robolectric tests that open the timeline editor on a generated clip, edit it through its buttons
 * and dialogs, export it, and check the output with ffprobe and the last logged ffmpeg command.
 * Each test first calls open, which builds the activity and presses play; the helpers then act on
 * whichever dialog is latest, so their order matters. export waits on the progress dialog until it
 * closes, and saved reads the output path from the final toast. Other tests cover the failure
 * dialogs, stopping on destroy and the interstitial fallback.
 */
package com.fendenia.SmoothActionCamSlowmo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.SeekBar;

import com.fendenia.SmoothActionCamSlowmo.Ads.AdColonyInterstitialAd;
import com.fendenia.SmoothActionCamSlowmo.Ads.iInterstitialAd;
import com.fendenia.SmoothActionCamSlowmo.tools.CustomToast;
import com.fendenia.SmoothActionCamSlowmo.tools.FFMPEGTool;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class EditorExportTest {

    private ActivityController<VideoEditorProfActivity> controller;
    private VideoEditorProfActivity editor;

    @Before
    public void setUp() {
        Host.device();
    }

    @After
    public void tearDown() {
        // A test that destroys the activity itself sets controller to null, so it is not torn down
        // twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void open(File clip, boolean patched) {
        // setup() takes the activity through create, start and resume, with the clip path given as
        // the "path" extra.
        controller = Robolectric.buildActivity(VideoEditorProfActivity.class, new Intent().putExtra("path", clip.getPath())).setup();
        editor = controller.get();
        CustomToast.cancel();
        // Tests that pass false expect the export to stop at the missing-files dialog.
        if (patched) SplashActivity.Patch(editor);
        editor.findViewById(R.id.btn_play).performClick();
    }

    /** Splits at 2 s and slows the second part to 0.25. */
    private void splitAndSlow() {
        SeekBar seekBar = editor.findViewById(R.id.seek_position);
        // The listener is called directly with fromUser true, so the editor seeks as it would on a
        // drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        editor.findViewById(R.id.btn_split).performClick();
        editor.findViewById(R.id.btn_speed).performClick();
        // The second item of the speed list is picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle(10);
    }

    private void settings(int resolution, boolean lens, boolean watermark, int fps, int smoothing) {
        editor.findViewById(R.id.btn_settings).performClick();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.Spinner) dialog.findViewById(R.id.sp_resolution)).setSelection(resolution);
        ((android.widget.Spinner) dialog.findViewById(R.id.sp_fps)).setSelection(fps);
        ((android.widget.Spinner) dialog.findViewById(R.id.sp_smoothing)).setSelection(smoothing);
        ((android.widget.CheckBox) dialog.findViewById(R.id.cb_lens_correction)).setChecked(lens);
        ((android.widget.CheckBox) dialog.findViewById(R.id.cb_watermark)).setChecked(watermark);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(10);
    }

    private int shownMax;

    /** Exports and waits for the end; returns the highest progress shown. */
    private int export() throws InterruptedException {
        ShadowToast.reset();
        ShadowDialog.reset();
        editor.findViewById(R.id.btn_export).performClick();
        // The dialog reset above makes the latest dialog the one that the export button just
        // opened.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        shownMax = progress.getMax();
        int[] highest = {0};
        Host.await(() -> {
            // Progress is only sampled on each poll, so a short final update can be missed;
            // callers allow for that with a tolerance.
            highest[0] = Math.max(highest[0], progress.getProgress());
            return !progress.isShowing();
        }, 120000);
        return highest[0];
    }

    private String saved() throws Exception {
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast != null && toast.startsWith("Video saved to "));
        // The saved path is whatever follows the fixed prefix in the last toast.
        String path = toast.substring("Video saved to ".length());
        assertTrue(path.startsWith(FFMPEGTool.getAlbumStorageDir()));
        return path;
    }

    private static String probe(String path, String entries) throws Exception {
        // nw=1:nk=1 drops section wrappers and keys, leaving one value per line, e.g. a width and
        // height come back as two lines.
        return Host.run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", path).trim();
    }

    private String command() {
        // reduce keeps the last matching log entry, so this is the most recent command; with none
        // logged it is empty.
        return ShadowLog.getLogsForTag("FFMPEGTool").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("DK Command:")).reduce((first, last) -> last).orElse("");
    }

    @Test
    public void exportWithDefaultsMakesTheSlowMotionWithSound() throws Exception {
        open(Host.clip("clip60.mp4", "320x180", 60, 6, true), true);
        splitAndSlow();
        int shown = export();
        assertEquals(20000, shownMax);
        // The peak shown may be up to 1000 off the expected value because of the polling in
        // export.
        assertEquals(20000, shown, 1000);

        String video = saved();
        // The result screen must be started with the same path under "exportedVideo".
        assertEquals(video, Host.started(editor, VideoResultActivity.class).getStringExtra("exportedVideo"));
        assertEquals(20.0, Double.parseDouble(probe(video, "format=duration")), 0.5);
        assertTrue(probe(video, "stream=codec_type").contains("audio"));
        assertTrue(command().contains("amix"));
    }

    @Test
    public void exportAt720WithLensCorrectionAndWatermark() throws Exception {
        open(Host.clip("clip1080.mp4", "1920x1080", 30, 1, true), true);
        settings(2, true, true, 0, 0);
        export();
        // A 1920x1080 source at resolution index 2 must come out 1276 wide and 720 high.
        assertEquals("1276\n720", probe(saved(), "stream=width,height"));
        assertTrue(command().contains("lenscorrection") && command().contains("overlay"));
    }

    @Test
    public void smoothingInterpolatesSlowParts() throws Exception {
        open(Host.clip("clip60.mp4", "320x180", 60, 6, true), true);
        splitAndSlow();
        settings(0, false, false, 2, 1);
        export();
        saved();
        // With fps index 2 and smoothing index 1 the command must interpolate to 240 fps in blend
        // mode.
        assertTrue(command().contains("minterpolate=fps=240:mi_mode=blend"));
    }

    @Test
    public void missingFilesAreFixedFromTheFailureDialog() throws Exception {
        open(Host.clip("clip60.mp4", "320x180", 60, 6, true), false);
        splitAndSlow();
        export();
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Missing files!", shadowOf(failure).getTitle());
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(10);
        // The positive button of the failure dialog must put the sound files under the app's data
        // folder, after which the same export succeeds.
        assertTrue(new File(editor.getApplicationInfo().dataDir, "sfx/sfx_slowmo_start.wav").exists());

        export();
        saved();
    }

    @Test
    public void otherFailuresShowTheirDialogAndTheEditorGoesOn() throws Exception {
        open(Host.clip("clip60.mp4", "320x180", 60, 6, true), true);
        File album = new File(FFMPEGTool.getAlbumStorageDir());
        album.delete();
        // A plain file in place of the album folder makes the export fail with the generic dialog.
        assertTrue(album.createNewFile());
        export();
        assertEquals("Oops, something went wrong!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        editor.findViewById(R.id.btn_split).performClick();
        // The editor still works after the failure: a split leaves two blocks in the timeline.
        assertEquals(2, ((android.widget.LinearLayout) editor.findViewById(R.id.timeline)).getChildCount());
    }

    @Test
    public void failuresAreToldApartByFfmpegOutput() throws Exception {
        open(Host.clip("clip60.mp4", "320x180", 60, 6, true), true);
        FFMPEGTool tool = new FFMPEGTool(editor, editor);
        String[][] cases = {
                {"No space left on device sfx_slowmo_start.wav", "Not enough space on device!"},
                {"Out of memory sfx_slowmo_start.wav", "Out of Memory"},
                {"Device or resource busy", "Device or resource busy"},
                {"maybe incorrect parameters such as bit_rate, rate, width or height", "Oops, there was an issue with your input file..."},
        };
        for (String[] failure : cases) {
            ShadowAlertDialog.reset();
            // The phrase is given as the input file name, so ffmpeg's error output, which names
            // the input, carries the text the tool sorts failures by.
            tool.doFFMPEGCommand(new String[]{"-i", failure[0]});
            Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
            assertEquals(failure[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            // Each failure must leave the tool idle, ready for the next command.
            assertEquals(FFMPEGTool.State.Idle, tool.getCurrentState());
        }
    }

    @Test
    public void leavingTheEditorStopsTheExport() throws Exception {
        open(Host.clip("clip60.mp4", "320x180", 60, 6, true), true);
        splitAndSlow();
        settings(0, false, false, 2, 2);
        ShadowToast.reset();
        editor.findViewById(R.id.btn_export).performClick();
        Host.idle(100);
        // After 100 idle steps an ffmpeg child process must be running.
        assertTrue(ffmpegRuns());
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        Host.await(() -> !ffmpegRuns(), 5000);
        // Destroying the editor must stop ffmpeg within 5 s and show no toast afterwards.
        assertNull(ShadowToast.getLatestToast());
    }

    private static boolean ffmpegRuns() {
        // Looks at every descendant process of the test JVM; a process whose command cannot be
        // read counts as an empty string.
        return ProcessHandle.current().descendants().anyMatch(process -> process.info().command().orElse("").endsWith("ffmpeg"));
    }

    @Test
    public void interstitialShownAroundTheExportReachesTheEditor() throws Exception {
        open(Host.clip("clip60.mp4", "320x180", 60, 6, true), true);
        Host.idle(10);
        export();
        assertTrue(shown());

        // Reflection reaches the editor's ad wrapper, its inner ad object and that object's
        // listener, so a no-fill failure can be reported.
        Object admob = field(field(editor, "interstitialAd"), "mInterstitialAd");
        ((AdListener) field(admob, "listener")).onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        // Logs are cleared so shown() only sees what the second export logs.
        ShadowLog.reset();
        export();
        // After the failure the editor's ad field must hold the other ad class, and that ad must
        // be shown and still showing.
        assertTrue(field(editor, "interstitialAd") instanceof AdColonyInterstitialAd);
        assertTrue(shown());
        assertTrue(((iInterstitialAd) field(editor, "interstitialAd")).isShowing());
    }

    private static boolean shown() {
        return ShadowLog.getLogsForTag("VideoEditor").stream().anyMatch(log -> Objects.equals(log.msg, "Interstitial was shown"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so each
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
