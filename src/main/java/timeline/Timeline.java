package timeline;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendenia.SmoothActionCamSlowmo.VideoEditor2Activity;

import media.EditableVideo;
import media.PreviewPlayer;
import media.TimeRange;

/**
 * The editor's timeline: a block per range in the video row and the audio row, as wide as the
 * range plays at the screen's scrollScale (ms per pixel). The playhead is in the middle of the
 * scroll view, so the scroll position is the playing position.
 */
public class Timeline {

    private final VideoEditor2Activity activity;
    private final HorizontalScrollView scroll;
    private final LinearLayout videoLayout;
    private final LinearLayout audioLayout;

    public Timeline(VideoEditor2Activity activity, boolean hideAudio, HorizontalScrollView scroll, LinearLayout videoLayout, LinearLayout audioLayout, PreviewPlayer player) {
        this.activity = activity;
        this.scroll = scroll;
        this.videoLayout = videoLayout;
        this.audioLayout = audioLayout;
        audioLayout.setVisibility(hideAudio ? View.GONE : View.VISIBLE);
    }

    /** The timeline is at least that long. */
    public void setDurationSeconds(int seconds) {
        videoLayout.setMinimumWidth((int) (seconds * 1000 / activity.scrollScale));
    }

    public void setVideo(EditableVideo video) {
        videoLayout.removeAllViews();
        audioLayout.removeAllViews();
        int half = scroll.getWidth() / 2;
        videoLayout.setPadding(half, 0, half, 0);
        audioLayout.setPadding(half, 0, half, 0);
        for (TimeRange range : video.ranges) {
            // Each block gives 2 px of its width to a gap, so the edges between ranges show.
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams((int) (range.getDurationMillis() / activity.scrollScale) - 2, LinearLayout.LayoutParams.MATCH_PARENT);
            size.rightMargin = 2;
            videoLayout.addView(block(range.speed + "x", range.speed < 1 ? "#1565C0" : "#455A64"), size);
            audioLayout.addView(block("", "#2E7D32"), new LinearLayout.LayoutParams(size));
        }
    }

    private TextView block(String text, String color) {
        TextView block = new TextView(activity);
        block.setText(text);
        block.setTextColor(Color.WHITE);
        block.setGravity(Gravity.CENTER);
        block.setBackgroundColor(Color.parseColor(color));
        return block;
    }

    public long getPositionMillis() {
        return (long) (scroll.getScrollX() * activity.scrollScale);
    }
}
