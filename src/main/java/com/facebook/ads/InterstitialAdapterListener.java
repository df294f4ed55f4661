/*
 * Relays the ad adapter's callbacks to the InterstitialAd it was made for. It marks the ad loaded
 * and drops the ad's controller on dismissal. It forwards loads, errors, clicks, logged
 * impressions and dismissals to the ad's listener when one is set. It reads and writes the ad's
 * adLoaded, loading, adController and listener fields directly, so it shares that state with the
 * ad.
 */
package com.facebook.ads;

import android.view.View;

import com.facebook.ads.internal.adapters.AdAdapterListener;
import com.facebook.ads.internal.protocol.AdErrorType;

public final class InterstitialAdapterListener extends AdAdapterListener {
    final InterstitialAd interstitialAd;

    public InterstitialAdapterListener(InterstitialAd interstitialAd) {
        super();
        this.interstitialAd = interstitialAd;
    }

    @Override
    public final void onAdLoaded() {
        // Set before the listener runs, so a listener that checks the ad in onAdLoaded already
        // sees it loaded.
        this.interstitialAd.adLoaded = true;
        if (this.interstitialAd.listener != null) {
            this.interstitialAd.listener.onAdLoaded(this.interstitialAd);
        }
    }

    @Override
    public final void onAdRendered(View view) {
    }

    @Override
    public final void onAdError(AdErrorType adErrorType) {
        if (this.interstitialAd.listener != null) {
            // The internal error type is converted to the public AdError that the listener
            // receives.
            this.interstitialAd.listener.onAdError(this.interstitialAd, AdError.fromErrorType(adErrorType));
        }
    }

    @Override
    public final void onAdClicked() {
        if (this.interstitialAd.listener != null) {
            this.interstitialAd.listener.onAdClicked();
        }
    }

    @Override
    public final void onLoggingImpression() {
        if (this.interstitialAd.listener != null) {
            this.interstitialAd.listener.onLoggingImpression();
        }
    }

    @Override
    public final void onAdImpression() {
        if (this.interstitialAd.listener != null) {
            InterstitialAdListener interstitialAdListener = this.interstitialAd.listener;
        }
    }

    @Override
    public final void onAdDismissed() {
        this.interstitialAd.loading = false;
        // The controller is destroyed and dropped so that a dismissed ad holds none; the null
        // check makes a second dismissal do nothing here.
        if (this.interstitialAd.adController != null) {
            this.interstitialAd.adController.destroy(false);
            this.interstitialAd.adController = null;
        }
        if (this.interstitialAd.listener != null) {
            this.interstitialAd.listener.onAdDismissed();
        }
    }
}
