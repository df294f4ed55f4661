// Stands in for the ad SDK (no ad network here): the SDK's debug log; each entry is a log line.
package com.facebook.ads.internal.util.debug;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.AdError;

public final class DebugLog {
    static final String TAG = "AdDebug";

    public static void log(Context context, String message) {
        Log.d(TAG, context.getPackageName() + ": " + message);
    }

    public static void logError(AdError error, Context context) {
        Log.w(TAG, context.getPackageName() + ": error " + error.errorCode + " " + error.errorMessage);
    }
}
