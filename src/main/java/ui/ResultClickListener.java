/*
 * Handles the result screen's buttons, chosen by the action number given at construction. The
 * toggle actions ask the player whether it is playing and flip it; save copies the exported file
 * into the public Movies folder; exit finishes the activity.
 */
package ui;

import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.fendenia.SmoothActionCamSlowmo.VideoResultActivity;
import com.fendenia.SmoothActionCamSlowmo.tools.FilePathTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The result screen's buttons: 0 a tap on the video and 1 the play/pause button toggle playback, 2 saves to the gallery, 3 exits. */
public class ResultClickListener implements View.OnClickListener {

    private final VideoResultActivity activity;
    private final int action;

    public ResultClickListener(VideoResultActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
            case 1:
                // The state is read before the toggle, so the icon below is set for the new state,
                // not the old one.
                boolean play = !activity.player.isPlaying();
                if (play) activity.player.play();
                else activity.player.pause();
                activity.setPlayIcon(play);
                break;
            case 2:
                // A copy in the public Movies folder, announced to the media scanner, is what the gallery shows.
                File source = new File(activity.exportedVideoPath);
                // The copy keeps the exported file's name, so saving the same export twice
                // overwrites the first copy.
                File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), source.getName());
                try {
                    // The result of mkdirs is not checked; if the folder cannot be made, the copy
                    // below throws and the failure toast is shown.
                    copy.getParentFile().mkdirs();
                    Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    FilePathTools.InformMediaScannerAboutNewFile(activity, copy.getPath(), null);
                    Toast.makeText(activity, "Saved to gallery.", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    // A failed save only shows a toast; no partial copy is removed and nothing is
                    // logged.
                    Toast.makeText(activity, "Saving to gallery failed.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                activity.finish();
                break;
        }
    }
}
