/*
 * Drives one overlay ImageView. Show fades it in and leaves it visible, while Blink and Dismiss
 * fade it out and set it to GONE when the fade ends. isActive therefore stays true until a
 * fade-out finishes.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

/**
 * An overlay icon shown with 500 ms alpha fades; each fade cancels the last and runs in a new
 * AnimatorSet.
 */
public class VideoPlayerUi {

    private Activity context;
    private ImageView usedImageView;
    private AnimatorSet mAnimationSet;
    private ObjectAnimator fadeIn;
    private ObjectAnimator fadeOut;
    /**
     * Stays -1 until the first Blink or Show; Dismiss does not reset it.
     */
    private int lastDrawable = -1;

    public VideoPlayerUi(Activity ctx, ImageView usedView)
    {
        context = ctx;
        usedImageView = usedView;

        mAnimationSet = new AnimatorSet();

        fadeIn = ObjectAnimator.ofFloat(usedImageView, "alpha", 0f, 1f);
        fadeIn.setDuration(500);

        fadeOut = ObjectAnimator.ofFloat(usedImageView, "alpha", 1f,0f );
        fadeOut.setDuration(500);
    }

    public void Blink(int rid)
    {
        // Cancel must come first, because a cancelled set still calls onAnimationEnd. A pending
        // fade-out listener would then set GONE, and setVisibility below overrides that.
        mAnimationSet.cancel();
        usedImageView.setImageDrawable(context.getResources().getDrawable(rid));
        lastDrawable = rid;
        usedImageView.setVisibility(View.VISIBLE);
        mAnimationSet = new AnimatorSet();
        // The fade-out starts at full alpha, so the new icon appears at once and then fades.
        mAnimationSet.play(fadeOut);

        mAnimationSet.removeAllListeners();

        mAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                usedImageView.setVisibility(View.GONE);
            }
        });

        mAnimationSet.start();
    }

    /**
     * Fades in and stays visible, since this set has no end listener.
     */
    public void Show(int rid)
    {
        mAnimationSet.cancel();
        usedImageView.setImageDrawable(context.getResources().getDrawable(rid));
        lastDrawable = rid;
        usedImageView.setVisibility(View.VISIBLE);
        mAnimationSet = new AnimatorSet();
        mAnimationSet.play(fadeIn);
        mAnimationSet.start();
    }

    /**
     * Fades out whatever icon is showing, leaving lastDrawable unchanged.
     */
    public void Dismiss()
    {
        mAnimationSet.cancel();
        mAnimationSet = new AnimatorSet();
        mAnimationSet.play(fadeOut);

        mAnimationSet.removeAllListeners();

        mAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                usedImageView.setVisibility(View.GONE);
            }
        });

        mAnimationSet.start();
    }

    public boolean isActive()
    {
        return (usedImageView.getVisibility() == View.VISIBLE);
    }

    public int GetLastDrawable()
    {
        return lastDrawable;
    }
}
