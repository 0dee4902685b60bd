/* Stand-in for libVLC's Media: a file whose length and picture size come from this machine's ffprobe. */
package org.videolan.libvlc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Media {

    final String path;
    long duration = -1;
    int width;
    int height;

    public Media(LibVLC libVLC, String path) {
        this.path = path;
    }

    /**
     * Both arguments are ignored because no decoder runs here, whereas libVLC uses them to turn
     * hardware decoding on or off for this media.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** Reads the length (ms) and the picture size; false when the file can't be read. */
    public boolean parse() {
        try {
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height:format=duration", "-of", "default=nw=1", path).start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
                String line;
                while ((line = out.readLine()) != null) {
                    String[] pair = line.split("=", 2);
                    if (pair.length < 2 || pair[1].equals("N/A")) continue;
                    if (pair[0].equals("duration")) duration = Math.round(Double.parseDouble(pair[1]) * 1000);
                    else if (pair[0].equals("width")) width = Integer.parseInt(pair[1]);
                    else if (pair[0].equals("height")) height = Integer.parseInt(pair[1]);
                }
            }
            return probe.waitFor() == 0 && duration >= 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Frees nothing because no native media is held, whereas libVLC drops its native reference
     * here.
     */
    public void release() {
    }

    public static class VideoTrack {
        public int width;
        public int height;
        public int sarNum = 1;
        public int sarDen = 1;
        public int orientation = Orientation.TopLeft;

        public static final class Orientation {
            public static final int TopLeft = 0;
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }
    }
}
