// Stands in for the ad SDK (no ad network here): the bounds (in dp) an ad is drawn in, and sizing its view.
package com.facebook.ads.internal.protocol;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public final class AdSizeUtils {
    public static Point getBounds(AdSizeSpec spec) {
        return new Point(spec.width, spec.height);
    }

    /** The whole screen, for an interstitial. */
    public static Point getBounds(DisplayMetrics metrics) {
        return new Point(Math.round(metrics.widthPixels / metrics.density), Math.round(metrics.heightPixels / metrics.density));
    }

    /** Sizes an ad's view in its AdView. */
    public static void applyAdSize(DisplayMetrics metrics, View view, AdSizeSpec spec) {
        view.setLayoutParams(new RelativeLayout.LayoutParams(toPixels(metrics, spec.width), toPixels(metrics, spec.height)));
    }

    /** A negative size fills the parent. */
    public static int toPixels(DisplayMetrics metrics, int dp) {
        return dp < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(dp * metrics.density);
    }
}
