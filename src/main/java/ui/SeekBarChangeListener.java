/*
 * Turns a user's drag on a seek bar into a seek on that screen's player. The screen number passed
 * in picks the activity type to cast to.
 */
package ui;

import android.app.Activity;
import android.widget.SeekBar;

import com.fendenia.SmoothActionCamSlowmo.VideoEditor2Activity;
import com.fendenia.SmoothActionCamSlowmo.VideoResultActivity;

/** A drag on a screen's seek bar seeks its player: 0 the timeline editor (and scrolls its timeline there), 1 the result screen. */
public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    private final Activity activity;
    private final int screen;

    public SeekBarChangeListener(Activity activity, int screen) {
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // PositionUpdater sets the same seek bar's progress while the video plays; without this
        // check each of those updates would seek the player back to where it already is.
        if (!fromUser) return;
        if (screen == 0) {
            VideoEditor2Activity editor = (VideoEditor2Activity) activity;
            editor.player.seekTo(progress);
            VideoEditor2Activity.scrollToTime(editor, progress, true);
        } else if (screen == 1) ((VideoResultActivity) activity).player.seekTo(progress, true);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
