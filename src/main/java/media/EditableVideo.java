package media;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import meta.VideoMeta;

/** The video being edited: its source, the ranges that play one after another, and the export settings. */
public class EditableVideo implements Serializable {
    public VideoMeta source;
    public final List<TimeRange> ranges = new ArrayList<>();
    public final EnumSet<ExportFeature> features = EnumSet.noneOf(ExportFeature.class);
    public String outputFileName;
    public int frameRate;
    public int bitRate;
    public int qualityLevel;

    public void addFeature(ExportFeature feature) {
        features.add(feature);
    }
}
