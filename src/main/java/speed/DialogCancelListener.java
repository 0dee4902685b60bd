package speed;

import android.content.DialogInterface;

import dialog.SpeedDialog;

/** The back key closes the speed dialog without a change. */
public class DialogCancelListener implements DialogInterface.OnCancelListener {

    private final SpeedDialog speedDialog;

    public DialogCancelListener(SpeedDialog speedDialog) {
        this.speedDialog = speedDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        speedDialog.close(false);
    }
}
