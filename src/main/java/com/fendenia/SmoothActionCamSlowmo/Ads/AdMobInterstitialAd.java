/*
 * Wraps an AdMob interstitial behind iInterstitialAd, sending AdColony mediation extras with each
 * request. The constructor initialises the SDK, creates the ad and attaches a listener that drives
 * all state: a load sets state 1 and may show at once, a failed load maps the error code to state
 * 2 or 3, opening sets isShowing and clears the pending show, and closing loads the next ad and
 * notifies the activity. requestNewAd must run before isLoaded can become true.
 */
package com.fendenia.SmoothActionCamSlowmo.Ads;

import android.app.Activity;
import android.util.Log;

import com.fendenia.SmoothActionCamSlowmo.VideoEditorProfActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;

public class AdMobInterstitialAd implements iInterstitialAd {

    private final String TAG = "AdMobInterstitialAd";
    private final String APP_ID = "YOUR_ADMOB_APP_ID";
    private final String ADD_ID = "YOUR_ADMOB_AD_UNIT_ID";

    /**
     * Set by showWhenReady; onAdLoaded shows the ad when this is true, and onAdOpened clears it.
     */
    private boolean showImmideateWhenReady = false;
    // state: 0 = nothing; 1 = request filled; 2 = request not filled; 3 = request had issue
    private int state = 0;
    private boolean isShowing = false;

    private InterstitialAd mInterstitialAd;

    public AdMobInterstitialAd(final VideoEditorProfActivity context) {

        MobileAds.initialize(context, APP_ID);
        mInterstitialAd = new InterstitialAd(context);

        mInterstitialAd.setAdUnitId(ADD_ID);

        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded");
                // State is set before any auto-show, so it reads 1 even if show() is skipped.
                state = 1;
                if (showImmideateWhenReady) {
                    Log.d(TAG, "showImmideateWhenReady was set. calling show(): " + context.isAppPausedOrStopped());
                    // While the activity is paused or stopped the loaded ad is not shown; it stays
                    // loaded for a later show() call.
                    if (!context.isAppPausedOrStopped())
                        show();
                }
            }

            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                String errorReason = "";
                // NO_FILL maps to state 2 and internal, invalid-request and network errors to 3;
                // any other code leaves state at 0 and the logged reason empty.
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        state = 3;
                        errorReason = "INTERNAL ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        state = 3;
                        errorReason = "INVALID REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        state = 3;
                        errorReason = "NETWORK ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        state = 2;
                        errorReason = "NO FILL";
                        break;
                }
                Log.d(TAG, "onAdFailedToLoad: " + errorReason);
            }

            public void onAdOpened() {
                isShowing = true;
                // Clearing the flag here keeps the ad loaded after this one closes from being
                // shown automatically.
                cancelShowWhenReady();
                Log.d(TAG, "onAdOpened");
            }

            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.d(TAG, "onAdLeftApplication");
            }

            // Closing starts the next load at once, then tells the activity an ad was shown, so
            // this wrapper reports on close rather than on open.
            public void onAdClosed() {
                // Load the next interstitial.
                requestNewAd();
                isShowing = false;
                Log.d(TAG, "onAdClosed");
                context.AdWasShown();
            }

        });

    }

    @Override
    public void requestNewAd() {
        state = 0;
        // The zone id reaches the AdColony mediation adapter through the network extras bundle
        // added below.
        AdColonyBundleBuilder.setZoneId("YOUR_ADCOLONY_ZONE_ID");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public boolean isLoaded() {
        return this.mInterstitialAd.isLoaded();
    }

    @Override
    public boolean isExpired() {
        // Always false: this wrapper keeps no expiry of its own and relies on isLoaded().
        return false;
    }

    @Override
    public boolean lastRequestWasUnfilled() {
        return state == 2;
    }

    @Override
    public boolean lastRequestHadIssue() {
        return state == 3;
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public void show() {
        // isShowing is not set here; it becomes true only when onAdOpened fires.
        this.mInterstitialAd.show();
    }

    @Override
    public void showWhenReady() {
        this.showImmideateWhenReady = true;
    }

    @Override
    public void cancelShowWhenReady() {
        this.showImmideateWhenReady = false;
    }

    @Override
    public void pause(Activity context) {

    }

    @Override
    public void resume(Activity context) {

    }

    @Override
    public void destroy(Activity context) {

    }

}
