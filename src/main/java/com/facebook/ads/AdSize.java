/*
 * Serializable ad size that keeps only a width and height copied from an internal size spec. The
 * public constants are built from internal specs, and toInternalSize turns a size back into a spec
 * by its dimensions. Equality and hashing use just those two numbers.
 */
package com.facebook.ads;

import java.io.Serializable;

import com.facebook.ads.internal.protocol.AdSizeSpec;

public final class AdSize implements Serializable {
    @Deprecated
    public static final AdSize BANNER_320_50 = new AdSize(AdSizeSpec.BANNER_320_50);
    public static final AdSize INTERSTITIAL = new AdSize(AdSizeSpec.INTERSTITIAL);
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(AdSizeSpec.BANNER_HEIGHT_50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(AdSizeSpec.BANNER_HEIGHT_90);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(AdSizeSpec.RECTANGLE_HEIGHT_250);
    private final int height;
    private final int width;

    private AdSize(AdSizeSpec adSizeSpec) {
        this.width = adSizeSpec.width;
        this.height = adSizeSpec.height;
    }

    public final AdSizeSpec toInternalSize() {
        // Builds a new spec from the stored width and height rather than keeping the spec given to
        // the constructor.
        return AdSizeSpec.fromDimensions(this.width, this.height);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AdSize adSize = (AdSize) obj;
        return this.width == adSize.width && this.height == adSize.height;
    }

    public final int hashCode() {
        // Example: width 10 and height 20 give 10 * 31 + 20 = 330; sizes equal under equals share
        // a hash because both use only width and height.
        return (this.width * 31) + this.height;
    }
}
