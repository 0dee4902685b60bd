/*
 * Drives the export screen through Robolectric using real clips made on the host. Each test builds
 * an EditableVideo, starts the activity with it as an intent extra, and reads the ffmpeg command
 * back from the log. It then waits for the export and checks the output with ffprobe. The
 * assertions pin the filter graph per feature (speed changes, slow-motion sounds, fish-eye crop,
 * scaling, branding, frame interpolation), the output name and format, progress text, the result
 * screen it opens, and how failures and back presses are handled.
 */
package com.fendenia.SmoothActionCamSlowmo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import editor.EditableVideo;
import media.ExportFeature;
import media.TimeRange;

@RunWith(RobolectricTestRunner.class)
public class VideoExportActivityTest {

    private ActivityController<VideoExportActivity> controller;
    private VideoExportActivity export;

    @Before
    public void setUp() {
        Host.device();
        // The splash's first start puts the slow-motion sounds and the overlay in place.
        SplashActivity.Patch(RuntimeEnvironment.getApplication());
    }

    /**
     * Clips come as start ms, end ms and speed triples in one float array, so its length must be a
     * multiple of three; with no triples the video has no clips.
     */
    static EditableVideo video(String name, File clip, float... clipsAsStartEndSpeed) throws Exception {
        EditableVideo video = new EditableVideo();
        video.name = name;
        video.videoInfo = VideoEditor2ActivityTest.meta(clip);
        for (int i = 0; i < clipsAsStartEndSpeed.length; i += 3) {
            video.clips.add(new TimeRange((long) clipsAsStartEndSpeed[i], (long) clipsAsStartEndSpeed[i + 1], clipsAsStartEndSpeed[i + 2]));
        }
        return video;
    }

    /**
     * setup runs create through resume, so the export is under way on return; a second call
     * replaces the controller and activity the other helpers read.
     */
    private VideoExportActivity start(EditableVideo video) {
        controller = Robolectric.buildActivity(VideoExportActivity.class, new Intent().putExtra("EditableVideo", video)).setup();
        return export = controller.get();
    }

    /** The command the export ran, as it logged it. */
    private String command() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FFMPEGTool");
        // Scans from the newest entry, so after a second export in one test it finds that export's
        // command; null means none was logged.
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith("Command: ")) return logs.get(i).msg;
        }
        return null;
    }

    private void awaitEnd() throws InterruptedException {
        // A dialog also ends the wait, so a failure stops it early and then fails the assertion
        // below as "export failed".
        Host.await(() -> export.exportDone || ShadowAlertDialog.getLatestAlertDialog() != null, 120000);
        assertTrue("export failed", export.exportDone);
    }

    private static String probe(File file, String entries) throws Exception {
        // Returns the chosen fields of the first video stream as bare comma-separated values, such
        // as 212,120.
        return Host.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries, "-of", "csv=p=0", file.getPath()).trim();
    }

    private File exportDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    }

    @Test
    public void exportRunsWithProgressAndShowsTheResult() throws Exception {
        // Two seconds at speed 1, then four at 0.25, play 2 + 4 / 0.25 = 18 s, the total the time
        // text and the exported duration are checked against.
        EditableVideo video = video("holiday", Host.clip("clip.mp4", "640x360", 60, 6, true), 0, 2000, 1f, 2000, 6000, 0.25f);
        video.features.add(ExportFeature.SlowmoStartSfx);
        video.features.add(ExportFeature.SlowmoEndSfx);
        start(video);
        assertEquals(1, ((FrameLayout) export.findViewById(R.id.exportAd)).getChildCount());
        String command = command();
        assertTrue(command, command.contains("[0:v]trim=0:2,setpts=PTS-STARTPTS[v1];[0:a]atrim=0:2,asetpts=PTS-STARTPTS[a1]"));
        // Trim times are in seconds, and speed 0.25 becomes setpts=4*PTS, its reciprocal.
        assertTrue(command, command.contains("[0:v]trim=2:6,setpts=PTS-STARTPTS[v2];[0:a]atrim=2:6,asetpts=PTS-STARTPTS[a2];[v2]setpts=4*PTS[v3]"));
        // 0.25 is built as two atempo=0.5 steps, since ffmpeg's atempo takes no factor below 0.5.
        assertTrue(command, command.contains("[a2]atempo=0.5,atempo=0.5,lowpass=1024"));
        // The start sound, input 1, is mixed in, and the end sound, input 2, is concatenated.
        assertTrue(command, command.contains("[1:a]amix=inputs=2") && command.contains("[2:a]concat=v=0:a=1"));
        // Both parts are joined and forced to 60 fps, this clip's own rate, before video and audio
        // are mapped.
        assertTrue(command, command.contains("[v1][a1][v3][a5]concat=n=2:v=1:a=1[v4][a6];[v4]fps=60[outvfps] -map [outvfps] -map [a6]"));

        Host.await(() -> export.progressBar.getProgress() > 0, 120000);
        assertEquals(export.progressBar.getProgress() + "%", export.percentText.getText().toString());
        assertTrue(export.timeText.getText().toString().matches("\\d\\d:\\d\\d\\.\\d{3}\nfrom\n00:18\\.000"));
        awaitEnd();

        File exported = new File(exportDir(), "holiday.mp4");
        // The result screen gets the canonical path of the video's name plus .mp4 in the app's
        // external Movies folder.
        assertEquals(exported.getCanonicalPath(), Host.started(export, VideoResultActivity.class).getStringExtra("exportedVideo"));
        assertEquals(18.0, Double.parseDouble(Host.run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", exported.getPath()).trim()), 0.2);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Back from the result screen, the export screen goes back to the editor.
        controller.pause().stop().restart();
        assertTrue(export.isFinishing());
    }

    @Test
    public void aTakenNameGetsANewOneAndVp9MakesAWebm() throws Exception {
        // The existing taken.webm pushes the export to taken_1.webm; the VP9 feature gives both
        // the .webm extension and the vp9 codec.
        assertTrue(new File(exportDir(), "taken.webm").createNewFile());
        EditableVideo video = video("taken", Host.clip("tiny.mp4", "160x90", 30, 2, true), 0, 1000, 1f);
        video.features.add(ExportFeature.VP9VideoEncoding);
        start(video);
        awaitEnd();
        File exported = new File(exportDir(), "taken_1.webm");
        assertEquals(exported.getCanonicalPath(), Host.started(export, VideoResultActivity.class).getStringExtra("exportedVideo"));
        assertEquals("vp9", probe(exported, "stream=codec_name"));
    }

    @Test
    public void fishEyeCropsLandscapeThenMaxResolutionScalesAndBrandingOverlaysWithoutAds() throws Exception {
        EditableVideo video = video("wide", Host.clip("wide.mp4", "640x360", 30, 1, false), 0, 1000, 1f);
        video.features.add(ExportFeature.FishEyeEffect);
        video.features.add(ExportFeature.Branding);
        // The 432x244 crop scales to 120 high and 432 × 120 / 244 ≈ 212.5, written as 212 wide.
        video.maxResolution = 120;
        start(video);
        assertEquals(0, ((FrameLayout) export.findViewById(R.id.exportAd)).getChildCount());
        String command = command();
        // Lens correction, then crop, both precede scaling; the branding image is input 3, scaled
        // and overlaid on the scaled video. One part without audio means no concat and no audio
        // map.
        assertTrue(command, command.contains("[0:v]trim=0:1,setpts=PTS-STARTPTS[v1];[v1]lenscorrection=0.5:0.5:0.7:0.7,crop=432:244:103:59[v2]"
                + ";[v2]scale=212:120[v3];[3:v]scale=25:8[voverlay];[v3][voverlay]overlay=main_w-overlay_w-((main_w-main_h)/2)"));
        assertTrue(command, command.contains("/vfx/vfx_overlay.png") && !command.contains("concat=n") && !command.contains("-map [a"));
        awaitEnd();
        assertEquals("212,120", probe(new File(exportDir(), "wide.mp4"), "stream=width,height"));
    }

    @Test
    public void portraitIsNotCroppedAndScalesByWidth() throws Exception {
        // A portrait clip skips the fish-eye step, and maxResolution limits its width: 160 × 60 /
        // 90 ≈ 106.7 gives 106 high.
        EditableVideo video = video("tall", Host.clip("tall.mp4", "90x160", 30, 1, false), 0, 1000, 1f);
        video.features.add(ExportFeature.FishEyeEffect);
        video.features.add(ExportFeature.Branding);
        video.maxResolution = 60;
        start(video);
        String command = command();
        assertFalse(command, command.contains("lenscorrection"));
        assertTrue(command, command.contains("[v1]scale=60:106[v2];[3:v]scale=13:4[voverlay];[v2][voverlay]overlay=(main_w-overlay_w)"));
        awaitEnd();
        assertEquals("60,106", probe(new File(exportDir(), "tall.mp4"), "stream=width,height"));
    }

    @Test
    public void smoothingInterpolatesOnlyWhereTheSlowedFpsIsBelowTheTarget() throws Exception {
        File clip = Host.clip("tiny.mp4", "160x90", 30, 2, true);
        // At 30 fps, speed 0.5 leaves 15 frames per second, so that part is interpolated to 60 fps
        // in blend mode (smoothing 1) before setpts stretches it by 2.
        EditableVideo blend = video("blend", clip, 0, 500, 0.5f, 500, 1000, 1f);
        blend.smoothing = 1;
        start(blend);
        assertTrue(command(), command().contains("[v1]minterpolate=fps=60:mi_mode=blend,setpts=2*(PTS-STARTPTS)[v2]"));
        awaitEnd();

        // With a 15 fps target, speed 0.5 yields exactly 15 and only gets setpts; 0.25 yields 7.5
        // and is interpolated in mci mode, chosen by smoothing 2.
        EditableVideo mci = video("mci", clip, 0, 500, 0.5f, 500, 1000, 0.25f);
        mci.smoothing = 2;
        mci.targetFps = 15;
        start(mci);
        String command = command();
        assertTrue(command, command.contains("[v1]setpts=2*PTS[v2]"));
        assertTrue(command, command.contains("[v3]minterpolate=fps=60:mi_mode=mci,setpts=4*(PTS-STARTPTS)[v4]"));
        assertTrue(command, command.contains("fps=15[outvfps]"));
        awaitEnd();
    }

    @Test
    public void audioIsChainedPerSpeedAndSfxMarkOnlyTheStartAndEndOfASlowPart() throws Exception {
        EditableVideo video = video("sfx", Host.clip("four.mp4", "160x90", 30, 4, true), 1200, 2200, 0.6f, 2200, 2700, 0.3f, 2700, 3200, 0.15f);
        video.features.add(ExportFeature.SlowmoStartSfx);
        video.features.add(ExportFeature.SlowmoEndSfx);
        start(video);
        String command = command();
        // The input is seeked to the whole second before the first part, so trims are relative to
        // it: 1200 ms becomes 0.2 s.
        assertTrue(command, command.startsWith("Command: -y -ss 00:00:01 -i "));
        assertTrue(command, command.contains("[0:a]atrim=0.2:1.2,"));
        assertTrue(command, command.contains("[a1]atempo=0.6,lowpass"));
        // 0.3 and 0.15 are built as 0.5 × 0.6 and 0.5 × 0.5 × 0.6.
        assertTrue(command, command.contains("atempo=0.5,atempo=0.6,lowpass"));
        assertTrue(command, command.contains("atempo=0.5,atempo=0.5,atempo=0.6,lowpass"));
        // The three adjacent slow parts count as one slow stretch: the start sound is mixed once,
        // ahead of the second part's trim, and the end sound concatenated once, after the third's.
        assertEquals(command, 1, command.split("\\[1:a]amix").length - 1);
        assertTrue(command, command.indexOf("[1:a]amix") < command.indexOf("trim=1.2:1.7"));
        assertEquals(command, 1, command.split("\\[2:a]concat").length - 1);
        assertTrue(command, command.indexOf("[2:a]concat") > command.indexOf("trim=1.7:2.2"));
        awaitEnd();
    }

    @Test
    public void backIsRefusedWhileExportingAndWorksOnceDone() throws Exception {
        start(video("back", Host.clip("tiny.mp4", "160x90", 30, 2, true), 0, 2000, 0.5f));
        export.onBackPressed();
        assertEquals("Not possible while exporting.", ShadowToast.getTextOfLatestToast());
        assertFalse(export.isFinishing());
        awaitEnd();
        export.onBackPressed();
        assertTrue(export.isFinishing());
    }

    @Test
    public void aVideoWithoutClipsIsRefused() throws Exception {
        // No clip triples, so the video is refused with a dialog before any command is logged.
        start(video("empty", Host.clip("tiny.mp4", "160x90", 30, 2, true)));
        assertEquals("Invalid Video data.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(command());
    }

    @Test
    public void aFailedStartSaysSoAndLeavesNoFile() throws Exception {
        EditableVideo video = video("interrupted", Host.clip("tiny.mp4", "160x90", 30, 2, true), 0, 1000, 1f);
        // Only created here, so the start that launches the export runs after the interrupt flag
        // is set.
        controller = Robolectric.buildActivity(VideoExportActivity.class, new Intent().putExtra("EditableVideo", video)).create();
        // The screen is interrupted while it waits for ffmpeg's worker to start.
        Thread.currentThread().interrupt();
        controller.start();
        // The failed start shows a toast and a code-and-message dialog and releases the wake lock;
        // a second's idle later there is still no output file.
        assertEquals("Command Failed!", ShadowToast.getTextOfLatestToast());
        assertEquals("101: null", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Host.idle(1000);
        assertFalse(new File(exportDir(), "interrupted.mp4").exists());
    }
}
