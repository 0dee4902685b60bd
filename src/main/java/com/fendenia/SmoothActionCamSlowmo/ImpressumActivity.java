/*
 * Shows the activity_impressum layout as a plain screen; onCreate only calls the superclass and
 * sets that layout.
 */
package com.fendenia.SmoothActionCamSlowmo;

import android.app.Activity;
import android.os.Bundle;

/**
 * The credits screen.
 */
public class ImpressumActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impressum);
    }
}
