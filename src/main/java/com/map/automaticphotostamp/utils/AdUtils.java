package com.map.automaticphotostamp.utils;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.map.automaticphotostamp.inappbilling.InAppPurchase;

/**
 * Banner and interstitial ads of one screen. The user's actions are counted across screens (in
 * the prefs); every ACTIONS_PER_INTERSTITIAL actions a loaded interstitial is shown. Nothing is
 * shown once the remove ads product has been bought.
 */
public class AdUtils {

    private static final String BANNER_AD_UNIT_ID = "banner_ad_unit";
    private static final String INTERSTITIAL_AD_UNIT_ID = "interstitial_ad_unit";

    private static final int ACTIONS_PER_INTERSTITIAL = 5;

    /**
     * Preference Key for the number of actions left before the next interstitial.
     */
    private static final String PREFS_ACTIONS_LEFT = "ad_actions_left";

    private final Activity activity;
    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * Runs when the interstitial on screen closes.
     */
    private AdCloseListener adCloseListener;

    public interface AdCloseListener {
        void onAdClose();
    }

    public AdUtils(Activity activity) {
        this.activity = activity;
        if (isAdsRemoved()) return;
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                AdCloseListener listener = adCloseListener;
                adCloseListener = null;
                if (listener != null) listener.onAdClose();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private boolean isAdsRemoved() {
        return PrefsUtils.getBoolean(activity, InAppPurchase.IS_ADS_REMOVED, false);
    }

    public void addBannerAd(LinearLayout layout) {
        if (isAdsRemoved()) return;
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        layout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Counts an action; when the count has run out and an interstitial is loaded, shows it and
     * counts again. The listener runs once: when the ad closes, or at once when none is shown.
     */
    public void showInterstitialAd(AdCloseListener listener) {
        if (decreaseCount() || isAdsRemoved() || interstitialAd == null) {
            listener.onAdClose();
        } else if (interstitialAd.isLoaded()) {
            PrefsUtils.putInt(activity, PREFS_ACTIONS_LEFT, ACTIONS_PER_INTERSTITIAL);
            adCloseListener = listener;
            interstitialAd.show();
        } else {
            if (!interstitialAd.isLoading()) interstitialAd.loadAd(new AdRequest.Builder().build());
            listener.onAdClose();
        }
    }

    /**
     * Counts an action.
     *
     * @return {@code true} while actions are left before the next interstitial.
     */
    public boolean decreaseCount() {
        int left = Math.max(0, PrefsUtils.getInt(activity, PREFS_ACTIONS_LEFT,
                ACTIONS_PER_INTERSTITIAL) - 1);
        PrefsUtils.putInt(activity, PREFS_ACTIONS_LEFT, left);
        return left > 0;
    }

    public void onPause() {
        if (adView != null) adView.pause();
    }

    public void onResume() {
        if (adView == null) return;
        if (isAdsRemoved()) {
            ((ViewGroup) adView.getParent()).removeView(adView);
            adView.destroy();
            adView = null;
        } else {
            adView.resume();
        }
    }

    public void onStop() {
        // Nothing to release until onDestroy.
    }

    public void onDestroy() {
        if (adView != null) adView.destroy();
    }
}
