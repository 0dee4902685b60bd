/*
 * Stand-in for libVLC's MediaPlayer: a plain player with no picture. Its clock runs on the main looper at
 * the set rate and sends the events the app listens to: Opening, Buffering, Playing, Paused, Stopped,
 * TimeChanged every 40 ms of playback before the end, then EndReached at the media's length.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        /**
         * EncounteredError, PositionChanged and Vout are never sent by this stub, though libVLC
         * sends them, so a listener that waits on them gets nothing.
         */
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int Vout = 0x112;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final long TICK_MS = 40;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private EventListener listener;
    private Media media;
    private boolean playing = false;
    private boolean opened = false;
    private float rate = 1f;
    private long time = 0;
    private long lastTick;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            advance();
            if (time >= getLength()) {
                playing = false;
                send(Event.EndReached, 0);
            } else {
                send(Event.TimeChanged, 0);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        time = Math.min(getLength(), time + (long) ((now - lastTick) * rate));
        lastTick = now;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
        if (media.getDuration() < 0) media.parse();
        opened = false;
        time = 0;
    }

    public void play() {
        if (media == null || playing) return;
        if (!opened) {
            opened = true;
            send(Event.Opening, 0);
            send(Event.Buffering, 100f);
            handler.post(() -> vout.newLayout(media.width, media.height));
        }
        if (time >= getLength()) time = 0;
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        send(Event.Playing, 0);
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (!playing) return;
        advance();
        playing = false;
        handler.removeCallbacks(tick);
        send(Event.Paused, 0);
    }

    public void stop() {
        playing = false;
        handler.removeCallbacks(tick);
        time = 0;
        send(Event.Stopped, 0);
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * True whenever a media is set, while libVLC reports whether the current media can actually
     * seek.
     */
    public boolean isSeekable() {
        return media != null;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = Math.max(0, Math.min(time, getLength()));
        lastTick = SystemClock.uptimeMillis();
    }

    public long getLength() {
        return media == null ? 0 : media.getDuration();
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        if (playing) advance();
        this.rate = rate;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        // The sample aspect is always 1:1 and the orientation always TopLeft, so a rotated file
        // reads as unrotated, unlike libVLC, which reports the file's own values.
        if (media == null || media.width == 0) return null;
        Media.VideoTrack track = new Media.VideoTrack();
        track.width = media.width;
        track.height = media.height;
        return track;
    }

    /**
     * Ignored: the picture's aspect is not changed, whereas libVLC applies it to the video output.
     */
    public void setAspectRatio(String aspect) {
    }

    /**
     * Ignored, unlike libVLC, which scales the video by this factor.
     */
    public void setScale(float scale) {
    }

    public void release() {
        playing = false;
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    private void send(int type, float buffering) {
        final Event event = new Event(type, buffering);
        handler.post(() -> {
            if (listener != null) listener.onEvent(event);
        });
    }

    private static class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView view;
        private OnNewVideoLayoutListener layoutListener;

        void newLayout(int width, int height) {
            if (layoutListener != null && width > 0) layoutListener.onNewVideoLayout(this, width, height, width, height, 1, 1);
        }

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            layoutListener = onNewVideoLayoutListener;
            for (Callback callback : callbacks) callback.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            if (view != null) for (Callback callback : callbacks) callback.onSurfacesDestroyed(this);
            view = null;
            layoutListener = null;
        }

        @Override
        public boolean areViewsAttached() {
            return view != null && layoutListener != null;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
