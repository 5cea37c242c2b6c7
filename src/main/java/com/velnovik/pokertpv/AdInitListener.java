/*
 * Called by the Mobile Ads SDK after AdRotator initializes it, and requests a banner on the
 * rotator's shared AdView.
 */
package com.velnovik.pokertpv;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class AdInitListener implements OnInitializationCompleteListener {
    final AdRotator ar;

    AdInitListener(AdRotator adRotator) {
        this.ar = adRotator;
    }
    // Load the banner once the Mobile Ads SDK is initialized.
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        ar.getAdView().loadAd(ar.getAdRequest());
        // AdmobListener.onAdLoaded attaches the banner only once this flag is true.
        ar.admobReady = true;
    }
}
