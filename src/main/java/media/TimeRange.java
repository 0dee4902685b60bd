package media;

import java.io.Serializable;

/** A part of the source video (start and end in its milliseconds) played at a speed (below 1 is slow motion). */
public class TimeRange implements Serializable {
    public long start;
    public long end;
    public float speed = 1f;

    public TimeRange(long start, long end, float speed) {
        this.start = start;
        this.end = end;
        this.speed = speed;
    }

    /** How long the range plays at its speed. */
    public long getDurationMillis() {
        return (long) ((end - start) / speed);
    }
}
