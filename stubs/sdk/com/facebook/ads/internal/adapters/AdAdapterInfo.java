// Stands in for the ad SDK (no ad network here): what is known of a loaded ad.
package com.facebook.ads.internal.adapters;

import com.facebook.ads.internal.view.viewability.ViewabilityAware;

public final class AdAdapterInfo {
    public ViewabilityAware.Checker viewabilityChecker;
}
