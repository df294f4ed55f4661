/*
 * Base for ad actions: subclasses name their type and do their work in execute, and logClick
 * records the click under the tracking id.
 */
package com.facebook.ads.internal.action;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import com.facebook.ads.internal.actions.types.AdActionType;
import com.facebook.ads.internal.logging.AdLogger;
import com.facebook.ads.internal.util.debug.DebugLog;

public abstract class Action {
    protected final Context context;
    protected final AdLogger logger;
    protected final String trackingId;

    public abstract AdActionType getActionType();

    public abstract void execute();

    public Action(Context context, AdLogger adLogger, String trackingId) {
        this.context = context;
        this.logger = adLogger;
        this.trackingId = trackingId;
    }

    /**
     * Nothing goes to the logger when the tracking id is null or empty, but the debug line is
     * written either way; ClickAction instances, subclasses included, use the tagged event call.
     */
    protected final void logClick(Map<String, String> map) {
        if (!TextUtils.isEmpty(this.trackingId)) {
            if (this instanceof ClickAction) {
                this.logger.logEventTagged(this.trackingId, map);
            } else {
                this.logger.logEvent(this.trackingId, map);
            }
        }
        DebugLog.log(this.context, "Click logged");
    }
}
