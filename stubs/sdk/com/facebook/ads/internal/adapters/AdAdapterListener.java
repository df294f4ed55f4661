// Stands in for the ad SDK (no ad network here): what an ad's controller reports to the ad.
package com.facebook.ads.internal.adapters;

import android.view.View;

import com.facebook.ads.internal.protocol.AdErrorType;

public abstract class AdAdapterListener {
    public abstract void onAdLoaded();

    public abstract void onAdRendered(View view);

    public abstract void onAdError(AdErrorType adErrorType);

    public abstract void onAdClicked();

    public abstract void onLoggingImpression();

    public void onAdImpression() {
    }

    public void onAdDismissed() {
    }
}
