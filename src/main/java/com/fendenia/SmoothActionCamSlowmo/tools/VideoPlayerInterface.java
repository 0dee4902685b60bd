/*
 * Contract for the player behind VideoEditorProfActivity. An implementation is bound through
 * initForActivity, loads a file with PrepareFile, and receives the edited sections through
 * setPreviewInformation.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

import android.view.SurfaceView;
import android.widget.SeekBar;

import com.fendenia.SmoothActionCamSlowmo.VideoEditorProfActivity;

public interface VideoPlayerInterface {

    void initForActivity(VideoEditorProfActivity videoEditorActivity, SurfaceView surfaceView, SeekBar positionSeeker);

    void PrepareFile(String filepath) throws IllegalArgumentException;

    void PlayFile();

    void Play();

    void Pause();

    boolean IsPlaying();

    long GetFileTime();

    void SeekTo(long timeInMillisecs);

    void requestSeekbarUpdate();

    void Rewind(int sectionIndex);

    void setPreview(boolean preview);

    long getDuration();

    void setTrimmed(boolean isTrimmed);

    void setPreviewInformation(EditableVideo newVideo, long seekToPosition);

    void setPreviewInformation(EditableVideo newVideo);

    void setSFXSettings(boolean playSlowmoStartSFX, boolean playSlowmoEndSFX);

    void DestroyInstance();

    float getFPS();
}
