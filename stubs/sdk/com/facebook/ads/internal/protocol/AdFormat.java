// Stands in for the ad SDK (no ad network here): the formats an ad is requested in.
package com.facebook.ads.internal.protocol;

public enum AdFormat {
    BANNER, INTERSTITIAL
}
