package playback;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays one video on a SurfaceView with the platform MediaPlayer. Once the surface exists the
 * listener is told the player is ready; while playing it gets the position every 50 ms.
 */
public class VideoPlayer implements SurfaceHolder.Callback, Runnable {

    private final VideoPlayerListener listener;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public VideoPlayer(VideoPlayerListener listener, SurfaceView surfaceView) {
        this.listener = listener;
        mediaPlayer.setOnPreparedListener(mp -> listener.onVideoReady());
        mediaPlayer.setOnCompletionListener(mp -> {
            handler.removeCallbacks(this);
            listener.onPlaybackCompleted();
        });
        surfaceView.getHolder().addCallback(this);
    }

    public void load(String path) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(listener.getHostActivity(), Uri.parse(path));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("VideoPlayer", "Cannot load " + path, e);
        }
    }

    public void play() {
        mediaPlayer.start();
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void pause() {
        handler.removeCallbacks(this);
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /** exact seeks to that very frame, otherwise to the key frame before it. */
    public void seekTo(long millis, boolean exact) {
        mediaPlayer.seekTo(millis, exact ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC);
    }

    /** Only while playing: on a paused player a speed starts playback. */
    public void setSpeed(float speed) {
        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    public long getDurationMillis() {
        return mediaPlayer.getDuration();
    }

    public void release() {
        handler.removeCallbacks(this);
        mediaPlayer.release();
    }

    /** Reports the position and comes again in 50 ms, until paused. */
    @Override
    public void run() {
        listener.onPositionChanged(mediaPlayer.getCurrentPosition());
        handler.postDelayed(this, 50);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
        listener.onVideoPlayerReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mediaPlayer.setDisplay(null);
    }
}
