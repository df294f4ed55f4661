// Stands in for the ad SDK (no ad network here): a native ad's icon.
package com.facebook.ads.internal.nativeads;

public final class NativeAdIconData {
}
