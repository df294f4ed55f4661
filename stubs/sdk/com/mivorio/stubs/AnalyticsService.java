/*
 * Stand-in for the analytics service behind SimpleTracker: it writes each event it is sent to
 * the log and sends nothing anywhere.
 */
package com.mivorio.stubs;

import android.util.Log;

public final class AnalyticsService {

    public static void send(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
