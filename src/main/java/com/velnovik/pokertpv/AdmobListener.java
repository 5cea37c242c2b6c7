/*
 * Listener on the rotator's AdView that puts the banner into the ad block on its first successful
 * load after the SDK is ready; other ad events are ignored.
 */
package com.velnovik.pokertpv;

import com.google.android.gms.ads.AdListener;

class AdmobListener extends AdListener {
    final AdRotator ar;

    AdmobListener(AdRotator adRotator) {
        this.ar = adRotator;
    }
    public void onAdOpened() {
    }

    public void onAdClosed() {

    }

    public void onAdLoaded() {
        if (ar.admobReady && !ar.admobShown) {
            ar.adBlock.removeAllViews();
            ar.adBlock.addView(ar.getAdView());
            ar.admobShown = true;
        }
    }

    public void onAdFailedToLoad(int errorCode) {

    }

    public void onAdClicked() {

    }
}
