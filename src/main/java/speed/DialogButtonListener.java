package speed;

import android.content.DialogInterface;

import dialog.SpeedDialog;

/** The speed dialog's buttons: 1 applies the chosen speed, 0 leaves the range as it was. */
public class DialogButtonListener implements DialogInterface.OnClickListener {

    private final SpeedDialog speedDialog;
    private final int button;

    public DialogButtonListener(SpeedDialog speedDialog, int button) {
        this.speedDialog = speedDialog;
        this.button = button;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        speedDialog.close(button == 1);
    }
}
