/*
 * Maps internal native ad type codes to three public placement constants, falling back to FIRST.
 */
package com.facebook.ads;

import com.facebook.ads.internal.nativeads.NativeAdTypeEnum;

public final class PlacementType {
    public static final int FIRST = 1;
    public static final int SECOND = 2;
    public static final int THIRD = 3;

    protected PlacementType() {
    }

    public static int fromCode(int i) {
        // 0 stands for no type given
        if (i == 0) {
            return FIRST;
        }
        if (i == NativeAdTypeEnum.FIRST) {
            return FIRST;
        }
        if (i == NativeAdTypeEnum.SECOND) {
            return SECOND;
        }
        if (i == NativeAdTypeEnum.THIRD) {
            return THIRD;
        }
        // A code that matches none of the three internal constants also maps to FIRST.
        return FIRST;
    }
}
