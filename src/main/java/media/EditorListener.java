package media;

/** What the preview tells the editor screen: play state, the playing position and range, the end, and a (re)loaded video. */
public interface EditorListener {
    void onPlaybackStarted();
    void onPlaybackEnded(boolean muted, boolean initialPlayback);
    void onVideoChanged();
    void onPlayStateChanged(boolean playing);
    void onRangeSelected(TimeRange range);
    void onPositionChanged(long millis);
}
