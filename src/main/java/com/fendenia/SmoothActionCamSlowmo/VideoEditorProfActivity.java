/*
 * Drives the editing screen: onCreate wires the buttons and seek bar to this activity, opens the
 * clip in the player and frame library, and builds the first timeline. Each edit button calls a
 * static VideoEditor operation on the shared video field at the player's current file time, and
 * VideoChanged then pushes the result to the preview, the seek bar, the Undo button and the
 * timeline. Export reads the saved export settings, starts the FFMPEGTool run and an interstitial.
 * The FfmpegCommandListener callbacks then move a progress dialog through to the result screen.
 */
package com.fendenia.SmoothActionCamSlowmo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenia.SmoothActionCamSlowmo.Ads.AdColonyInterstitialAd;
import com.fendenia.SmoothActionCamSlowmo.Ads.AdMobInterstitialAd;
import com.fendenia.SmoothActionCamSlowmo.Ads.iInterstitialAd;
import com.fendenia.SmoothActionCamSlowmo.tools.CustomToast;
import com.fendenia.SmoothActionCamSlowmo.tools.EditableVideo;
import com.fendenia.SmoothActionCamSlowmo.tools.FFMPEGTool;
import com.fendenia.SmoothActionCamSlowmo.tools.FfmpegCommandListener;
import com.fendenia.SmoothActionCamSlowmo.tools.FrameLibrary.FrameLibrary;
import com.fendenia.SmoothActionCamSlowmo.tools.FrameLibrary.SingleFrameRetriever;
import com.fendenia.SmoothActionCamSlowmo.tools.SharedSettings;
import com.fendenia.SmoothActionCamSlowmo.tools.VLCVideoPlayer;
import com.fendenia.SmoothActionCamSlowmo.tools.VideoEditor;
import com.fendenia.SmoothActionCamSlowmo.tools.VideoPartView;
import com.fendenia.SmoothActionCamSlowmo.tools.VideoPlayerInterface;
import com.fendenia.SmoothActionCamSlowmo.tools.VideoPlayerUi;
import com.fendenia.SmoothActionCamSlowmo.tools.VideoSection;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The editor: the clip opened with the extra "path" is previewed by VLCVideoPlayer, cut into
 * sections with VideoEditor, shown on a timeline of VideoPartViews and exported with FFMPEGTool.
 */
public class VideoEditorProfActivity extends Activity implements FfmpegCommandListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "VideoEditor";

    // The speeds the user can pick, named by R.array.speed_names
    private static final float[] SPEEDS = {0.13f, 0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f};

    // A slow motion shown with fewer frames per second than this looks choppy
    private static final float LOW_QUALITY_FPS = 30f;

    // Timeline width: one dp per this many ms of the edited video
    private static final float TIMELINE_MS_PER_DP = 20f;
    /**
     * Height of each VideoPartView on the timeline; the part itself converts it to pixels in
     * VideoChanged.
     */
    private static final float TIMELINE_HEIGHT_DP = 45f;

    private String path;
    /**
     * Split, Merge, Delete and the speed change return nothing used here, whereas Undo and Clear
     * return the video that replaces this field.
     */
    private EditableVideo video;
    private VideoPlayerInterface player;
    private VideoPlayerUi playerUi;
    private FrameLibrary frameLibrary;
    private FFMPEGTool ffmpegTool;
    /**
     * Starts as AdMob; ShowInterstitial may replace it with an AdColony ad, so other methods must
     * read the field each time.
     */
    private iInterstitialAd interstitialAd;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageView frameView;
    private LinearLayout timeline;
    /**
     * Non-null only while an export's progress dialog is up; DismissExportDialog clears it.
     */
    private ProgressDialog exportDialog;

    /**
     * True from the user touching the seek bar until releasing it; read through
     * isVideoSeekBarBusy.
     */
    private boolean seekBarBusy = false;
    /**
     * Set in onPause before the player is paused, cleared in onResume; read through
     * isAppPausedOrStopped.
     */
    private boolean pausedOrStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editor_prof);

        seekBar = findViewById(R.id.seek_position);
        seekBar.setOnSeekBarChangeListener(this);
        playButton = findViewById(R.id.btn_play);
        frameView = findViewById(R.id.img_frame);
        timeline = findViewById(R.id.timeline);
        playerUi = new VideoPlayerUi(this, findViewById(R.id.img_player_ui));
        // Every edit, settings and export button goes to onClick, which tells them apart by view
        // id.
        for (int id : new int[]{R.id.btn_play, R.id.btn_split, R.id.btn_merge, R.id.btn_delete, R.id.btn_speed,
                R.id.btn_undo, R.id.btn_clear, R.id.btn_settings, R.id.btn_export}) {
            findViewById(id).setOnClickListener(this);
        }

        path = getIntent().getStringExtra("path");
        player = new VLCVideoPlayer(this, findViewById(R.id.video_surface), seekBar);
        // If the player or the frame library rejects the file, the flag on LaunchActivity is
        // raised and the screen closes before video, ffmpegTool and interstitialAd exist, which is
        // why the lifecycle methods check for null.
        try {
            player.PrepareFile(path);
            frameLibrary = new FrameLibrary(this, path);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Can't open " + path + ": " + e.getMessage());
            LaunchActivity.unsuportedFile = true;
            finish();
            return;
        }

        // The first video is built from the player's duration and frame rate, so it needs
        // PrepareFile to have succeeded.
        video = VideoEditor.NewVideo(player.getDuration(), player.getFPS());
        player.setPreviewInformation(video, 0);
        player.setSFXSettings(SharedSettings.getBooleanValue(this, "export_sfx_start", true),
                SharedSettings.getBooleanValue(this, "export_sfx_end", true));
        // Builds the first timeline at position 0 before playback starts; it uses frameLibrary, so
        // it must come after the try block.
        VideoChanged(0);
        player.PlayFile();

        ffmpegTool = new FFMPEGTool(this, this);
        interstitialAd = new AdMobInterstitialAd(this);
        interstitialAd.requestNewAd();

        // A first-run value of 0 shows the usage hint for 8000 ms; CustomToast.cancel in onDestroy
        // removes it if the screen closes sooner.
        if (SharedSettings.appGetFirstTimeRun(this) == 0) {
            CustomToast.show(this, "Play your clip and tap Split where a part should start. "
                    + "Then choose Speed for the part under the position, and Export when you are done.", 8000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pausedOrStopped = false;
        if (interstitialAd != null) interstitialAd.resume(this);
    }

    @Override
    protected void onPause() {
        // Flagged before the pause, so a check of isAppPausedOrStopped during it already sees
        // true.
        pausedOrStopped = true;
        if (player != null && player.IsPlaying()) {
            player.Pause();
            UpdatePlayButtonState(false);
        }
        if (interstitialAd != null) interstitialAd.pause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each teardown is guarded because onCreate may have returned early with some of these
        // fields still null.
        CustomToast.cancel();
        if (player != null) player.DestroyInstance();
        if (frameLibrary != null) frameLibrary.StopLoader();
        if (ffmpegTool != null) ffmpegTool.CancelCommands();
        if (interstitialAd != null) interstitialAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Read once before the dispatch, so each edit acts at the source position of the tap and
        // VideoChanged returns the preview to that same place.
        long fileTime = player.GetFileTime();
        int id = v.getId();
        if (id == R.id.btn_play) {
            if (player.IsPlaying()) {
                player.Pause();
                UpdatePlayButtonState(false);
            } else {
                player.Play();
            }
        } else if (id == R.id.btn_split) {
            VideoEditor.Split(video, fileTime);
            VideoChanged(fileTime);
        } else if (id == R.id.btn_merge) {
            VideoEditor.Merge(video, fileTime);
            VideoChanged(fileTime);
        } else if (id == R.id.btn_delete) {
            VideoEditor.Delete(video, fileTime);
            VideoChanged(fileTime);
        } else if (id == R.id.btn_speed) {
            ChooseSpeed(fileTime);
        } else if (id == R.id.btn_undo) {
            // Guarded even though VideoChanged disables the Undo button when no undo is possible.
            if (VideoEditor.IsUndoPossible()) {
                video = VideoEditor.Undo();
                VideoChanged(fileTime);
            }
        } else if (id == R.id.btn_clear) {
            video = VideoEditor.ClearVideo(video);
            VideoChanged(fileTime);
        } else if (id == R.id.btn_settings) {
            ShowExportSettings();
        } else if (id == R.id.btn_export) {
            Export();
        }
    }

    /**
     * The tapped item's index picks from SPEEDS, so R.array.speed_names must list the speeds in
     * the same order with at most seven entries; item 2, for example, sets 0.5.
     */
    private void ChooseSpeed(final long fileTime) {
        new AlertDialog.Builder(this)
                .setTitle("Speed of this part")
                .setItems(R.array.speed_names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VideoEditor.ChangePlaybackSpeed(video, fileTime, SPEEDS[which]);
                        VideoChanged(fileTime);
                        // The check is given the whole video, not just the changed part, so an
                        // earlier part can also trigger the warning.
                        if (VideoEditor.HasOneOrMoreLowQualitySlowmotions(video, player.getFPS(), LOW_QUALITY_FPS)) {
                            Toast.makeText(VideoEditorProfActivity.this, "This clip has too few frames for that much slow motion, "
                                    + "it will look choppy. Try a smoothing method in Advanced settings.", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }

    /**
     * Hands the edited sections to the preview at the same place of the clip, and rebuilds the
     * timeline: one VideoPartView per section, as wide as the section plays.
     */
    private void VideoChanged(long fileTime) {
        // The tapped source position is converted into a position in the edited preview, so
        // playback resumes at the same place of the clip.
        player.setPreviewInformation(video, VideoEditor.FromWholeClipToPreviewPosition(video, fileTime));
        // Read after setPreviewInformation, so the bar's range follows the duration the player
        // reports for the new sections.
        seekBar.setMax((int) player.getDuration());
        findViewById(R.id.btn_undo).setEnabled(VideoEditor.IsUndoPossible());

        // Rebuilt from scratch, so child i always stands for section i, which UpdateSectionUi
        // relies on.
        timeline.removeAllViews();
        for (VideoSection section : video) {
            // Width is the played length in dp with an 80 dp floor: 4000 ms at speed 0.5 plays
            // 8000 ms and gives 400 dp, while 1000 ms at speed 2 gives 25 dp and is raised to 80.
            float width = Math.max(80f, (section.TimeEnd - section.TimeStart) / section.speedFactor / TIMELINE_MS_PER_DP);
            // ratio * 50 is the source time (ms) per dp of this part
            float ratio = (section.TimeEnd - section.TimeStart) / (50f * width);
            // For that 80 dp part of 1000 ms, ratio is 0.25, which is 12.5 ms of source per dp, so
            // its frames spread over the widened box.
            VideoPartView part = new VideoPartView(this, frameLibrary, section.TimeStart, ratio, width);
            timeline.addView(part, new LinearLayout.LayoutParams(part.dpToPixels(width), part.dpToPixels(TIMELINE_HEIGHT_DP)));
        }
        UpdateSectionUi(VideoEditor.GetVideoSectionForFileTime(video, player.GetFileTime()));
        player.requestSeekbarUpdate();
        // A visible still frame means the preview is paused; it is fetched again to match the
        // position after the edit.
        if (frameView.getVisibility() == View.VISIBLE) ShowFrame();
    }

    public boolean isVideoSeekBarBusy() {
        return seekBarBusy;
    }

    public boolean isAppPausedOrStopped() {
        return pausedOrStopped;
    }

    /**
     * Shows the play state on the button and blinks it over the video. A paused preview shows the
     * frame at its position.
     */
    public void UpdatePlayButtonState(boolean playing) {
        // The button shows what a tap would do, while the blink over the video shows the new
        // state: when playing, the button shows pause and the blink shows play.
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playerUi.Blink(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        // The still frame covers the video surface only while paused.
        frameView.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (!playing) ShowFrame();
    }

    private void ShowFrame() {
        // Each request makes a new retriever from the player's current source position and the
        // view to fill.
        new SingleFrameRetriever(this, path, player.GetFileTime(), frameView);
    }

    /** Marks the section under the position on the timeline and shows its speed. */
    public void UpdateSectionUi(VideoSection section) {
        // An index of -1 highlights nothing and the label reads Part 0; the label looks like Part
        // 2/3: 0.5x, with at most two decimals and English digits in any device locale.
        int index = video.indexOf(section);
        for (int i = 0; i < timeline.getChildCount(); i++) {
            timeline.getChildAt(i).setBackgroundColor(i == index ? Color.rgb(255, 152, 0) : Color.rgb(48, 48, 48));
        }
        ((TextView) findViewById(R.id.lbl_section)).setText(String.format(Locale.ENGLISH, "Part %d/%d: %sx",
                index + 1, video.size(), new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(section.speedFactor)));
    }

    public void OnBuffering() {
        // Hides the loading spinner; nothing in this class shows it again.
        findViewById(R.id.progress_loading).setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek the player; progress that code sets on the bar is ignored
        // here.
        if (fromUser) player.SeekTo(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seekBarBusy = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekBarBusy = false;
        // After a drag, a paused preview fetches the still frame at the new position.
        if (!player.IsPlaying()) ShowFrame();
    }

    private void ShowExportSettings() {
        final View settings = getLayoutInflater().inflate(R.layout.dialog_export_settings, null);
        final Spinner resolution = settings.findViewById(R.id.sp_resolution);
        final Spinner fps = settings.findViewById(R.id.sp_fps);
        final Spinner smoothing = settings.findViewById(R.id.sp_smoothing);
        final CheckBox lens = settings.findViewById(R.id.cb_lens_correction);
        final CheckBox sfxStart = settings.findViewById(R.id.cb_sfx_start);
        final CheckBox sfxEnd = settings.findViewById(R.id.cb_sfx_end);
        final CheckBox watermark = settings.findViewById(R.id.cb_watermark);
        // Resolution and fps are saved as values from these arrays, while smoothing is saved as
        // the spinner position, so each array must match its spinner's entries in order.
        final int[] resolutions = getResources().getIntArray(R.array.export_resolution_values);
        final int[] fpsValues = getResources().getIntArray(R.array.export_fps_values);

        // The defaults are no resolution limit (-1), fps 0, no smoothing, no lens correction, both
        // sound effects on and no watermark, the same ones onCreate and Export use.
        resolution.setSelection(indexOf(resolutions, SharedSettings.getIntegerValue(this, "export_resolution", -1)));
        fps.setSelection(indexOf(fpsValues, SharedSettings.getIntegerValue(this, "export_fps", 0)));
        smoothing.setSelection(SharedSettings.getIntegerValue(this, "export_smoothing", 0));
        lens.setChecked(SharedSettings.getBooleanValue(this, "export_lens_correction", false));
        sfxStart.setChecked(SharedSettings.getBooleanValue(this, "export_sfx_start", true));
        sfxEnd.setChecked(SharedSettings.getBooleanValue(this, "export_sfx_end", true));
        watermark.setChecked(SharedSettings.getBooleanValue(this, "export_watermark", false));

        new AlertDialog.Builder(this)
                .setTitle("Advanced settings")
                .setView(settings)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity context = VideoEditorProfActivity.this;
                        SharedSettings.setIntegerValue(context, "export_resolution", resolutions[resolution.getSelectedItemPosition()]);
                        SharedSettings.setIntegerValue(context, "export_fps", fpsValues[fps.getSelectedItemPosition()]);
                        SharedSettings.setIntegerValue(context, "export_smoothing", smoothing.getSelectedItemPosition());
                        SharedSettings.setBooleanValue(context, "export_lens_correction", lens.isChecked());
                        SharedSettings.setBooleanValue(context, "export_sfx_start", sfxStart.isChecked());
                        SharedSettings.setBooleanValue(context, "export_sfx_end", sfxEnd.isChecked());
                        SharedSettings.setBooleanValue(context, "export_watermark", watermark.isChecked());
                        // The preview takes the sound effect choices at once; the other settings
                        // are only read again by Export.
                        player.setSFXSettings(sfxStart.isChecked(), sfxEnd.isChecked());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Returns the position of value, or 0 when it is absent, so a saved value missing from the
     * array selects the first entry.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return 0;
    }

    private void Export() {
        // Playback stops first, so during the export the preview is idle and shows a still frame.
        if (player.IsPlaying()) {
            player.Pause();
            UpdatePlayButtonState(false);
        }
        // The name holds the current local time to the second, as SlowMo_yyyyMMdd_HHmmss.mp4,
        // written with English digits.
        String targetName = "SlowMo_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + ".mp4";
        // Reads the settings that ShowExportSettings saved, with the same defaults.
        ffmpegTool.Export(this, path, targetName, video,
                SharedSettings.getIntegerValue(this, "export_resolution", -1),
                SharedSettings.getBooleanValue(this, "export_lens_correction", false),
                SharedSettings.getBooleanValue(this, "export_sfx_start", true),
                SharedSettings.getBooleanValue(this, "export_sfx_end", true),
                SharedSettings.getBooleanValue(this, "export_watermark", false),
                SharedSettings.getIntegerValue(this, "export_fps", 0),
                SharedSettings.getIntegerValue(this, "export_smoothing", 0));
        ShowInterstitial();
    }

    /**
     * Shows the interstitial now, or as soon as it is loaded. When the last AdMob request was not
     * filled or failed, AdColony serves it instead.
     */
    private void ShowInterstitial() {
        // When the last request came back unfilled or with an issue, the ad is replaced by a new
        // AdColony one; nothing here switches back to AdMob.
        if (interstitialAd.lastRequestWasUnfilled() || interstitialAd.lastRequestHadIssue()) {
            interstitialAd.destroy(this);
            interstitialAd = new AdColonyInterstitialAd(this);
            interstitialAd.requestNewAd();
        }
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // Leaves the show pending until the ad loads; AdWasShown cancels that pending show.
            interstitialAd.showWhenReady();
        }
    }

    public void AdWasShown() {
        Log.d(TAG, "Interstitial was shown");
        interstitialAd.cancelShowWhenReady();
    }

    /** Puts the sound and overlay files back that the export needs ("Fix Missing Files"). */
    public void ForceRepatch() {
        SplashActivity.Patch(this);
        Toast.makeText(this, "Missing files were restored.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnCommandStarted() {
        // A new dialog for each run, which back and outside taps cannot close; only
        // DismissExportDialog does.
        exportDialog = new ProgressDialog(this);
        exportDialog.setTitle("Exporting...");
        exportDialog.setMessage("Preparing your video");
        exportDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Null hides the numeric count under the bar.
        exportDialog.setProgressNumberFormat(null);
        // The max is the expected edited length in ms, so progress reports are read on that
        // millisecond scale.
        exportDialog.setMax((int) VideoEditor.ExpectedVideoLengthMillis(video));
        exportDialog.setCancelable(false);
        exportDialog.show();
    }

    @Override
    public void OnCommandProgress(FFMPEGTool.State state, int progress) {
        // Reports that arrive after the dialog is gone are ignored; a negative progress changes
        // only the message.
        if (exportDialog == null) return;
        // Any state other than Working reads as preparing.
        exportDialog.setMessage(state == FFMPEGTool.State.Working ? "Rendering your video" : "Preparing your video");
        if (progress >= 0) exportDialog.setProgress(progress);
    }

    @Override
    public void OnCommandSuccess(String outputPath) {
        DismissExportDialog();
        // Marks the finish as handled, then opens the result screen with the output path as the
        // extra exportedVideo.
        ffmpegTool.HandledFinish();
        Toast.makeText(this, "Video saved to " + outputPath, Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, VideoResultActivity.class).putExtra("exportedVideo", outputPath));
    }

    @Override
    public void OnCommandFailed(String message) {
        // A failure is only logged and the dialog closed; this method shows the user no message.
        Log.e(TAG, "Export failed: " + message);
        DismissExportDialog();
    }

    private void DismissExportDialog() {
        // The null check makes a second call harmless.
        if (exportDialog != null) {
            exportDialog.dismiss();
            exportDialog = null;
        }
    }
}
