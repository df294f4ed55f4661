// Stands in for the ad SDK (no ad network here): a view that tells whether it is seen.
package com.facebook.ads.internal.view.viewability;

public interface ViewabilityAware {
    Checker getViewabilityChecker();

    interface Checker {
        boolean isViewable();
    }
}
