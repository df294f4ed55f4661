package com.mivorio.dev19570.app221280;

import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * Fills a screen's ad layout with a banner of the ad network.
 */
public final class AdLoader {

    public static void loadAd(MivorioActivity activity, LinearLayout layout) {
        loadAd(activity, layout, AdSettings.CONTENT, false);
    }

    /**
     * Puts a banner for the settings' placement into the layout and loads it. A banner that fails
     * to load is asked for once more through the screen's onDelayedAdLoad. suppressOtherNetwork
     * keeps another network out; this app has no other.
     */
    public static void loadAd(final MivorioActivity activity, final LinearLayout layout, AdSettings settings,
            boolean suppressOtherNetwork) {
        AdView adView = new AdView(activity, activity.getString(settings.placementIdResId), AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdError(Ad ad, AdError adError) {
                // The layout's tag marks that the one retry was made.
                if (layout.getTag() == null) {
                    layout.setTag(adError);
                    activity.onDelayedAdLoad();
                }
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onLoggingImpression() {
            }
        });
        layout.removeAllViews();
        layout.addView(adView);
        adView.adController.loadAd();
    }
}
