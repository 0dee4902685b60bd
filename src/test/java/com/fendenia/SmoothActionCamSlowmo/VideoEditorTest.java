/*
 * Tests the static VideoEditor on section lists: the default speed NewVideo picks from a clip's
 * frame rate, splitting and merging with their shared undo history, and the mapping between
 * source-file time and preview time when sections have different speeds or have gaps between them.
 */
package com.fendenia.SmoothActionCamSlowmo;

import static org.junit.Assert.*;

import com.fendenia.SmoothActionCamSlowmo.tools.EditableVideo;
import com.fendenia.SmoothActionCamSlowmo.tools.VideoEditor;
import com.fendenia.SmoothActionCamSlowmo.tools.VideoSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {

    /**
     * Builds a video from start/end pairs in milliseconds plus a parallel speeds array, which
     * needs one entry per pair or the loop throws; clear drops the section NewVideo adds.
     */
    private static EditableVideo video(long[][] sections, float... speeds) {
        EditableVideo video = VideoEditor.NewVideo(1, 30);
        video.clear();
        for (int i = 0; i < sections.length; i++) {
            VideoSection section = new VideoSection();
            section.TimeStart = sections[i][0];
            section.TimeEnd = sections[i][1];
            section.speedFactor = speeds[i];
            video.add(section);
        }
        return video;
    }

    @Test
    public void newVideoPlaysTheClipAs30FpsWithinLimits() {
        // Each expected speed plays the clip at 30 fps: 30/60 = 0.5 and 30/15 = 2. 30/240 would be
        // 0.125, yet the assertion expects exactly 0.13.
        assertEquals(0.5f, VideoEditor.NewVideo(6000, 60).get(0).speedFactor, 0);
        assertEquals(0.13f, VideoEditor.NewVideo(6000, 240).get(0).speedFactor, 0);
        assertEquals(2f, VideoEditor.NewVideo(6000, 15).get(0).speedFactor, 0);
    }

    @Test
    public void splitKeepsTheSpeedAndIsRefusedAtAnEdge() {
        EditableVideo video = video(new long[][]{{0, 1000}}, 0.25f);
        // 1000 is the section's end, so nothing is split, though the next line still expects an
        // undo state.
        VideoEditor.Split(video, 1000);
        assertEquals(1, video.size());
        assertTrue(VideoEditor.IsUndoPossible());
        VideoEditor.Split(video, 400);
        assertEquals(400, video.get(0).TimeEnd);
        assertEquals(400, video.get(1).TimeStart);
        assertEquals(0.25f, video.get(1).speedFactor, 0);
        // Both undos must return a list, with sizes adding up to 2, and a third finds the history
        // empty.
        assertEquals(2, VideoEditor.Undo().size() + VideoEditor.Undo().size());
        assertNull(VideoEditor.Undo());
    }

    @Test
    public void mergeJoinsTheCloserNeighbour() {
        EditableVideo video = video(new long[][]{{0, 1000}, {1000, 2000}, {2000, 3000}}, 1f, 0.5f, 0.25f);
        // 1400 is 400 ms from the middle section's start and 600 from its end, so it joins the
        // earlier neighbour into 0-2000 at that neighbour's speed.
        VideoEditor.Merge(video, 1400);
        assertEquals(2, video.size());
        assertEquals(2000, video.get(0).TimeEnd);
        assertEquals(1f, video.get(0).speedFactor, 0);
        // 2100 is again nearer its section's start (100 against 900), so everything becomes
        // 0-3000.
        VideoEditor.Merge(video, 2100);
        assertEquals(1, video.size());
        assertEquals(3000, video.get(0).TimeEnd);

        EditableVideo single = VideoEditor.NewVideo(1000, 30);
        VideoEditor.Merge(single, 500);
        assertFalse(VideoEditor.IsUndoPossible());
    }

    @Test
    public void positionsMapAcrossSpeedsAndGaps() {
        // Source 500-1000 at 0.5 plays 1000 ms and 1500-2500 at 1 plays 1000 more, 2000 in all.
        // Source 1700 gives preview 1000 + 200 = 1200, and preview 500 gives source 500 + 500 ×
        // 0.5 = 750. Past the end maps to 1500, the last section's start.
        EditableVideo video = video(new long[][]{{500, 1000}, {1500, 2500}}, 0.5f, 1f);
        assertEquals(1000, VideoEditor.FromWholeClipToPreviewPosition(video, 1000));
        assertEquals(1200, VideoEditor.FromWholeClipToPreviewPosition(video, 1700));
        assertEquals(1700, VideoEditor.FromPreviewToWholeClip(video, 1200));
        assertEquals(750, VideoEditor.FromPreviewToWholeClip(video, 500));
        assertEquals(1500, VideoEditor.FromPreviewToWholeClip(video, 5000));
        assertEquals(2000, VideoEditor.ExpectedVideoLengthMillis(video));

        // A section's start belongs to it, a time past the end gives the last index, and 1200, in
        // the gap, gives the earlier section.
        assertEquals(1, VideoEditor.GetVideoSectionIndexForFileTime(video, 1500));
        assertEquals(1, VideoEditor.GetVideoSectionIndexForFileTime(video, 9000));
        assertEquals(0, VideoEditor.GetVideoSectionIndexForFileTime(video, 1200));
        assertEquals(500, VideoEditor.GetPreviewStart(video));
    }
}
