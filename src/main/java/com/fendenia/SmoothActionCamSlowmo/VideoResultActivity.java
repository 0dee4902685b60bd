/*
 * Plays back an exported video whose path comes from the "exportedVideo" intent extra, with a seek
 * bar, duration label, play/pause button and share, save and exit buttons. Loading follows
 * VideoPlayer callbacks: once the player is ready the path is loaded, and once the video is ready
 * the seek bar and label take its length and playback starts. onDestroy releases the player and
 * sets it to null, and both ready callbacks check for null, so a callback arriving after
 * destruction only logs. Reaching the end pauses and rewinds through resetPlayback, and a banner
 * ad is added only when AdSettings.adsEnabled is set.
 */
package com.fendenia.SmoothActionCamSlowmo;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ads.AdSettings;
import ads.BannerAd;

import playback.VideoPlayer;
import playback.VideoPlayerListener;

import ui.PositionUpdater;
import ui.ResultClickListener;
import ui.SeekBarChangeListener;
import ui.ShareClickListener;

public class VideoResultActivity extends AppCompatActivity implements VideoPlayerListener {
    public static final int INITIAL_POSITION = 0;
    public VideoPlayer player;
    public String exportedVideoPath;
    public SeekBar seekBar;
    public TextView durationText;
    public ImageButton playPauseButton;


    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_videoresult);

        //Set the action bar title and hide the action bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Smooth Action-Cam Slowmo");
        actionBar.hide();
        actionBar.setDisplayHomeAsUpEnabled(true);

        exportedVideoPath = getIntent().getStringExtra("exportedVideo");

        // The banner is created only when the ads flag is on; otherwise the container stays empty.
        if(AdSettings.adsEnabled) {
            final FrameLayout adViewContainer = findViewById(R.id.ad_view_container);
            new BannerAd(this, adViewContainer, "YOUR_AD_UNIT_ID");
        }

        final SurfaceView playerSurfaceView = findViewById(R.id.videoView);
        seekBar = findViewById(R.id.player_seekbar);
        durationText = findViewById(R.id.player_duration);
        player = new VideoPlayer(this, playerSurfaceView);

        // Each ResultClickListener gets its own number: 0 for the surface, 1 for play/pause, 2 for
        // save and 3 for exit.
        playerSurfaceView.setOnClickListener(new ResultClickListener(this, 0));
        playPauseButton = findViewById(R.id.btnPlayPause);
        playPauseButton.setOnClickListener(new ResultClickListener(this, 1));
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this, 1));
        // One listener instance serves all five share buttons.
        ShareClickListener shareListener = new ShareClickListener(this);

        findViewById(R.id.btnShare).setOnClickListener(shareListener);
        findViewById(R.id.btnMessenger).setOnClickListener(shareListener);
        findViewById(R.id.btnFacebook).setOnClickListener(shareListener);
        findViewById(R.id.btnInstagram).setOnClickListener(shareListener);
        findViewById(R.id.btnOther).setOnClickListener(shareListener);

        findViewById(R.id.btnSaveToGallery).setOnClickListener(new ResultClickListener(this, 2));
        findViewById(R.id.btnExit).setOnClickListener(new ResultClickListener(this, 3));
    }

    @Override
    public final Activity getHostActivity() {
        return this;
    }
    @Override
    public final void onPlaybackEnded(boolean lastPlaylistItem, boolean initialPlayback) {
    }
    @Override
    public final void onPositionChanged(long millis) {
        runOnUiThread(new PositionUpdater(this, millis, 1));
    }
    @Override
    public final void onPlaybackCompleted() {
        resetPlayback();
    }
    @Override
    public final void onVideoPlayerReady() {
        // player is null only after onDestroy, so a late ready callback stops here instead of
        // loading into a released player.
        if (player == null) {
            Log.d("VideoResultActivity", "OnVideoPlayerReady: Activity was already destroyed.");
            return;
        }
        player.load(exportedVideoPath);
    }
    @Override
    public final void onVideoReady() {
        if (player == null) {
            Log.d("VideoResultActivity", "OnVideoReady: Activity was already destroyed.");
            return;
        }
        player.play();
        // The seek bar max is in milliseconds, matching position reports; the label shows whole
        // seconds, so 65,400 ms reads 01:05.
        seekBar.setMax((int) this.player.getDurationMillis());
        ((TextView) findViewById(2131362343)).setText(DateUtils.formatElapsedTime(this.player.getDurationMillis() / 1000));
        this.player.play();
        setPlayIcon(true);
    }


    @Override
    public final void onDestroy() {
        // Releasing and then nulling the player makes the null checks in the ready callbacks stop
        // any late work.
        player.release();
        player = null;
        super.onDestroy();
    }
    @Override
    public final void onPause() {
        // Playback pauses when the screen leaves the foreground and is not resumed automatically
        // on return.
        player.pause();
        super.onPause();
    }

    public final void resetPlayback() {
        player.pause();
        // Rewinds to the 1 ms mark and shows the play icon, so the next tap starts again from the
        // beginning.
        player.seekTo(1L, true);
        setPlayIcon(false);
    }

    /**
     * true shows the pause icon and false the play icon, so the button shows the action a tap will
     * take.
     */
    public final void setPlayIcon(boolean playing) {
        if (playing)
            playPauseButton.setImageResource(R.drawable.ic_pause_white_18dp);
        else {
            playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_18dp);
        }
    }
}
