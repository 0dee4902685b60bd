package com.fendenia.SmoothActionCamSlowmo.tools;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * Keeps a LENGTH_LONG toast on screen for a chosen duration by showing it again and again. The
 * state is static, so all callers share one toast and one timer.
 */
public class CustomToast {

    // Interval in which the toast is shown again
    private final static int toast_interval = 1000;

    // Stores the current toast that is shown. Only one toast can be displayed at a time.
    private static Toast mToastToShow;

    // Stores count down timer for toast duration
    private static CountDownTimer toastCountDown;

    // Makes toast appear and stays with it depending on duration
    public static void show(Context context, String text, int duration) {
        // An earlier timer would keep showing its toast and cancel this one early.
        cancel();

        // Get toast
        mToastToShow = Toast.makeText(context, text, Toast.LENGTH_LONG);

        // Initialize Toast Delayer
        toastCountDown = new CountDownTimer(duration, toast_interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Showing the toast again every toast_interval ms keeps it visible. For example, a
                // duration of 5000 gives about five ticks.
                mToastToShow.show();
            }

            @Override
            public void onFinish() {
                // The toast is removed when the timer ends, rather than left for its own
                // LENGTH_LONG time.
                mToastToShow.cancel();
            }
        };

        // Show toast
        mToastToShow.show();

        // Start delayer
        toastCountDown.start();
    }

    // Cancels toast imidiatly, useful on program exit or when the string should be updated.
    public static void cancel() {
        // If it is visible cancel the current toast, or the current timer
        if (toastCountDown != null) {
            // The timer is stopped first so no later tick can show the cancelled toast again.
            toastCountDown.cancel();
        }
        if (mToastToShow != null) {
            mToastToShow.cancel();
        }
    }
}
