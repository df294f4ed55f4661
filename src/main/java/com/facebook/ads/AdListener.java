/*
 * Callbacks an ad sends to the app on load, error, click and impression logging.
 */
package com.facebook.ads;

public interface AdListener {
    void onAdLoaded(Ad ad);

    void onAdError(Ad ad, AdError adError);

    void onAdClicked();

    void onLoggingImpression();
}
