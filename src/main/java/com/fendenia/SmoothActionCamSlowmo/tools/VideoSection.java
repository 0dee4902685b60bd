/*
 * Mutable range of source-file time with a playback speed factor, which defaults to 1.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

public class VideoSection {

    public long TimeStart;
    public long TimeEnd;
    public float speedFactor = 1F;
}
