package ui;

import android.app.Activity;
import android.widget.SeekBar;

import com.fendenia.SmoothActionCamSlowmo.R;
import com.fendenia.SmoothActionCamSlowmo.VideoEditor2Activity;
import com.fendenia.SmoothActionCamSlowmo.VideoResultActivity;

/**
 * Shows a playback position on a screen, run on the UI thread: 0 the timeline editor (seek bar and
 * timeline), 1 the result screen. A seek bar or timeline that the user is dragging is left alone.
 */
public class PositionUpdater implements Runnable {

    private final Activity activity;
    private final long millis;
    private final int screen;

    public PositionUpdater(Activity activity, long millis, int screen) {
        this.activity = activity;
        this.millis = millis;
        this.screen = screen;
    }

    @Override
    public void run() {
        if (screen == 0) {
            SeekBar seekBar = activity.findViewById(R.id.playerSeekBar);
            if (!seekBar.isPressed()) seekBar.setProgress((int) millis);
            VideoEditor2Activity.scrollToTime((VideoEditor2Activity) activity, millis, false);
        } else if (screen == 1) {
            VideoResultActivity result = (VideoResultActivity) activity;
            if (!result.seekBar.isPressed()) result.seekBar.setProgress((int) millis);
        }
    }
}
