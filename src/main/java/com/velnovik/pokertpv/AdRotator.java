/*
 * Chooses what fills the activity's ad_block frame: an AdMob banner, a nend banner or an in-house
 * promotion for other apps. The constructor always shows the promotion first and then randomly
 * starts AdMob or nend. adState records each network already tried, so showNextAd walks the chain
 * AdMob, nend, promotion without retrying a network. AdMob display is finished by AdInitListener
 * and AdmobListener through the package-visible admobReady and admobShown flags, while the nend
 * callbacks swap views themselves. The host activity forwards its lifecycle to pauseAds, resumeAds
 * and stopAds.
 */
package com.velnovik.pokertpv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

public class AdRotator {
    boolean admobReady = false;
    boolean admobShown = false;

    private Activity activity;

    private boolean adFallback = false;

    private int startIndex;
    private boolean nendActive = false;
    private boolean nendAttached = false;
    private NendAdView nendAdView;
    private AdView adView;

    /**
     * Bit set of networks already tried: ADMOB_ADD_STATE and NEND_ADD_STATE are set before each
     * attempt, and showNextAd picks the first network whose bit is still clear.
     */
    private int adState = 0;

    private String[] appUrls;
    private int[] iconIds;
    private String[] appTexts;

    private TextView promoView;
    private int iconIndex = 0;

    /**
     * Package-visible so AdmobListener can place the AdMob view here; each source replaces all
     * existing children.
     */
    FrameLayout adBlock;

    public AdRotator(Activity ctx) {
        this.activity = ctx;
        this.adBlock = activity.findViewById(R.id.ad_block);

        showPromotion();

        // 広告Feature有効化
        Boolean isJP = Locale.getDefault().equals(Locale.JAPAN);
        double rand = Math.random();
        // The Japanese locale draws startIndex in 0..99, so 0..89 start AdMob and 90..99 start
        // nend; for example rand 0.95 gives 95, which fails 95 - 90 < 0 but passes 95 - 100 < 0.
        // Other locales draw 0..89, which always passes the AdMob index test.
        if(isJP) {
            startIndex = (int) (100 * rand);
        } else {
            startIndex = (int) (90 * rand);

            // AdMob以外の広告を無効化
            adState = 252;
        }

        // If neither branch runs, the promotion placed above stays in the block.
        if ((adState & ADMOB_ADD_STATE) == 0 && startIndex - ADMOB_MIN_ID < 0) {
            enableAdmob();
        } else if ((adState & NEND_ADD_STATE) == 0 && startIndex - NEND_MIN_ID < 0) {
            loadNendAd();
        }

        setupRefreshHandler();
    }

    private void openUrl(String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Creates one AdView lazily and reuses it, so AdInitListener's loadAd and AdmobListener's
     * addView act on the same view.
     */
    AdView getAdView() {
        if (adView == null) {
            adView = new AdView(activity);
            adView.setAdListener(new AdmobListener(this));
        }
        return adView;
    }

    AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Called again after a nend failure; because adState bits are never cleared and both starters
     * check them, each network is tried at most once per rotator, after which the promotion is
     * rebuilt.
     */
    private void showNextAd() {
        if ((adState & ADMOB_ADD_STATE) == 0) {
            enableAdmob();
        } else if ((adState & NEND_ADD_STATE) == 0) {
            loadNendAd();
        } else {
            showPromotion();
        }
    }

    /**
     * Message code 1 advances to the next ad; other codes are ignored.
     */
    private void setupRefreshHandler() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 1:
                        // 次の広告を表示します。
                        showNextAd();
                        break;
                }
            }
        };
    }

    private void showRandomIcon() {
        // Picks a uniform index below appUrls.length (4 apps and random 0.6 give index 2).
        // appTexts and iconIds are read at the same index, so the three resource arrays must have
        // equal length.
        iconIndex = (int)(appUrls.length * Math.random());
        promoView.setText(appTexts[iconIndex]);
        promoView.setCompoundDrawablesWithIntrinsicBounds(iconIds[iconIndex], 0, 0, 0);
        promoView.setVisibility(View.VISIBLE);
    }

    private static final int ADMOB_ADD_STATE = 1;
    private static final int NEND_ADD_STATE = 1<<4;

    private static final int NEND_MIN_ID = 100;
    private static final int ADMOB_MIN_ID = 90;

    /**
     * Marks AdMob as tried before initializing, so a later showNextAd skips it even if the banner
     * never loads; the view is added later by AdmobListener.onAdLoaded.
     */
    private void enableAdmob() {
        adState |= ADMOB_ADD_STATE;
        if (!adFallback) adFallback = true;
        MobileAds.initialize(activity, new AdInitListener(this));
    }

    private void loadNendAd() {
        // Marked as tried up front so the failure paths that call showNextAd do not start nend
        // again.
        adState |= NEND_ADD_STATE;
        try {
            nendAdView = (NendAdView) activity.getLayoutInflater().inflate(R.layout.ad_nend, null);
            nendAdView.setVisibility(View.VISIBLE);

            // Callbacks act only while nendActive is true and the view is not yet attached, so a
            // stopped or already shown banner ignores later receive or failure events.
            nendAdView.setListener(new NendAdListener() {
                        @Override
                        public void onReceiveAd(NendAdView nendAdView) {
                            if (!nendActive || nendAttached) return;

                            adBlock.removeAllViews();
                            // Uses the outer field rather than the callback argument, replacing
                            // the promotion with the banner inflated above.
                            adBlock.addView(AdRotator.this.nendAdView);
                            nendAttached = true;
                        }

                        @Override
                        public void onFailedToReceiveAd(NendAdView nendAdView) {
                            if (!nendActive || nendAttached) return;

                            // The banner is paused, hidden and deactivated before the next option
                            // is tried.
                            AdRotator.this.nendAdView.pause();
                            AdRotator.this.nendAdView.setVisibility(View.GONE);
                            nendActive = false;
                            showNextAd();
                        }

                        @Override
                        public void onClick(NendAdView nendAdView) {

                        }

                        @Override
                        public void onDismissScreen(NendAdView nendAdView) {

                        }
                    }
            );

            nendAdView.loadAd();
            // Set only after loadAd returns; pauseAds, resumeAds and the listener all depend on
            // it.
            nendActive = true;
        } catch (NullPointerException e) {
            showNextAd();
        }
    }

    private void showPromotion() {
        // Reloads the app list from three parallel resource arrays each time, inflates a new
        // promotion view and replaces whatever is in the block.
        Resources res = activity.getResources();
        appUrls = res.getStringArray(R.array.app_url_arr);
        TypedArray ta = res.obtainTypedArray(R.array.app_icon_id);
        appTexts = res.getStringArray(R.array.app_text_arr);
        iconIds = new int[ta.length()];
        for (int i = 0; i < iconIds.length; i++) {
            // Resource IDs are copied out before recycle; an entry with no resource yields 0.
            iconIds[i] = ta.getResourceId(i, 0);
        }
        ta.recycle();
        promoView = (TextView) activity.getLayoutInflater().inflate(R.layout.ad_allapp, null);
        adBlock.removeAllViews();
        adBlock.addView(promoView);
        showRandomIcon();

        promoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the URL of the app currently shown, since showRandomIcon updates iconIndex
                // on each resume.
                openUrl(appUrls[iconIndex]);
            }
        });
    }

    public void stopAds() {
        // Only clears the flag, so the nend view stays in place but its callbacks stop acting.
        if (nendAdView != null) nendActive = false;
    }

    public void pauseAds() {
        if (nendAdView != null) {
            // An active banner is paused and hidden so resumeAds can restore it; an inactive one
            // has its reference dropped.
            if (nendActive) {
                nendAdView.pause();
                nendAdView.setVisibility(View.GONE);
            } else nendAdView = null;
        }
    }

    public void resumeAds() {
        adBlock.setVisibility(View.VISIBLE);
        // A visible promotion gets a new random app on each resume.
        if (promoView != null && promoView.getVisibility() == View.VISIBLE) {
            showRandomIcon();
        }
        // Only an active banner that pauseAds hid is shown again and resumed.
        if (nendAdView != null && nendActive && nendAdView.getVisibility() != View.VISIBLE) {
            nendAdView.setVisibility(View.VISIBLE);
            nendAdView.resume();
        }
    }

    public void onDestroy() {
    }
}
