/* Stand-in for an AdColony interstitial: showing it opens it for its listener; nothing is drawn. */
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {

    private final AdColonyInterstitialListener listener;
    private boolean shown = false;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isExpired() {
        return shown;
    }

    public boolean show() {
        if (shown) return false;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(this));
        return true;
    }
}
