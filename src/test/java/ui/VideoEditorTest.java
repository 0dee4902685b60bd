/*
 * Checks the instance VideoEditor on TimeRange lists: played duration, which range a played
 * position falls in, and splitting with a saved undo copy.
 */
package ui;

import static org.junit.Assert.*;

import org.junit.Test;

import media.EditableVideo;
import media.TimeRange;
import meta.VideoMeta;

/** The rules the timeline editor rests on: positions play each range at its speed. */
public class VideoEditorTest {

    /**
     * JUnit creates a new instance per test method, so each test's undo stack starts empty.
     */
    private final VideoEditor editor = new VideoEditor();

    private EditableVideo video(long durationMillis) {
        VideoMeta meta = new VideoMeta();
        meta.durationMillis = durationMillis;
        // fromMeta gives one range covering the whole duration.
        return editor.fromMeta(meta);
    }

    @Test
    public void durationAndLookupCountEachRangeAtItsSpeed() {
        EditableVideo video = video(6000);
        assertEquals(6000, VideoEditor.getDurationMillis(video));
        assertEquals(0, VideoEditor.getDurationMillis(null));
        assertTrue(editor.splitAt(video, 2000));
        video.ranges.get(1).speed = 0.25f;
        // The slow range's 4000 source ms play four times as long.
        assertEquals(2000 + 16000, VideoEditor.getDurationMillis(video));

        TimeRange first = video.ranges.get(0), slow = video.ranges.get(1);
        // Lookups use played positions: 0-1999 is the first range, 2000-17999 the slow one.
        assertSame(first, VideoEditor.getRangeAt(video, 1999));
        assertSame("a range's end is the next one's start", slow, VideoEditor.getRangeAt(video, 2000));
        assertSame(slow, VideoEditor.getRangeAt(video, 17999));
        assertSame("past the end, the last range", slow, VideoEditor.getRangeAt(video, 30000));
        assertEquals(2000, VideoEditor.getStartMillis(video, slow));
    }

    @Test
    public void splitCutsTheSourceWhereThePositionPlaysAndKeepsTheSpeed() {
        EditableVideo video = video(6000);
        video.ranges.get(0).speed = 0.5f;
        // 4000 played ms at speed 0.5 is 2000 ms of source, where the cut lands.
        assertTrue(editor.splitAt(video, 4000));
        assertEquals(2, video.ranges.size());
        assertEquals(2000, video.ranges.get(0).end);
        assertEquals(2000, video.ranges.get(1).start);
        assertEquals(6000, video.ranges.get(1).end);
        assertEquals(0.5f, video.ranges.get(1).speed, 0);

        // The saved state is a copy: the split did not reach it.
        assertEquals(1, editor.undoStack.size());
        assertEquals(6000, editor.undoStack.peek().ranges.get(0).end);
    }

    @Test
    public void splitAtARangeEdgeIsRefusedAndSavesNothing() {
        EditableVideo video = video(6000);
        // 0 and 6000 are the range's own edges, so there is nothing to cut.
        assertFalse(editor.splitAt(video, 0));
        assertFalse(editor.splitAt(video, 6000));
        assertEquals(1, video.ranges.size());
        assertTrue(editor.undoStack.isEmpty());
    }
}
