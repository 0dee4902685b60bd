/*
 * Sends the exported video to another app with an ACTION_SEND intent. The button's id picks either
 * one fixed app package or the system chooser, and a missing app becomes a toast.
 */
package ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.fendenia.SmoothActionCamSlowmo.R;
import com.fendenia.SmoothActionCamSlowmo.VideoResultActivity;

import java.io.File;

/** The five share buttons: Messenger, Facebook and Instagram send the video to that app, Share and Other through the chooser. */
public class ShareClickListener implements View.OnClickListener {

    private final VideoResultActivity activity;

    public ShareClickListener(VideoResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The stream is a file URI of the exported video's path, with a generic video MIME type.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("video/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(activity.exportedVideoPath)));
        int id = v.getId();
        // A set package limits the intent to that one app; any id other than the three app buttons
        // falls through to the chooser.
        if (id == R.id.btnMessenger) send.setPackage("com.facebook.orca");
        else if (id == R.id.btnFacebook) send.setPackage("com.facebook.katana");
        else if (id == R.id.btnInstagram) send.setPackage("com.instagram.android");
        else send = Intent.createChooser(send, "Share video");
        try {
            // Only a direct send to an app that is not installed throws here; the chooser is shown
            // even when no app can take the video.
            activity.startActivity(send);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "The app is not installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
