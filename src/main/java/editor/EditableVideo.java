package editor;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import media.ExportFeature;
import media.TimeRange;
import meta.VideoMeta;

/**
 * A video to export: the source video's facts, its clips (source times, each at its speed) in the
 * order they play, the export settings and the features to add.
 */
public class EditableVideo implements Serializable {
    public String name;
    public VideoMeta videoInfo;
    public final List<TimeRange> clips = new ArrayList<>();
    public final EnumSet<ExportFeature> features = EnumSet.noneOf(ExportFeature.class);
    /** Frames per second of the export, 0 for the source's. */
    public int targetFps;
    /** Slow motion: 0 stretches the frames, 1 blends new ones in, 2 computes them from the motion. */
    public int smoothing;
    /** The shorter side of the export at most, -1 for no limit. */
    public int maxResolution = -1;

    public TimeRange getClip(int index) {
        return clips.get(index);
    }

    /** A name, without extension, for a file beside that path that is not taken: its name with _1, _2, ... */
    public static String createFileName(String path) {
        int dot = path.lastIndexOf('.');
        int n = 1;
        while (new File(path.substring(0, dot) + "_" + n + path.substring(dot)).exists()) n++;
        return new File(path.substring(0, dot)).getName() + "_" + n;
    }
}
