// Stands in for the ad SDK (no ad network here): an error reported to an ad's listener.
package com.facebook.ads;

import com.facebook.ads.internal.protocol.AdErrorType;

public final class AdError {
    public static final AdError AD_NOT_LOADED = fromErrorType(AdErrorType.AD_NOT_LOADED);
    public final int errorCode;
    public final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static AdError fromErrorType(AdErrorType type) {
        return new AdError(type.code, type.message);
    }
}
