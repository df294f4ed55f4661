// Stands in for the ad SDK (no ad network here): a native ad's data.
package com.facebook.ads.internal.nativeads;

import android.view.View;

import java.util.List;

public interface NativeAdData {
    NativeAdIconData getIconData();

    List<NativeAdData> getChildAdDatas();

    /** Picks the views of a native ad that handle their own clicks. */
    interface NativeAdViewFilter {
        boolean accept(View view);
    }
}
