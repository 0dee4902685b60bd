package ui;

import android.app.Activity;

import com.fendenia.SmoothActionCamSlowmo.VideoResultActivity;

/**
 * Shows a playback position on a screen, run on the UI thread: 1 the result screen. A seek bar
 * that the user is dragging is left alone.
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
        if (screen == 1) {
            VideoResultActivity result = (VideoResultActivity) activity;
            if (!result.seekBar.isPressed()) result.seekBar.setProgress((int) millis);
        }
    }
}
