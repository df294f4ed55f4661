// Stands in for the ad SDK (no ad network here): the SDK's event logger; with no network, each event is a log line.
package com.facebook.ads.internal.logging;

import android.util.Log;

import java.util.Map;

public class AdLogger {
    static final String TAG = "AdLogger";

    public void logEvent(String trackingId, Map<String, String> data) {
        Log.i(TAG, "event " + trackingId + " " + data);
    }

    public void logEventTagged(String trackingId, Map<String, String> data) {
        Log.i(TAG, "tagged event " + trackingId + " " + data);
    }

    public void logBeacon(String trackingId, Map<String, String> headers, String type, AdPriority priority) {
        Log.i(TAG, "beacon " + trackingId + " " + type + " " + priority + " " + headers);
    }

    public void logPostback(String url) {
        Log.i(TAG, "postback " + url);
    }
}
