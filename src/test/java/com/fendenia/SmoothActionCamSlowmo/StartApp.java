/*
 * Runs the app the way a device starts it, so a person can look at the screens. Host.device sets
 * up the media and memory answers, the launcher intent starts LaunchActivity, and the host starts
 * the splash if one is asked for, then grants every permission asked and answers the request. With
 * the video property set, it also picks that file, starts the editor and presses play. A
 * screenshot of each screen is saved along the way.
 */
package com.fendenia.SmoothActionCamSlowmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The start: Android launches LaunchActivity; the host starts what it asks for, grants what it asks
 * and, with -Dvideo=path, picks that file in the document picker after Open File. Screenshots go to
 * target/screens/. Run: mvn -q test -Dtest=StartApp [-Dvideo=/path/clip.mp4]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.device();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fendenia.SmoothActionCamSlowmo", LaunchActivity.class.getName());
        LaunchActivity launch = Host.start(launcher);
        ShadowActivity shadow = shadowOf(launch);

        // Only a first start sends the splash; two seconds of looper time let it finish.
        Intent splash = Host.started(launch, SplashActivity.class);
        if (splash != null) {
            Activity splashScreen = Host.start(splash);
            System.out.println("Screen: " + Host.screenshot(splashScreen, "splash"));
            Host.idle(2000);
        }

        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        shadowOf(launch.getApplication()).grantPermissions(asked);
        // A fresh int array is all zeros, which is PERMISSION_GRANTED for every permission asked.
        int[] granted = new int[asked.length];
        launch.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, asked, granted);
        System.out.println("Screen: " + Host.screenshot(launch, "launch"));

        String video = System.getProperty("video");
        if (video == null || video.isEmpty()) return;
        File clip = new File(video).getAbsoluteFile();
        // Tells the device's metadata retriever the clip's size and rotation before the editor
        // reads them.
        Host.describe(clip.getPath());

        launch.findViewById(R.id.btnOpenFile).performClick();
        Intent picker = Host.startedForResult(launch);
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        Host.idle(100);

        Intent edit = Host.started(launch, VideoEditorProfActivity.class);
        Activity editor = Host.start(edit);
        Host.idle(2000);
        editor.findViewById(R.id.btn_play).performClick();
        // The real sleep lets worker threads progress, then the looper catches up on the main
        // thread.
        Thread.sleep(5000);
        Host.idle(1000);
        System.out.println("Screen: " + Host.screenshot(editor, "editor"));
    }
}
