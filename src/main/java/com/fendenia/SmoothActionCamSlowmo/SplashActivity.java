package com.fendenia.SmoothActionCamSlowmo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shown once per process on top of LaunchActivity. With the extra "forcePatch" it first puts the
 * sound and overlay files into the app data folder, where FFMPEGTool reads them.
 */
public class SplashActivity extends Activity {

    public static boolean SPLASHWASSHOWN = false;

    private static final int SPLASH_DURATION = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        SPLASHWASSHOWN = true;

        if (getIntent().getBooleanExtra("forcePatch", false)) {
            Patch(this);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_DURATION);
    }

    /**
     * Writes dataDir/sfx/sfx_slowmo_start.wav, dataDir/sfx/sfx_slowmo_end.wav and
     * dataDir/vfx/vfx_overlay.png from the raw resources, leaving files that are already there.
     */
    public static void Patch(Context context) {
        LaunchActivity.saveas(context, R.raw.sfx_slowmo_start, "sfx", "sfx_slowmo_start.wav");
        LaunchActivity.saveas(context, R.raw.sfx_slowmo_end, "sfx", "sfx_slowmo_end.wav");
        LaunchActivity.saveas(context, R.raw.vfx_overlay, "vfx", "vfx_overlay.png");
    }
}
