package meta;

import java.io.Serializable;

/** The facts of a source video that the editor works from. */
public class VideoMeta implements Serializable {
    public String path;
    public long durationMillis;
    public float fps;
    /** Width and height as displayed. */
    public int[] resolution;
    public boolean isLandscape;
    public boolean hasAudio;
}
