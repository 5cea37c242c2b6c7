package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for the Google Mobile Ads entry point (the SDK is not served here): initialize reports
 * completion later on the main looper, as the real SDK does.
 */
public class MobileAds {
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always completes with an empty status; the real status maps each adapter's
                // state.
                listener.onInitializationComplete(new InitializationStatus() {});
            }
        });
    }
}
