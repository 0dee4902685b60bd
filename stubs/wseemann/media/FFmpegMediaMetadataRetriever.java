/*
 * Stand-in for wseemann's FFmpegMediaMetadataRetriever: metadata from this machine's ffprobe and scaled
 * frames decoded by its ffmpeg (Debian's package ffmpeg).
 */
package wseemann.media;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FFmpegMediaMetadataRetriever {

    public static final int OPTION_PREVIOUS_SYNC = 0;
    public static final int OPTION_NEXT_SYNC = 1;

    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_AUDIO_CODEC = "audio_codec";
    public static final String METADATA_KEY_VIDEO_CODEC = "video_codec";
    public static final String METADATA_KEY_FRAMERATE = "framerate";

    private String path;
    private final Map<String, String> metadata = new HashMap<>();

    /** Reads the file's metadata; a missing or unreadable file throws IllegalArgumentException. */
    public void setDataSource(String path) throws IllegalArgumentException {
        // Only a local file is accepted, so a URL such as an http one throws here, though the
        // library also opens network sources.
        if (path == null || !new File(path).isFile()) throw new IllegalArgumentException("No such file: " + path);
        byte[] out = run("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_type,codec_name,avg_frame_rate", "-of", "default=nw=1", path);
        if (out == null) throw new IllegalArgumentException("Not a media file: " + path);
        metadata.clear();
        String type = "";
        for (String line : new String(out).split("\n")) {
            String[] pair = line.trim().split("=", 2);
            if (pair.length < 2) continue;
            if (pair[0].equals("codec_name")) metadata.put("codec_name", pair[1]);
            else if (pair[0].equals("codec_type")) {
                type = pair[1];
                String codec = metadata.remove("codec_name");
                if (codec != null) metadata.putIfAbsent(type + "_codec", codec);
            } else if (pair[0].equals("avg_frame_rate") && type.equals("video") && pair[1].contains("/")) {
                String[] rate = pair[1].split("/");
                if (!rate[1].equals("0")) metadata.putIfAbsent(METADATA_KEY_FRAMERATE, String.format(Locale.ENGLISH, "%.2f",
                        Double.parseDouble(rate[0]) / Double.parseDouble(rate[1])));
            } else if (pair[0].equals("duration") && !pair[1].equals("N/A")) {
                metadata.put(METADATA_KEY_DURATION, String.valueOf(Math.round(Double.parseDouble(pair[1]) * 1000)));
            }
        }
        if (!metadata.containsKey(METADATA_KEY_VIDEO_CODEC) && !metadata.containsKey(METADATA_KEY_AUDIO_CODEC)) {
            throw new IllegalArgumentException("No media streams: " + path);
        }
        this.path = path;
    }

    public String extractMetadata(String key) {
        return metadata.get(key);
    }

    public Metadata getMetadata() {
        return new Metadata(new HashMap<>(metadata));
    }

    /** The frame at timeUs (microseconds) scaled to width x height, or null where the file has none. */
    public Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        if (path == null || timeUs < 0 || width <= 0 || height <= 0) return null;
        // The option is ignored because ffmpeg seeks to timeUs itself, whereas the library uses it
        // to choose the previous, next or closest sync frame.
        byte[] rgba = run("ffmpeg", "-v", "error", "-ss", String.format(Locale.ENGLISH, "%.3f", timeUs / 1000000d),
                "-i", path, "-frames:v", "1", "-vf", "scale=" + width + ":" + height,
                "-f", "rawvideo", "-pix_fmt", "rgba", "-");
        if (rgba == null || rgba.length < width * height * 4) return null;
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16 | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        path = null;
    }

    /** Runs a tool of this machine and returns its standard output, or null when it fails. */
    private static byte[] run(String... command) {
        try {
            Process process = new ProcessBuilder(new ArrayList<>(Arrays.asList(command)))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            return process.waitFor() == 0 ? out.toByteArray() : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static class Metadata {
        private final Map<String, String> values;

        Metadata(Map<String, String> values) {
            this.values = values;
        }

        /** A key the file has no value for throws IllegalStateException. */
        public String getString(String key) {
            String value = values.get(key);
            if (value == null) throw new IllegalStateException("No metadata for " + key);
            return value;
        }
    }
}
