/*
 * Mutable record of one selectable video mode: resolution, fps range, the radio button selecting
 * it, and a high-fps flag defaulting to true.
 */
package com.fendenia.SmoothActionCamSlowmo.camera;

import android.util.Range;
import android.util.Size;

import androidx.annotation.IdRes;

public class VideoConfigurationData{

    public Size resolution;

    @IdRes
    public int radioButtonId;

    public Range<Integer> fps;

    public boolean highFpsMode = true;

}
