/*
 * Extends the common ad callbacks with one fired when the ad is dismissed.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onAdDismissed();
}
