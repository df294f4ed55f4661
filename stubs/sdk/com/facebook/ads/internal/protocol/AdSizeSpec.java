// Stands in for the ad SDK (no ad network here): the ad sizes in dp; a width of -1 fills the parent.
package com.facebook.ads.internal.protocol;

public enum AdSizeSpec {
    BANNER_320_50(320, 50),
    INTERSTITIAL(0, 0),
    BANNER_HEIGHT_50(-1, 50),
    BANNER_HEIGHT_90(-1, 90),
    RECTANGLE_HEIGHT_250(-1, 250);

    public final int width;
    public final int height;

    AdSizeSpec(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSizeSpec fromDimensions(int width, int height) {
        for (AdSizeSpec spec : values()) {
            if (spec.width == width && spec.height == height) {
                return spec;
            }
        }
        return null;
    }
}
