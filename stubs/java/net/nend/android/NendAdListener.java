package net.nend.android;

/**
 * Stand-in for the nend banner listener (the SDK is not served here).
 */
public interface NendAdListener {
    void onReceiveAd(NendAdView view);

    void onFailedToReceiveAd(NendAdView view);

    void onClick(NendAdView view);

    void onDismissScreen(NendAdView view);
}
