package media;

/** The extras an export can add to a video. */
public enum ExportFeature {
    SlowmoStartSfx,
    SlowmoEndSfx,
    /** The app's logo over the video (no ads then). */
    Branding,
    /** A .webm with VP9 instead of an .mp4. */
    VP9VideoEncoding,
    /** Lens correction and a crop of landscape videos. */
    FishEyeEffect
}
