package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads banner listener (the SDK is not served here).
 */
public abstract class AdListener {
    /**
     * Only onAdLoaded exists here; the real AdListener also has failure, click and close
     * callbacks.
     */
    public void onAdLoaded() {
    }
}
