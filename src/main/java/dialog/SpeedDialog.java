package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import com.fendenia.SmoothActionCamSlowmo.R;

import callback.SpeedChangeCallback;
import playback.PreviewSurface;
import speed.SpeedSliderConfig;

/** The Change Speed dialog: a slider over the speed steps, a preview of the range, Apply and Cancel. */
public class SpeedDialog {
    public Activity activity;
    public SpeedSliderConfig config;
    public SpeedChangeCallback callback;
    public String videoPath;
    public View rootView;
    public Dialog dialog;
    public SurfaceView previewSurface;
    public PreviewSurface renderer;

    /** The speed step under the slider, e.g. 0.25 for 25. */
    public float getSelectedSpeed() {
        SeekBar slider = rootView.findViewById(R.id.speedSlider);
        int step = Math.round((slider.getProgress() - config.minProgress) * (config.speedSteps.length - 1f) / (config.maxProgress - config.minProgress));
        return config.speedSteps[step] / 100f;
    }

    /** Applies the chosen speed or not, and closes the dialog and its preview. */
    public void close(boolean apply) {
        if (apply) callback.onSpeedChanged(getSelectedSpeed());
        renderer.release();
        dialog.dismiss();
    }
}
