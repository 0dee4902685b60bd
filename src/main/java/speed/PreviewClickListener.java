package speed;

import android.view.View;

import dialog.SpeedDialog;

/** A tap on the speed dialog's preview plays the range at the chosen speed, or stops it. */
public class PreviewClickListener implements View.OnClickListener {

    private final SpeedDialog speedDialog;

    public PreviewClickListener(SpeedDialog speedDialog) {
        this.speedDialog = speedDialog;
    }

    @Override
    public void onClick(View v) {
        speedDialog.renderer.toggle(speedDialog.getSelectedSpeed());
    }
}
