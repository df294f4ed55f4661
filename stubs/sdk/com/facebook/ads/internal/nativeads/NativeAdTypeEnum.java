// Stands in for the ad SDK (no ad network here): the codes of the native ad types; 0 is none given.
package com.facebook.ads.internal.nativeads;

public final class NativeAdTypeEnum {
    public static final int FIRST = 1;
    public static final int SECOND = 2;
    public static final int THIRD = 3;
}
