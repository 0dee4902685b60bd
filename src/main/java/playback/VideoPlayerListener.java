package playback;

import android.app.Activity;

/**
 * What a VideoPlayer tells its screen: the surface is ready (load a video now), the loaded video
 * is ready to play, the position while playing, and the end of the video.
 */
public interface VideoPlayerListener {
    Activity getHostActivity();
    void onPlaybackEnded(boolean lastPlaylistItem, boolean initialPlayback);
    void onPositionChanged(long millis);
    void onPlaybackCompleted();
    void onVideoPlayerReady();
    void onVideoReady();
}
