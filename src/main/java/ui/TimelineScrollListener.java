package ui;

import android.view.View;
import android.widget.SeekBar;

import com.fendenia.SmoothActionCamSlowmo.R;
import com.fendenia.SmoothActionCamSlowmo.VideoEditor2Activity;

/** A scroll of the timeline by the user's finger seeks the preview there and moves the seek bar along. */
public class TimelineScrollListener implements View.OnScrollChangeListener {

    private final VideoEditor2Activity activity;

    public TimelineScrollListener(VideoEditor2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (!activity.userScrolling) return;
        long millis = activity.timeline.getPositionMillis();
        activity.player.seekTo(millis);
        ((SeekBar) activity.findViewById(R.id.playerSeekBar)).setProgress((int) millis);
    }
}
