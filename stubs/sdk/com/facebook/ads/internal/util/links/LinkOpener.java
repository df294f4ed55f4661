// Stands in for the ad SDK (no ad network here): opens an ad's link in the app that views it.
package com.facebook.ads.internal.util.links;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.ads.internal.util.debug.DebugLog;

public final class LinkOpener {
    public static void open(Context context, Uri uri, String trackingId) {
        DebugLog.log(context, "Opening " + uri + " for " + trackingId);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
