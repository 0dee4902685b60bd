package com.fendenia.SmoothActionCamSlowmo.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

// This is needed so we can show the bitmap on the main UI thread. Otherwise we get a exception.
public class SetBitmapOnImageView implements Runnable {
    private ImageView imageView;
    private Bitmap bitmap;
    private Drawable drawable;

    /**
     * Exactly one of bitmap or drawable is set. The other stays null and decides which branch run
     * takes.
     */
    public SetBitmapOnImageView(ImageView view, Bitmap bm) {
        imageView = view;
        bitmap = bm;
        drawable = null;
    }

    public SetBitmapOnImageView(ImageView view, Drawable drawableToShow) {
        imageView = view;
        drawable = drawableToShow;
        bitmap = null;
    }

    @Override
    public void run() {
        // A bitmap takes priority. When it is null the drawable is applied instead, and a null
        // drawable clears the image.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }
}
