// Stands in for the ad SDK's ad controller and the ad network behind it. There is no network: an
// ad loads at once and is a plain placeholder (a solid shape with the word "Ad"); an interstitial
// is that placeholder full screen with a close button, over the activity that comes to the front.
package com.facebook.ads.internal;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.CacheFlag;
import com.facebook.ads.internal.adapters.AdAdapterInfo;
import com.facebook.ads.internal.adapters.AdAdapterListener;
import com.facebook.ads.internal.protocol.AdFormat;
import com.facebook.ads.internal.protocol.AdSizeSpec;
import com.facebook.ads.internal.protocol.AdSizeUtils;
import com.facebook.ads.internal.protocol.AdType;
import com.facebook.ads.internal.util.debug.DebugLog;
import com.facebook.ads.internal.view.viewability.ViewabilityAware;

import java.util.EnumSet;

public class AdController {
    private final Context context;
    private final String placementId;
    private final Point bounds;
    public AdAdapterListener adapterListener;
    public boolean adAttached;
    private AdAdapterInfo adAdapterInfo;
    private boolean visible;
    private boolean impressionLogged;

    /** The format, type, full-screen flag and cache flags change nothing: every ad is the placeholder. */
    public AdController(Context context, String placementId, Point bounds, AdFormat format, AdSizeSpec size,
            AdType type, boolean fullScreen, EnumSet<CacheFlag> cacheFlags) {
        this.context = context;
        this.placementId = placementId;
        this.bounds = bounds;
    }

    public void setAdapterListener(AdAdapterListener listener) {
        this.adapterListener = listener;
    }

    public void loadAd() {
        DebugLog.log(context, "Ad loaded for placement " + placementId);
        adAdapterInfo = new AdAdapterInfo();
        adAdapterInfo.viewabilityChecker = new ViewabilityAware.Checker() {
            @Override
            public boolean isViewable() {
                return visible;
            }
        };
        adapterListener.onAdLoaded();
    }

    public AdAdapterInfo getAdAdapterInfo() {
        return adAdapterInfo;
    }

    /** A banner's ad is drawn once loaded. */
    public void notifyAdLoaded() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        View view = placeholder(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(AdSizeUtils.toPixels(metrics, bounds.x),
                AdSizeUtils.toPixels(metrics, bounds.y)));
        adAttached = true;
        adapterListener.onAdRendered(view);
    }

    /** The first time the banner is seen counts as its impression. */
    public void onVisible() {
        visible = true;
        if (!impressionLogged && adapterListener != null) {
            impressionLogged = true;
            adapterListener.onLoggingImpression();
        }
    }

    public void onHidden() {
        visible = false;
    }

    /**
     * Puts the interstitial over the activity that comes to the front next (the one being opened)
     * and reports the impression; closing it (its button or Back) reports the dismissal.
     */
    public void show() {
        final Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                application.unregisterActivityLifecycleCallbacks(this);
                showOver(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void showOver(Activity activity) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.addView(placeholder(activity));
        Button close = new Button(activity);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (adapterListener != null) {
                    adapterListener.onAdDismissed();
                }
            }
        });
        dialog.show();
        if (adapterListener != null) {
            adapterListener.onLoggingImpression();
        }
    }

    /** Nothing more reaches the ad's listener; the flag changes nothing, as nothing is held. */
    public void destroy(boolean closing) {
        adapterListener = null;
        adAttached = false;
    }

    private static View placeholder(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.GRAY);
        return view;
    }
}
