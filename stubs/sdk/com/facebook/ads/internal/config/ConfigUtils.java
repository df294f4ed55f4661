// Stands in for the ad SDK (no ad network here): the SDK's settings.
package com.facebook.ads.internal.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class ConfigUtils {
    /** The viewability overlay is a debugging aid: on in debuggable builds only. */
    public static boolean isViewabilityEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
