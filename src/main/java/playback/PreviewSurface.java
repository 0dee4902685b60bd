package playback;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import dialog.SpeedDialog;
import reporting.CrashReporter;

/** The speed dialog's preview: the dialog's range on its own surface, played once at a chosen speed. */
public class PreviewSurface implements SurfaceHolder.Callback, Runnable {
    public float speed;
    public SpeedDialog owner;
    public SurfaceView surfaceView;
    public SurfaceHolder holder;
    private MediaPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Plays the range from its start at that speed, or stops it while it plays. */
    public void toggle(float speed) {
        if (player == null) return;
        if (player.isPlaying()) {
            run();
            return;
        }
        this.speed = speed;
        player.seekTo(owner.config.range.start, MediaPlayer.SEEK_CLOSEST);
        player.start();
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        handler.postDelayed(this, (long) (owner.config.rangeDuration / speed));
    }

    /** Stops the preview and puts it back at the start of the range. */
    @Override
    public void run() {
        handler.removeCallbacks(this);
        player.pause();
        player.seekTo(owner.config.range.start, MediaPlayer.SEEK_CLOSEST);
    }

    public void release() {
        handler.removeCallbacks(this);
        if (player != null) player.release();
        player = null;
    }

    /** The surface is there: the video is loaded and shows the start of the range. */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            player = new MediaPlayer();
            player.setDataSource(owner.videoPath);
            player.setDisplay(holder);
            player.prepare();
            player.seekTo(owner.config.range.start, MediaPlayer.SEEK_CLOSEST);
        } catch (IOException e) {
            CrashReporter.getInstance().record(e);
            release();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }
}
