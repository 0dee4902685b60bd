/*
 * Common contract for interstitial ad wrappers: request an ad, query load and last-request
 * outcome, show now or on the next load, and take Activity lifecycle calls.
 */
package com.fendenia.SmoothActionCamSlowmo.Ads;

import android.app.Activity;

public interface iInterstitialAd {

    void requestNewAd();
    boolean isLoaded();
    boolean isExpired();
    boolean lastRequestWasUnfilled();
    boolean lastRequestHadIssue();
    boolean isShowing();
    void show();
    void showWhenReady();
    void cancelShowWhenReady();
    void pause(Activity context);
    void resume(Activity context);
    void destroy(Activity context);

}
