/*
 * Callbacks for banner view events: click, loaded adapter data, error, load, rendered view and
 * impression logging.
 */
package com.facebook.ads.listener;

import android.view.View;

import com.facebook.ads.AdError;
import com.facebook.ads.internal.adapters.AdAdapterInfo;

public interface AdViewListener {
    void onAdClicked();

    void onAdDataLoaded(AdAdapterInfo adAdapterInfo);

    void onAdError(AdError adError);

    void onAdLoaded();

    void onAdRendered(View view);

    void onLoggingImpression();
}
