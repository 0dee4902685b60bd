package callback;

import com.fendenia.SmoothActionCamSlowmo.VideoEditor2Activity;

import media.TimeRange;

/** Gives the range (or, with allRanges, every range) the speed chosen in the speed dialog; Undo can take it back. */
public class SpeedChangeCallback {

    private final boolean allRanges;
    private final VideoEditor2Activity activity;
    private final TimeRange range;

    public SpeedChangeCallback(boolean allRanges, VideoEditor2Activity activity, TimeRange range) {
        this.allRanges = allRanges;
        this.activity = activity;
        this.range = range;
    }

    public void onSpeedChanged(float speed) {
        activity.editor.saveUndoState(activity.video);
        for (TimeRange changed : activity.video.ranges) {
            if (allRanges || changed == range) changed.speed = speed;
        }
        activity.refreshTimeline(activity.video);
    }
}
