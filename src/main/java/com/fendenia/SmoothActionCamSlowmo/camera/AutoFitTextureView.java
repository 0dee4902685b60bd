/*
 * TextureView that keeps a requested width-to-height ratio by shrinking one measured side to fit
 * inside the space the parent offers.
 */
package com.fendenia.SmoothActionCamSlowmo.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0)
            throw new IllegalArgumentException("Size cannot be negative.");

        mRatioWidth = width;
        mRatioHeight = height;
        // Re-runs measurement with the new ratio; passing 0 for either side turns ratio fitting
        // off.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Integer arithmetic truncates. Example with ratio 4:3 and a 1080x1920 spec: 1920*4/3
            // = 2560 exceeds 1080, so width binds and the view measures 1080x810.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                // Otherwise height binds: a 4:3 ratio in 3000x900 gives 900*4/3 = 1200, so the
                // view measures 1200x900.
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }
    }
}
