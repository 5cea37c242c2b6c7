package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the nend banner view (the SDK is not served here): a plain view whose loadAd
 * answers its listener's onReceiveAd later on the main looper; pause and resume do nothing more.
 */
public class NendAdView extends View {
    private NendAdListener listener;

    public NendAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(NendAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always reports onReceiveAd and never onFailedToReceiveAd; the real view requests
                // over the network and can fail.
                if (listener != null) listener.onReceiveAd(NendAdView.this);
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }
}
