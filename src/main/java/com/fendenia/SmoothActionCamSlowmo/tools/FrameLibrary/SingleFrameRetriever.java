/*
 * Decodes one frame at a given time in milliseconds from a video on its own thread and shows it in
 * an ImageView, or a drawable resource if decoding fails and one was given. The constructor opens
 * the file, releasing the retriever and rethrowing if that fails, then starts the thread. run
 * reads the displayed resolution with Android's MediaMetadataRetriever to get the aspect ratio,
 * decodes a 720-pixel-high frame at the next sync point, releases the FFmpeg retriever and posts
 * the result to the UI thread. Each instance decodes once and cannot be reused.
 */
package com.fendenia.SmoothActionCamSlowmo.tools.FrameLibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.fendenia.SmoothActionCamSlowmo.tools.SetBitmapOnImageView;

import java.io.IOException;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class SingleFrameRetriever extends Thread {

    private ImageView targetImageView;
    private long time;
    private String path;
    private Activity context;
    private FFmpegMediaMetadataRetriever retriever;
    /**
     * -1 means no fallback drawable; the four-argument constructor passes it.
     */
    private int defaultDrawable = -1;

    public SingleFrameRetriever(Activity context, String path, long time, ImageView targetImageView) {
        this(context, path, time, targetImageView, -1);
    }

    public SingleFrameRetriever(Activity context, String path, long time, ImageView targetImageView, int defaultDrawable) {
        this.retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            retriever.release();
            throw e;
        }
        this.path = path;
        this.time = time;
        this.targetImageView = targetImageView;
        this.context = context;
        this.defaultDrawable = defaultDrawable;
        // Started last, after all fields are set, so run sees them initialised.
        start();
    }

    public void run() {
        Bitmap bitmap = null;
        try {
            Log.d("SingleFrameRetriever","getting Resolution:");
            int[] resolution = getResolution(path);
            // For 1920×1080 the aspect is 1.777…, giving a width of (int)(1.777… * 720) = 1280; a
            // video rotated by 90 reports 1080×1920, giving 0.5625 and a width of 405.
            float aspect = resolution[0] / (float) resolution[1];
            Log.d("SingleFrameRetriever","getting Frame: Aspect:"+aspect);
            bitmap = retriever.getScaledFrameAtTime(time * 1000, FFmpegMediaMetadataRetriever.OPTION_NEXT_SYNC, (int) (aspect * 720), 720);
        } catch (Throwable e) {// Catches Exception and OutOfMemory (unlikely)
            Log.e("SingleFrameRetriever", "Exception during getting resolution or frame:" + e.getMessage(), e);
        } finally {
            // Released in finally, so it is freed whether decoding succeeded or not.
            retriever.release();
        }
        if (bitmap != null) {
            Log.d("SingleFrameRetriever","setting Bitmap");
            context.runOnUiThread(new SetBitmapOnImageView(targetImageView, bitmap));
        } else if (defaultDrawable != -1){
            Log.d("SingleFrameRetriever","setting Drawable");
            Drawable drawable = context.getResources().getDrawable(defaultDrawable);
            context.runOnUiThread(new SetBitmapOnImageView(targetImageView, drawable));
        }
    }

    private int[] getResolution(String filePath) throws IOException {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(filePath);

        // Rotation is only read on API 17 and above; for rotated videos width and height are swapped
        String rotation = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        }
        String height;
        String width;
        // Rotation is compared as text; 180 keeps the width and height as stored.
        if (rotation != null && rotation.length() > 0 && (rotation.equals("90") || rotation.equals("270") || rotation.equals("-90"))) {
            height = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            width = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } else {
            width = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        }
        // Released before parsing, so a parse failure below does not keep it open.
        metadataRetriever.release();

        return new int[]{Integer.parseInt(width), Integer.parseInt(height)};
    }
}
