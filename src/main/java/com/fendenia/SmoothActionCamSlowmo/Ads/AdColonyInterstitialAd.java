/*
 * Wraps the AdColony SDK behind iInterstitialAd. The constructor configures the SDK for portrait
 * ads and builds the request options and one shared listener. requestNewAd sends a request whose
 * outcome arrives later in that listener, which stores the filled ad and records the result in
 * state. show plays the stored ad, and showWhenReady makes the fill callback show it on arrival.
 * The activity is told through AdWasShown when an ad opens.
 */
package com.fendenia.SmoothActionCamSlowmo.Ads;

import android.app.Activity;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.adcolony.sdk.AdColonyZone;
import com.fendenia.SmoothActionCamSlowmo.VideoEditorProfActivity;

public class AdColonyInterstitialAd implements iInterstitialAd {

    private final String TAG = "AdColonyInterstitialAd";
    private final String APP_ID = "YOUR_ADCOLONY_APP_ID";
    private final String ZONE_ID = "YOUR_ADCOLONY_ZONE_ID";

    /**
     * Read in onRequestFilled: while true, each filled ad is shown as soon as it arrives.
     */
    private boolean showImmideateWhenReady = false;
    /**
     * Ad from the most recent filled request; it stays null until onRequestFilled has run once.
     */
    private AdColonyInterstitial ad;
    private AdColonyAdOptions ad_options;
    private AdColonyInterstitialListener listener;
    // state: 0 = nothing; 1 = request filled; 2 = request not filled; 3 = request had issue
    private int state = 0;
    private boolean isShowing = false;


    public AdColonyInterstitialAd(final VideoEditorProfActivity context)
    {

        // Requested ad orientation 1 (portrait)
        AdColonyAppOptions app_options =new AdColonyAppOptions().setRequestedAdOrientation(1);
        // The SDK is configured here, before any requestInterstitial call in requestNewAd uses the
        // same zone.
        AdColony.configure(context, app_options, APP_ID, ZONE_ID);

        AdColonyUserMetadata metadata = new AdColonyUserMetadata()
                .setUserGender("male");
        ad_options = new AdColonyAdOptions().setUserMetadata(metadata);

        // AdColonyInterstitialListener allows you to listen to all ad events as described
        // in the list below.

        listener = new AdColonyInterstitialListener()
        {
            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial)
            {
                //Ad passed back in request filled callback, ad can now be shown
                ad = adColonyInterstitial;
                Log.d(TAG, "onRequestFilled");
                // show() runs before state is set to 1, so the ad may already be playing when the
                // state records the fill.
                if(showImmideateWhenReady)
                {
                    Log.d(TAG, "showImmideateWhenReady was set. calling show()");
                    show();
                }
                state = 1;
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone)
            {
                //Ad request was not filled
                Log.d(TAG, "onRequestNotFilled");
                state = 2;
            }

            @Override
            public void onOpened(AdColonyInterstitial ad)
            {
                Log.d(TAG, "onOpened");
                isShowing = true;
                // This wrapper reports a shown ad when it opens, not when it closes.
                context.AdWasShown();
            }

            @Override
            public void onClosed(AdColonyInterstitial ad)
            {
                Log.d(TAG, "onClosed");
                isShowing = false;
            }

            // An expiring ad is replaced at once; requestNewAd also resets state to 0 until the
            // new result arrives.
            @Override
            public void onExpiring(AdColonyInterstitial ad)
            {
                //Request a new ad if ad is expiring
                requestNewAd();
                Log.d(TAG, "onExpiring");
            }
        };
    }

    @Override
    public void requestNewAd() {
        // Cleared first so lastRequestWasUnfilled and lastRequestHadIssue report false until this
        // request's callback fires.
        state = 0;
        AdColony.requestInterstitial(ZONE_ID, listener, ad_options);

    }

    @Override
    public boolean isLoaded() {
        // The null check covers the time before the first fill, and an expired ad counts as not
        // loaded.
        return ad != null && !ad.isExpired();
    }

    @Override
    public boolean isExpired() {
        // Needs a prior fill: ad is only set in onRequestFilled.
        return ad.isExpired();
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
        // Call only after isLoaded() is true; ad is set only by a filled request.
        ad.show();
        isShowing = true;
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

        // On resume a new request is sent when there is no ad yet or the stored one has expired.
        if (ad == null || ad.isExpired())
            requestNewAd();
    }

    @Override
    public void destroy(Activity context) {
    }
}
