package media;

/** The extras an export can add to a video. */
public enum ExportFeature {
    SlowmoStartSfx,
    SlowmoEndSfx
}
