// Stands in for the ad SDK (no ad network here): the kinds of ad error, with their codes and messages.
package com.facebook.ads.internal.protocol;

public enum AdErrorType {
    NO_ADAPTER_ON_LOAD(2001, "No ad to load"),
    LOAD_CALLED_WHILE_SHOWING_INTERSTITIAL(2002, "Load called while showing an interstitial"),
    AD_NOT_LOADED(2003, "Ad not loaded");

    public final int code;
    public final String message;

    AdErrorType(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
