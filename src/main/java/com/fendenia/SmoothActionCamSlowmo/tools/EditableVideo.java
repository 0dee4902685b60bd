/*
 * Holds an edited video as an ordered list of VideoSection entries. The copy constructor builds
 * new section objects with the same start, end and speed values, so later field changes on the
 * copy leave the source's sections untouched.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

import java.util.ArrayList;

public class EditableVideo extends ArrayList<VideoSection> {
    public EditableVideo() {
        super();
    }

    public EditableVideo(EditableVideo otherEditableVideo) {
        super();

        for (VideoSection videoSection : otherEditableVideo) {
            VideoSection tmpSection = new VideoSection();
            tmpSection.TimeStart = videoSection.TimeStart;
            tmpSection.TimeEnd = videoSection.TimeEnd;
            tmpSection.speedFactor = videoSection.speedFactor;
            add(tmpSection);
        }
    }
}
