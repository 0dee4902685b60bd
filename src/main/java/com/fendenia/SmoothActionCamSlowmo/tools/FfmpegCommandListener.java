/*
 * Receives an FFMPEG command's lifecycle callbacks: its start, its outcome, and its progress
 * within each state.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

public interface FfmpegCommandListener {
    void OnCommandStarted();
    void OnCommandSuccess(String outputPath);
    void OnCommandFailed(String message);
    void OnCommandProgress(FFMPEGTool.State state, int progress);
}
