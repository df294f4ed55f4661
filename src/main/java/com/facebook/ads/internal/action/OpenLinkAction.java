/*
 * Action that opens its stored URI through LinkOpener, passing the tracking id along, and reports
 * the OPEN_LINK type.
 */
package com.facebook.ads.internal.action;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.facebook.ads.internal.actions.types.AdActionType;
import com.facebook.ads.internal.logging.AdLogger;
import com.facebook.ads.internal.util.links.LinkOpener;

public class OpenLinkAction extends Action {
    private static final String TAG = "OpenLinkAction";
    private final Uri uri;

    @Override
    public final AdActionType getActionType() {
        return AdActionType.OPEN_LINK;
    }

    public OpenLinkAction(Context context, AdLogger adLogger, String trackingId, Uri uri) {
        super(context, adLogger, trackingId);
        this.uri = uri;
    }

    @Override
    public final void execute() {
        try {
            // Each attempt is logged at warning level with the full URI before the link is opened.
            Log.w("REDIRECTACTION: ", this.uri.toString());
            LinkOpener.open(this.context, this.uri, this.trackingId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open link url: " + this.uri, e);
        }
    }
}
