/*
 * Action that logs a beacon through the ad logger, taking its priority and type from the query of
 * the stored URI.
 */
package com.facebook.ads.internal.action;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

import com.facebook.ads.internal.actions.types.AdActionType;
import com.facebook.ads.internal.logging.AdLogger;
import com.facebook.ads.internal.logging.AdPriority;

class BeaconAction extends Action {
    private static final String TAG = "BeaconAction";
    private final Map<String, String> headers;
    private final Uri uri;

    BeaconAction(Context context, AdLogger adLogger, String trackingId, Uri uri, Map<String, String> headers) {
        super(context, adLogger, trackingId);
        this.uri = uri;
        this.headers = headers;
    }

    @Override
    public final void execute() {
        AdPriority priority = AdPriority.IMMEDIATE;
        // The URI must be hierarchical, since getQueryParameter throws on opaque URIs.
        String queryParameter = this.uri.getQueryParameter("priority");
        if (!TextUtils.isEmpty(queryParameter)) {
            try {
                // The parameter is an index into the declared AdPriority constants: "0" picks the
                // first one, while "abc" (NumberFormatException) or "-1" (index out of range)
                // leaves IMMEDIATE.
                priority = AdPriority.values()[Integer.valueOf(queryParameter).intValue()];
            } catch (Exception unused) {
                // an invalid priority keeps the default
            }
        }
        // type is null when the URI has no such parameter.
        this.logger.logBeacon(this.trackingId, this.headers, this.uri.getQueryParameter("type"), priority);
    }

    @Override
    public final AdActionType getActionType() {
        return null;
    }
}
