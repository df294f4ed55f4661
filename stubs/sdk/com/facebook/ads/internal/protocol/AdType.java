// Stands in for the ad SDK (no ad network here): the kinds of ad request.
package com.facebook.ads.internal.protocol;

public enum AdType {
    ADS
}
