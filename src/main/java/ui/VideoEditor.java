package ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Stack;

import media.EditableVideo;
import media.TimeRange;
import meta.VideoMeta;

/**
 * The timeline edits. Positions are in the edited video's time, where each range lasts its length
 * divided by its speed; the ranges hold source times.
 */
public class VideoEditor {

    public final Stack<EditableVideo> undoStack = new Stack<>();

    /** The whole source as one range at normal speed. */
    public EditableVideo fromMeta(VideoMeta meta) {
        EditableVideo video = new EditableVideo();
        video.source = meta;
        video.ranges.add(new TimeRange(0, meta.durationMillis, 1f));
        return video;
    }

    /** Splits the range at that position in two of the same speed; at a range edge there is nothing to split. */
    public boolean splitAt(EditableVideo video, long millis) {
        TimeRange range = getRangeAt(video, millis);
        long at = range.start + (long) ((millis - getStartMillis(video, range)) * range.speed);
        if (at <= range.start || at >= range.end) return false;
        saveUndoState(video);
        video.ranges.add(video.ranges.indexOf(range) + 1, new TimeRange(at, range.end, range.speed));
        range.end = at;
        return true;
    }

    /** Keeps a copy of the video as it is now for Undo. */
    public void saveUndoState(EditableVideo video) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(video);
            undoStack.push((EditableVideo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The range that plays at that position; past the end, the last one. */
    public static TimeRange getRangeAt(EditableVideo video, long millis) {
        long end = 0;
        for (TimeRange range : video.ranges) {
            end += range.getDurationMillis();
            if (millis < end) return range;
        }
        return video.ranges.get(video.ranges.size() - 1);
    }

    /** Where the range starts to play. */
    public static long getStartMillis(EditableVideo video, TimeRange range) {
        long start = 0;
        for (TimeRange before : video.ranges) {
            if (before == range) break;
            start += before.getDurationMillis();
        }
        return start;
    }

    /** How long the video plays (0 before there is one). */
    public static long getDurationMillis(EditableVideo video) {
        long duration = 0;
        if (video != null) for (TimeRange range : video.ranges) duration += range.getDurationMillis();
        return duration;
    }
}
