/*
 * Native-ad view filter that accepts media views, media video renderers and horizontal scroll
 * views, and rejects every other view.
 */
package com.facebook.ads;

import android.view.View;

import com.facebook.ads.internal.nativeads.NativeAdData.NativeAdViewFilter;
import com.facebook.ads.internal.view.hscroll.HScrollViewBase;

public final class MediaViewFilter implements NativeAdViewFilter {
    public MediaViewFilter() {
    }

    @Override
    public final boolean accept(View view) {
        return (view instanceof MediaViewVideoRenderer) || (view instanceof MediaView) || (view instanceof HScrollViewBase);
    }
}
