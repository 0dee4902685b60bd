/*
 * Hosts the slow-motion timeline editor. onCreate reads a VideoMeta from the launching intent,
 * builds an EditableVideo through VideoEditor, fixes its export settings and wires the preview
 * player, seek bar and scrolling timeline. Toolbar taps arrive in onClick, which pauses playback,
 * changes the video's ranges through the editor or opens a speed dialog or clip-edit overlay. It
 * then calls refreshTimeline, which pushes the changed video to the player, timeline, seek bar and
 * duration label. Player events return through EditorListener, and scrollToTime leaves the
 * timeline alone while a finger is on it unless forced.
 */
package com.fendenia.SmoothActionCamSlowmo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callback.SpeedChangeCallback;

import dialog.SpeedDialog;

import java.security.InvalidParameterException;
import java.util.Stack;

import media.EditableVideo;
import media.EditorListener;
import media.ExportFeature;
import media.PreviewPlayer;
import media.TimeRange;

import meta.VideoMeta;

import playback.PreviewSurface;

import reporting.CrashReporter;

import speed.DialogButtonListener;
import speed.DialogCancelListener;
import speed.PreviewClickListener;
import speed.SpeedSliderConfig;

import timeline.Timeline;

import ui.ClipEditFragment;
import ui.PositionUpdater;
import ui.SeekBarChangeListener;
import ui.TimelineScrollListener;
import ui.VideoEditor;

public class VideoEditor2Activity extends AppCompatActivity implements View.OnClickListener, EditorListener {

    public PreviewPlayer player;
    public ImageButton playButton;
    public HorizontalScrollView timelineScroll;
    public ClipEditFragment overlayFragment;
    public Timeline timeline;
    public EditableVideo video;
    public VideoEditor editor;
    /**
     * Cleared each time scrollToTime actually scrolls.
     */
    public boolean pendingScroll;
    /**
     * True from a finger going down on the timeline until it lifts or the gesture is cancelled;
     * while set, scrollToTime does nothing unless forced.
     */
    public boolean userScrolling;
    /**
     * Milliseconds per pixel of timeline scroll: scrollToTime divides a time by it, so 5000 ms
     * becomes an x offset of 500.
     */
    public final float scrollScale = 10f;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_videoeditor_timeline);

        //Set the action bar title
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("slowr - Slowmo Editor");
        actionBar.setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.btnClipEdit).setOnClickListener(this);
        findViewById(R.id.btnClipSplit).setOnClickListener(this);
        findViewById(R.id.btnCutLeft).setOnClickListener(this);
        findViewById(R.id.btnCutRight).setOnClickListener(this);
        findViewById(R.id.btnChangeSpeed).setOnClickListener(this);
        findViewById(R.id.btnUndo).setOnClickListener(this);
        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(this);

        final Bundle extras = getIntent().getExtras();
        // A missing bundle or key aborts creation with an exception instead of carrying on with no
        // video to edit.
        if (extras == null || !extras.containsKey("videoMeta"))
            throw new InvalidParameterException("Activity must be started with videoMeta Bundle attribute!");

        final VideoMeta videoMeta = (VideoMeta) extras.get("videoMeta");

        //Setup timeline scroll wrapper
        timelineScroll = findViewById(R.id.timelineScroll);
        timelineScroll.setOnTouchListener(
                (v, event) -> {
                    // Masking drops the pointer-index bits so the action compares cleanly against
                    // DOWN, UP and CANCEL.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            userScrolling = true;
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            userScrolling = false;
                            break;
                    }
                    // Returning false leaves the touch unconsumed, so the scroll view still
                    // scrolls; the listener only records that a drag is in progress.
                    return false;
                }
        );

        //Initialize video editor
        editor = new VideoEditor();

        //Instantiate timeline
        final LinearLayout timelineVideoLayout = findViewById(R.id.timelineVideoLayout);
        final LinearLayout timelineAudioLayout = findViewById(R.id.timelineAudioLayout);
        timeline = new Timeline(this, false, timelineScroll, timelineVideoLayout, timelineAudioLayout, player);

        //Video player surface
        final SurfaceView surfaceView = findViewById(R.id.playerSurfaceView);

        // If the meta cannot be turned into an editable video, the activity finishes and returns
        // here, so video and player stay null.
        try {
            video = editor.fromMeta(videoMeta);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        // Export settings are fixed on the video before the preview player is created.
        video.outputFileName = "output.mp4";
        video.frameRate = 30;
        video.bitRate = -1;
        video.qualityLevel = 2;
        video.addFeature(ExportFeature.SlowmoStartSfx);
        video.addFeature(ExportFeature.SlowmoEndSfx);

        player = new PreviewPlayer(surfaceView, this, editor, this);

        //Setup seekBar
        final SeekBar seekBar = findViewById(R.id.playerSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this, 0));

        timelineScroll.setOnScrollChangeListener(new TimelineScrollListener(this));
    }

    @Override
    public final void onPlaybackStarted() {
        onPlayStateChanged(true);
    }
    @Override
    public final void onPlaybackEnded(boolean muted, boolean initialPlayback) { }

    @Override
    public final void onVideoChanged() {
        refreshTimeline(video);
    }
    @Override
    public final void onPlayStateChanged(boolean playing) {
        // Shows pause while playing and play while stopped, so the icon names the action a tap
        // will take.
        playButton.setImageDrawable(playing ? getResources().getDrawable(android.R.drawable.ic_media_pause) :
                getResources().getDrawable(android.R.drawable.ic_media_play));
    }
    @Override
    public final void onRangeSelected(TimeRange range) {

    }
    @Override
    public final void onPositionChanged(long millis) {
        // runOnUiThread runs the update at once on the UI thread and posts it otherwise, so the
        // player may report positions from any thread.
        runOnUiThread(new PositionUpdater(this, millis, 0));
    }

    /**
     * Converts a time to a pixel offset with scrollScale, truncating: 12,345 ms / 10 = 1234.5,
     * scrolled to 1234. Forcing also clears userScrolling, so later unforced calls scroll again
     * even if the drag has not ended.
     */
    public static void scrollToTime(VideoEditor2Activity activity, long millis, boolean force) {
        if (!activity.userScrolling || force) {
            activity.pendingScroll = false;
            activity.userScrolling = false;
            activity.timelineScroll.scrollTo((int) (millis / activity.scrollScale), 0);
        }
    }


    @Override
    public final void onBackPressed() {
        // Closes the overlay opened by the clip-edit button and clears the reference, so it is not
        // closed twice.
        if (overlayFragment != null) {
            overlayFragment.close();
            overlayFragment = null;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases the preview's underlying player so it does not outlive the activity; a video
        // that could not be read ends the screen before the player is made.
        if (player != null) player.videoPlayer.release();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playButton:
                // Toggles on the underlying player's real state rather than on the icon shown.
                if(player.videoPlayer.isPlaying())
                    player.pause();
                else
                    player.play();
                break;
            case R.id.btnClipSplit:
                player.pause();
                // splitAt reports whether a cut was made; the timeline is rebuilt only then,
                // otherwise the attempt is just logged.
                if(this.editor.splitAt(video, timeline.getPositionMillis())) {
                    refreshTimeline(video);
                }
                else Log.d("CUT", "Did not cut");
                break;
            case R.id.btnCutLeft:
                player.pause();
                break;
            case R.id.btnCutRight:
                player.pause();
                final long position = timeline.getPositionMillis();
                //Remove the clip at the current position, as long as another one remains
                if (video.ranges.size() > 1) {
                    editor.saveUndoState(video);
                    final TimeRange range = VideoEditor.getRangeAt(video, position);
                    video.ranges.remove(range);
                }
                refreshTimeline(video);
                break;
            case R.id.btnChangeSpeed:
                player.pause();
                // The dialog edits the range under the playhead; rangeDuration is its span, so a
                // range from 2000 to 5000 gives 3000.
                final TimeRange currentRange = VideoEditor.getRangeAt(video, timeline.getPositionMillis());
                final SpeedSliderConfig sliderConfig = new SpeedSliderConfig();
                sliderConfig.minProgress = 0;
                sliderConfig.maxProgress = 100;
                // Fifteen fixed steps from 15 to 400, chosen across slider progress 0 to 100.
                sliderConfig.speedSteps = new int[]{15, 25, 35, 45, 50, 65, 75, 85, 90, 100, 125, 150, 200, 300, 400};
                sliderConfig.range = currentRange;
                sliderConfig.rangeDuration = currentRange.end - currentRange.start;
                final SpeedChangeCallback speedCallback = new SpeedChangeCallback(false, this, currentRange);
                final SpeedDialog speedDialog = new SpeedDialog();
                speedDialog.activity = this;
                speedDialog.config = sliderConfig;
                speedDialog.callback = speedCallback;
                speedDialog.videoPath = this.video.source.path;
                // The dialog is assembled by hand: the slider layout is added into a frame inside
                // the root view, and Apply and Cancel map to DialogButtonListener with 1 and 0,
                // while cancelling the dialog goes to DialogCancelListener.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131951815);
                speedDialog.rootView = getLayoutInflater().inflate(2131558448, null);
                final View sliderView = getLayoutInflater().inflate(2131558493, null);
                ((FrameLayout) speedDialog.rootView.findViewById(2131362340)).addView(sliderView);
                builder.setView(speedDialog.rootView)
                        .setPositiveButton("Apply", new DialogButtonListener(speedDialog, 1))
                        .setNegativeButton("Cancel", new DialogButtonListener(speedDialog, 0))
                        .setOnCancelListener(new DialogCancelListener(speedDialog));
                // The created dialog is stored on speedDialog, and it is shown through that field
                // at the end of this case.
                final Dialog speedAlert = builder.create();
                speedDialog.dialog = speedAlert;
                speedAlert.getWindow().getAttributes().windowAnimations = 2131951779;
                ((TextView) speedDialog.rootView.findViewById(2131362320)).setText("Video Speed");
                ((TextView) speedDialog.rootView.findViewById(2131362319)).setText("Use the slider to change clip speed.");
                final SurfaceView previewView = speedDialog.rootView.findViewById(2131362154);
                speedDialog.previewSurface = previewView;
                // The preview surface starts at speed 1.0 and registers itself as the holder's
                // callback so it hears when the surface is created or destroyed.
                final PreviewSurface preview = new PreviewSurface();
                preview.speed = 1.0F;
                preview.owner = speedDialog;
                preview.surfaceView = previewView;
                preview.holder = previewView.getHolder();
                preview.holder.addCallback(preview);
                // A failure preparing the surface is logged, sent to the crash reporter and
                // rethrown, so the dialog is never shown.
                try {
                    preview.holder.setFormat(PixelFormat.RGBX_8888);
                    preview.holder.setKeepScreenOn(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashReporter.getInstance().record(e);
                    throw e;
                }
                speedDialog.renderer = preview;
                speedDialog.previewSurface.setOnClickListener(new PreviewClickListener(speedDialog));
                speedDialog.dialog.show();
                break;
            case R.id.btnClipEdit:
                player.pause();
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The fragment gets the video serialized into its arguments, is added over
                // fragment_container and is remembered in overlayFragment so back can close it.
                final ClipEditFragment fragment = new ClipEditFragment();
                final Bundle arguments = new Bundle();
                arguments.putSerializable("video", video);
                fragment.setArguments(arguments);
                overlayFragment = fragment;
                transaction.add(R.id.fragment_container, fragment);
                transaction.commit();
                break;
            case R.id.btnUndo:
                // Undo pops the latest saved video; with an empty stack nothing changes. The
                // popped video replaces the field and reaches the player and timeline through
                // refreshTimeline.
                Stack<EditableVideo> stack = editor.undoStack;
                EditableVideo lastVideo = null;
                if (!stack.isEmpty()) {
                    Log.d("AB", "#################################### UNDO");
                    lastVideo = stack.pop();
                }
                if (lastVideo != null) {
                    video = lastVideo;
                    refreshTimeline(video);
                }
                break;
        }
    }

    /**
     * The player gets the video first, then the duration in milliseconds drives the rest: the
     * timeline takes whole seconds (12,900 ms gives 12), the seek bar max stays in milliseconds,
     * and the label formats whole seconds, so 125,000 ms shows 02:05.
     */
    public final void refreshTimeline(EditableVideo video) {
        player.setVideo(video);
        final long durationMillis = VideoEditor.getDurationMillis(video);
        timeline.setDurationSeconds((int)(durationMillis / 1000F));
        timeline.setVideo(video);

        ((SeekBar)findViewById(R.id.playerSeekBar)).setMax((int)durationMillis);
        final String readableDuration = DateUtils.formatElapsedTime(durationMillis / 1000);
        ((TextView)findViewById(R.id.durationText)).setText(readableDuration);
    }
}
