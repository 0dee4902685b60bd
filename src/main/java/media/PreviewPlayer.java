package media;

import android.app.Activity;
import android.view.SurfaceView;

import playback.VideoPlayer;
import playback.VideoPlayerListener;
import ui.VideoEditor;

/**
 * Plays the edited video: its ranges one after another, each at its speed, with positions in the
 * edited video's time. Once its surface is ready it asks the screen for the video and loads it.
 */
public class PreviewPlayer implements VideoPlayerListener {

    public final VideoPlayer videoPlayer;
    private final Activity activity;
    private final EditorListener listener;
    private EditableVideo video;
    private TimeRange range;
    private long positionMillis;
    private boolean loaded;

    public PreviewPlayer(SurfaceView surfaceView, Activity activity, VideoEditor editor, EditorListener listener) {
        this.activity = activity;
        this.listener = listener;
        videoPlayer = new VideoPlayer(this, surfaceView);
    }

    /** A new or edited video; the position stays where it was. */
    public void setVideo(EditableVideo video) {
        this.video = video;
        if (loaded) seekTo(Math.min(positionMillis, VideoEditor.getDurationMillis(video)));
    }

    public void seekTo(long millis) {
        positionMillis = millis;
        range = VideoEditor.getRangeAt(video, millis);
        videoPlayer.seekTo(range.start + (long) ((millis - VideoEditor.getStartMillis(video, range)) * range.speed), true);
        if (videoPlayer.isPlaying()) videoPlayer.setSpeed(range.speed);
    }

    public void play() {
        if (!loaded) return;
        if (positionMillis >= VideoEditor.getDurationMillis(video)) seekTo(0);
        videoPlayer.play();
        videoPlayer.setSpeed(range.speed);
        listener.onPlaybackStarted();
    }

    public void pause() {
        videoPlayer.pause();
        listener.onPlayStateChanged(false);
    }

    @Override
    public Activity getHostActivity() {
        return activity;
    }

    @Override
    public void onVideoPlayerReady() {
        loaded = false;
        listener.onVideoChanged();
        videoPlayer.load(video.source.path);
    }

    @Override
    public void onVideoReady() {
        loaded = true;
        seekTo(positionMillis);
    }

    /** At the end of a range the next one follows; after the last one playback ends. */
    @Override
    public void onPositionChanged(long millis) {
        if (millis >= range.end) {
            int next = video.ranges.indexOf(range) + 1;
            if (next == video.ranges.size()) {
                onPlaybackCompleted();
                return;
            }
            range = video.ranges.get(next);
            videoPlayer.seekTo(range.start, true);
            videoPlayer.setSpeed(range.speed);
            listener.onRangeSelected(range);
            millis = range.start;
        }
        positionMillis = VideoEditor.getStartMillis(video, range) + (long) ((Math.max(millis, range.start) - range.start) / range.speed);
        listener.onPositionChanged(positionMillis);
    }

    @Override
    public void onPlaybackCompleted() {
        pause();
        positionMillis = VideoEditor.getDurationMillis(video);
        listener.onPositionChanged(positionMillis);
        listener.onPlaybackEnded(false, false);
    }

    @Override
    public void onPlaybackEnded(boolean lastPlaylistItem, boolean initialPlayback) {
    }
}
