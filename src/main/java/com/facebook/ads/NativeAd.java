/*
 * Public wrapper around internal native ad data that exposes its icon and any child ads as public
 * wrapper objects. Each call builds fresh wrappers around whatever the internal data returns.
 */
package com.facebook.ads;

import java.util.ArrayList;
import java.util.List;

import com.facebook.ads.internal.nativeads.NativeAdData;
import com.facebook.ads.internal.nativeads.NativeAdIconData;

public final class NativeAd implements Ad {
    public final NativeAdData nativeAdData;

    public static final class NativeAdIcon {
        public final NativeAdIconData iconData;

        NativeAdIcon(NativeAdIconData nativeAdIconData) {
            this.iconData = nativeAdIconData;
        }
    }

    private NativeAd(NativeAdData nativeAdData) {
        this.nativeAdData = nativeAdData;
    }

    public final NativeAdIcon getAdIcon() {
        // Returns null when the data has no icon; otherwise it returns a new wrapper on every
        // call.
        if (this.nativeAdData.getIconData() == null) {
            return null;
        }
        return new NativeAdIcon(this.nativeAdData.getIconData());
    }

    final List<NativeAd> getChildAds() {
        // Null, not an empty list, means the data carries no child ads; each child becomes its own
        // NativeAd through the private constructor.
        if (this.nativeAdData.getChildAdDatas() == null) {
            return null;
        }
        List<NativeAd> arrayList = new ArrayList<>();
        for (NativeAdData nativeAd : this.nativeAdData.getChildAdDatas()) {
            arrayList.add(new NativeAd(nativeAd));
        }
        return arrayList;
    }
}
