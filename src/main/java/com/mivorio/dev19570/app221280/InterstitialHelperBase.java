package com.mivorio.dev19570.app221280;

import android.app.Activity;
import android.content.Context;

/**
 * One interstitial of an ad network: loaded for an activity, shown when ready; after it is
 * dismissed the next one loads.
 */
public abstract class InterstitialHelperBase {
    /** The interstitial on screen; none loads while it is set. */
    public static InterstitialHelperBase currentInterstitial;
    private Activity activity;

    public void load(Activity activity) {
        this.activity = activity;
        if (currentInterstitial == null && isSupported()) {
            initialize(activity);
        }
    }

    /** Shows the interstitial if it is ready, else loads another for the next time. */
    public void showIfReady(Activity activity) {
        if (isReadyToShow(activity) && show(activity)) {
            currentInterstitial = this;
        } else {
            load(activity);
        }
    }

    /** Nothing is retried at once: the next showIfReady loads again. */
    protected void onInterstitialFailed() {
    }

    protected void onInterstitialDismissed() {
        load(activity);
    }

    protected abstract boolean isSupported();

    protected abstract boolean initialize(Activity activity);

    protected abstract boolean isReadyToShow(Context context);

    protected abstract int getPoolType();

    protected abstract boolean show(Activity activity);

    protected abstract void reset();

    protected abstract void onActivityDestroyed(Activity activity);
}
