/*
 * Loads and shows a Facebook Audience Network interstitial for the InterstitialHelperBase flow,
 * setting the InterstitialAd's controller and flags directly. initialize builds the ad and a
 * listener, starts a load and records an expiry time in private SharedPreferences. isReadyToShow
 * and show accept the ad only while it is loaded and unexpired; otherwise they tear it down.
 * Listener callbacks report events through SimpleTracker, split by whether the ad id is empty, and
 * call back into the base class on failure and dismissal, while reset releases the controller on
 * every teardown path.
 */
package com.mivorio.dev19570.app221280;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.InterstitialAdapterListener;
import com.facebook.ads.internal.AdController;
import com.facebook.ads.internal.protocol.AdErrorType;
import com.facebook.ads.internal.protocol.AdFormat;
import com.facebook.ads.internal.protocol.AdSizeSpec;
import com.facebook.ads.internal.protocol.AdSizeUtils;
import com.facebook.ads.internal.util.debug.DebugLog;

import java.util.EnumSet;

public final class FacebookInterstitialHelper extends InterstitialHelperBase {
    /**
     * Private preferences file that holds only the expiry timestamp.
     */
    private static final String prefsName = "com.mivorio.dev19570.app221280.fan_interstitial";
    private static final String expirationKey = "fanInterstitialAdExpiration";
    /**
     * 2,700,000 ms is 45 minutes.
     */
    private static final long expirationMillis = 2700000L;
    
    /**
     * Null whenever no ad is live; reset sets it back to null.
     */
    InterstitialAd interstitialAd;
    /**
     * Set only by onAdLoaded for the current ad; isReadyToShow also checks the ad's own adLoaded
     * flag.
     */
    boolean loaded;
	private String adId = null;

    public FacebookInterstitialHelper(String adId) {
        this.adId = adId;
    }

    /**
     * A stored -1 means no expiry is recorded, so this returns false; otherwise it is true once
     * the current time passes the stored value.
     */
    private static boolean isExpired(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long expiration = prefs.getLong(expirationKey, -1L);
        return expiration > -1 && now > expiration;
    }

    /**
     * Writes -1 instead of removing the key; apply saves asynchronously.
     */
    private static void clearExpiration(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(expirationKey, -1L);
        editor.apply();
    }
    
    @Override
    protected boolean isSupported() {
        return true;
    }

    @Override
    protected boolean initialize(Activity activity) {
        if (activity != null) {
            // Tears down any previous ad and its controller before a new one is made, so one
            // helper holds at most one ad.
            reset();
            clearExpiration(activity.getApplicationContext());
            interstitialAd = new InterstitialAd(activity, adId);
            if (interstitialAd != null) {
                // The listener is attached before the load starts, so errors reported during the
                // load reach it.
                interstitialAd.listener = new InterstitialAdListener() {
                    @Override
                    public void onAdError(Ad ad, AdError error) {
                        // failed
                        // An empty ad id selects the platform pool; only the user pool also
                        // records a network event and dispatches at once.
                        if ("".equals(adId)) { 
                            SimpleTracker.trackEvent("Facebook Interstitial (Platform Pool)", "Ad failed", null); 
                        } else { 
                            SimpleTracker.trackEvent("Facebook Interstitial (User Pool)", "Ad failed", null); 
                            SimpleTracker.trackNetworkEvent("Facebook Interstitial", "Ad failed", null); 
                            SimpleTracker.dispatch(); 
                        }
                        // Failure releases the ad, so isReadyToShow returns false until initialize
                        // runs again.
                        reset();
                        onInterstitialFailed();
                    }
                    @Override
                    public void onAdLoaded(Ad ad) {
                        // loaded
                        if (interstitialAd != null && ad == interstitialAd) {
                            // Comparing with the current ad ignores a late callback from an ad
                            // that reset has already dropped.
                            loaded = true;
                            if ("".equals(adId)) { 
                                SimpleTracker.trackEvent("Facebook Interstitial (Platform Pool)", "Ad loaded", null); 
                            } else { 
                                SimpleTracker.trackEvent("Facebook Interstitial (User Pool)", "Ad loaded", null); 
                                SimpleTracker.trackNetworkEvent("Facebook Interstitial", "Ad loaded", null); 
                                SimpleTracker.dispatch(); 
                            }
                        }
                    }
                    @Override
                    public void onLoggingImpression() {
                        // Ad displayed
                        if ("".equals(adId)) { 
                            SimpleTracker.trackEvent("Facebook Interstitial (Platform Pool)", "Ad displayed", null); 
                        } else { 
                            SimpleTracker.trackEvent("Facebook Interstitial (User Pool)", "Ad displayed", null); 
                            SimpleTracker.trackNetworkEvent("Facebook Interstitial", "Ad displayed", null); 
                            SimpleTracker.dispatch(); 
                        }
                    }
                    @Override
                    public void onAdClicked() {
                        // clicked
                        if ("".equals(adId)) { 
                            SimpleTracker.trackEvent("Facebook Interstitial (Platform Pool)", "Ad clicked", null); 
                        } else { 
                            SimpleTracker.trackEvent("Facebook Interstitial (User Pool)", "Ad clicked", null); 
                            SimpleTracker.trackNetworkEvent("Facebook Interstitial", "Ad clicked", null); 
                            SimpleTracker.dispatch(); 
                        }
                    }
                    @Override
                    public void onAdDismissed() {
                        // dismissed
                        if ("".equals(adId)) { 
                            SimpleTracker.trackEvent("Facebook Interstitial (Platform Pool)", "Ad dismissed", null); 
                        } else { 
                            SimpleTracker.trackEvent("Facebook Interstitial (User Pool)", "Ad dismissed", null); 
                            SimpleTracker.trackNetworkEvent("Facebook Interstitial", "Ad dismissed", null); 
                            SimpleTracker.dispatch(); 
                        }
                        reset();
                        // Clears the base class's shared current-interstitial reference before the
                        // dismissal callback runs.
                        InterstitialHelperBase.currentInterstitial = null;
                        onInterstitialDismissed();
                    }
                };

                // request an ad
                InterstitialAd interstitial = interstitialAd;
                // Caching is turned off for this request.
                EnumSet<CacheFlag> cacheFlags = EnumSet.of(CacheFlag.NONE);
                interstitial.adLoaded = false;
                // The loading flag is set by show; while it is set the load is refused, logged,
                // and reported to the listener, whose onAdError resets this helper.
                if (interstitial.loading) {
                    DebugLog.logError(new AdError(AdErrorType.NO_ADAPTER_ON_LOAD.code,
                            "interstitial load called while showing interstitial "), interstitial.context);
                    if (interstitial.listener != null) {
                        interstitial.listener.onAdError(interstitial,
                                new AdError(AdErrorType.LOAD_CALLED_WHILE_SHOWING_INTERSTITIAL.code,
                                        AdErrorType.LOAD_CALLED_WHILE_SHOWING_INTERSTITIAL.message));
                    }
                } else {
                    // Any previous controller is destroyed before a new one is created for this
                    // placement, sized from the screen's display metrics.
                    if (interstitial.adController != null) {
                        interstitial.adController.destroy(false);
                        interstitial.adController = null;
                    }
                    DisplayMetrics displayMetrics = interstitial.context.getResources().getDisplayMetrics();
                    interstitial.adController = new AdController(interstitial.context, interstitial.placementId,
                            AdSizeUtils.getBounds(displayMetrics), AdFormat.INTERSTITIAL,
                            AdSizeSpec.INTERSTITIAL, InterstitialAd.AD_TYPE, true, cacheFlags);
                    interstitial.adController.setAdapterListener(new InterstitialAdapterListener(interstitial));
                    // Until onAdLoaded runs for this ad, loaded stays false and isReadyToShow
                    // returns false.
                    interstitial.adController.loadAd();
                }

                // write expiration timestamp
                SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Expiry is measured from the load request, not from load completion: a request at
                // time t expires at t + 2,700,000 ms.
                long expiration = System.currentTimeMillis() + expirationMillis;
                editor.putLong(expirationKey, expiration);
                editor.apply();
            }
            // If onAdError ran during the load, reset has nulled interstitialAd and this returns
            // false.
            if (interstitialAd != null) {
                return true;
            }
        }
        // A null activity changes nothing and reports failure.
        return false;
    }

    @Override
    protected boolean isReadyToShow(Context context) {
        if(interstitialAd != null) {
            // All three must hold: the listener saw the load, the ad's own flag is still set, and
            // the 45-minute expiry has not passed.
            if(loaded && interstitialAd.adLoaded && !isExpired(context)) {
                return true;
            } else {
                // Any other state is discarded so the next initialize starts from nothing.
                reset();
                clearExpiration(context);
            }
        }

        return false;
    }

    @Override
    protected int getPoolType() {
        return PoolType.FACEBOOK;
    }

    @Override
    protected boolean show(Activity activity) {
        // An expired ad is never shown; it is released and its expiry cleared instead.
        if (!isExpired(activity.getApplicationContext())) {
            if (interstitialAd != null && interstitialAd.adLoaded) {
                InterstitialAd interstitial = interstitialAd;
                if (interstitial.adLoaded) {
                    // After showing, loading is set and adLoaded cleared, so isReadyToShow turns
                    // false and a later load on this same ad object would be refused.
                    interstitial.adController.show();
                    interstitial.loading = true;
                    interstitial.adLoaded = false;
                    return true;
                }
                if (interstitial.listener != null) {
                    interstitial.listener.onAdError(interstitial, AdError.AD_NOT_LOADED);
                    return false;
                }
            }
        } else {
            reset();
            clearExpiration(activity.getApplicationContext());
        }
        return false;
    }

    @Override
    protected void reset() {
        // With no ad only the loaded flag is cleared, so repeated calls are harmless.
        if (interstitialAd != null) {
            if (interstitialAd.adController != null) {
                interstitialAd.adController.destroy(true);
                interstitialAd.adController = null;
            }
            interstitialAd = null;
        }
        loaded = false;
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {
        // Releases the ad and its controller when the activity is destroyed.
        reset();
    }
}
