/*
 * Builds a strip of film-icon placeholders for part of a video and asks a FrameLibrary to fill
 * them. Each slot gets a wanted playback time, and the ImageViews are collected in a TreeMap keyed
 * by that time and handed to getFrames. The returned FrameOrder is cancelled on detach, and onDraw
 * strokes a grey border.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fendenia.SmoothActionCamSlowmo.R;
import com.fendenia.SmoothActionCamSlowmo.tools.FrameLibrary.FrameLibrary;
import com.fendenia.SmoothActionCamSlowmo.tools.FrameLibrary.FrameOrder;

import java.util.TreeMap;

public class VideoPartView extends LinearLayout {

    private FrameOrder frameOrder = null;
    private Paint paint = new Paint();

    public VideoPartView(Context context, FrameLibrary frameLibrary, long videoStartTimeMs, float ratio, float width)
    {
        super(context);
        // A layout without a background skips onDraw, which draws the border.
        setWillNotDraw(false);

        super.setPadding(dpToPixels(5),0,dpToPixels(5),0);

        width = width - 10;

        TreeMap<Long, ImageView> imagesOrderedByPlaybackPosition = new TreeMap<>();
        // Slots are at least 55 dp wide, or a twentieth of the width when that is larger. For
        // example, width 1000 gives 50, which is raised to 55 dp.
        float thumbnailWidthDp = Math.max(55f,width/20f);
        for(float i=0f; i<width;i+=thumbnailWidthDp)
        {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(dpToPixels(thumbnailWidthDp), LinearLayout.LayoutParams.WRAP_CONTENT);
            imageViewParams.setMargins(0, dpToPixels(5), 0, dpToPixels(5));
            imageViewParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(imageViewParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
            imageView.setImageResource(R.mipmap.ic_film);

            // For example, start 0, slot offset 55 and ratio 1 give (55+35)·50 = 4500. If two
            // slots get equal times, the map keeps only the later one.
            long wantedTime = videoStartTimeMs + (long)(((i+35)*ratio)*50f);
            imagesOrderedByPlaybackPosition.put(wantedTime,imageView);
            addView(imageView);
        }

        Log.d("DK", "VideoPartView... ordering: " + imagesOrderedByPlaybackPosition.size());
        frameOrder = frameLibrary.getFrames(imagesOrderedByPlaybackPosition);
    }

    @Override
    public void onDraw(Canvas c)
    {
        paint.setColor(Color.rgb(90, 89, 91));
        paint.setStrokeWidth(dpToPixels(5));
        paint.setStyle(Paint.Style.STROKE); //Don't pick up the center, only the edge
        c.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    /**
     * Scales by densityDpi/160 and rounds to the nearest pixel. For example, 5 dp at 480 dpi gives
     * 15 px.
     */
    public int dpToPixels(float dp) {
        int dpi = super.getContext().getResources().getDisplayMetrics().densityDpi;
        dp = dp * (dpi/160f);
        return Math.round(dp);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        frameOrder.Cancel();
    }
}
