/*
 * Holds an interstitial ad's context and placement id plus public load-state fields; the
 * constructor only stores the two arguments and creates no controller.
 */
package com.facebook.ads;

import android.content.Context;

import com.facebook.ads.internal.AdController;
import com.facebook.ads.internal.protocol.AdType;

public final class InterstitialAd implements Ad {
    public static final AdType AD_TYPE = AdType.ADS;
    public AdController adController;
    public boolean adLoaded;
    public boolean loading;
    public InterstitialAdListener listener;
    public final Context context;
    public final String placementId;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }
}
