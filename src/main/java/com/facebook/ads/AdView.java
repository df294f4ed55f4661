/*
 * Banner ad view that asks an ad controller for an ad of a fixed size and shows the view the
 * controller renders as its single child. Controller callbacks arrive through the adapter listener
 * set in the constructor. Rendering swaps in the new view, sizes it and tells the app listener,
 * and may attach a viewability overlay that a long press toggles. Window visibility changes go to
 * the controller while it reports an attached ad. destroy releases the controller, overlay, child
 * view and listener, and the null controller then makes later load notifications and visibility
 * changes do nothing.
 */
package com.facebook.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.EnumSet;

import com.facebook.ads.internal.AdController;
import com.facebook.ads.internal.adapters.AdAdapterListener;
import com.facebook.ads.internal.config.ConfigUtils;
import com.facebook.ads.internal.protocol.AdErrorType;
import com.facebook.ads.internal.protocol.AdFormat;
import com.facebook.ads.internal.protocol.AdSizeSpec;
import com.facebook.ads.internal.protocol.AdSizeUtils;
import com.facebook.ads.internal.protocol.AdType;
import com.facebook.ads.internal.view.viewability.ViewabilityAware;
import com.facebook.ads.internal.view.viewability.ViewabilityDrawable;

public final class AdView extends RelativeLayout implements Ad {
    private static final AdType ADS_TYPE = AdType.ADS;
    private View adContentView;
    public AdController adController;
    public volatile boolean adAttached;
    private AdListener adListener;
    /**
     * Derived once from the constructor's AdSize; reused to lay out each rendered view and again
     * on configuration changes.
     */
    private final AdSizeSpec adSize;
    /**
     * Captured at construction and passed to every applyAdSize call.
     */
    private final DisplayMetrics displayMetrics;
    private final String placementId;
    private ViewabilityDrawable viewabilityOverlay;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        // Checked by reference, so the INTERSTITIAL constant is rejected and every other size is
        // accepted.
        if (adSize == null || adSize == AdSize.INTERSTITIAL) {
            throw new IllegalArgumentException("adSize");
        }
        this.displayMetrics = getContext().getResources().getDisplayMetrics();
        this.adSize = adSize.toInternalSize();
        this.placementId = placementId;
        // The controller receives bounds derived from the size, the banner format and no cache
        // flags.
        this.adController = new AdController(context, placementId, AdSizeUtils.getBounds(this.adSize), AdFormat.BANNER, adSize.toInternalSize(), ADS_TYPE, false, EnumSet.of(CacheFlag.NONE));
        this.adController.setAdapterListener(new AdAdapterListener() {
            @Override
            public final void onAdLoaded() {
                // adController becomes null in destroy, so a load arriving afterwards is dropped.
                if (AdView.this.adController != null) {
                    AdView.this.adController.notifyAdLoaded();
                }
            }

            @Override
            public final void onAdRendered(View view) {
                if (view == null) {
                    throw new IllegalStateException("Cannot present null view");
                }
                AdView.this.adContentView = view;
                // Clears any previously rendered ad so the view holds only the newest one.
                AdView.this.removeAllViews();
                AdView.this.addView(AdView.this.adContentView);
                // Only views that track their own viewability are resized here; other views are
                // added without resizing.
                if (AdView.this.adContentView instanceof ViewabilityAware) {
                    AdSizeUtils.applyAdSize(AdView.this.displayMetrics, AdView.this.adContentView, AdView.this.adSize);
                }
                if (AdView.this.adListener != null) {
                    AdView.this.adListener.onAdLoaded(AdView.this);
                }
                if (ConfigUtils.isViewabilityEnabled(AdView.this.getContext())) {
                    AdView.this.viewabilityOverlay = new ViewabilityDrawable();
                    AdView.this.viewabilityOverlay.setPlacementId(placementId);
                    AdView.this.viewabilityOverlay.setPackageName(AdView.this.getContext().getPackageName());
                    // When both sources exist, the content view's checker is set second and
                    // replaces the adapter's.
                    if (AdView.this.adController.getAdAdapterInfo() != null) {
                        AdView.this.viewabilityOverlay.setViewabilityChecker(AdView.this.adController.getAdAdapterInfo().viewabilityChecker);
                    }
                    if (AdView.this.adContentView instanceof ViewabilityAware) {
                        AdView.this.viewabilityOverlay.setViewabilityChecker(((ViewabilityAware) AdView.this.adContentView).getViewabilityChecker());
                    }
                    // A long press toggles the viewability overlay.
                    AdView.this.adContentView.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public final boolean onLongClick(View view) {
                            // Bounds are read at press time so the overlay matches the view's
                            // current size even after layout changes.
                            AdView.this.viewabilityOverlay.setBounds(0, 0, AdView.this.adContentView.getWidth(), AdView.this.adContentView.getHeight());
                            AdView.this.viewabilityOverlay.setExpanded(!AdView.this.viewabilityOverlay.expanded);
                            return true;
                        }
                    });
                    // Drawn in the content view's overlay layer, so it sits on top of the ad
                    // without being a child view.
                    AdView.this.adContentView.getOverlay().add(AdView.this.viewabilityOverlay);
                }
            }

            @Override
            public final void onAdError(AdErrorType adErrorType) {
                if (AdView.this.adListener != null) {
                    // The internal error type is converted to the public AdError before it reaches
                    // the app.
                    AdView.this.adListener.onAdError(AdView.this, AdError.fromErrorType(adErrorType));
                }
            }

            @Override
            public final void onAdClicked() {
                if (AdView.this.adListener != null) {
                    AdView.this.adListener.onAdClicked();
                }
            }

            @Override
            public final void onLoggingImpression() {
                if (AdView.this.adListener != null) {
                    AdView.this.adListener.onLoggingImpression();
                }
            }
        });
    }

    public final void destroy() {
        if (this.adController != null) {
            // Nulling the controller afterwards is what turns onAdLoaded and window visibility
            // changes into no-ops.
            this.adController.destroy(true);
            this.adController = null;
        }
        // The overlay is created only after onAdRendered sets a content view, so adContentView is
        // non-null here; the overlay must be removed before adContentView is cleared below.
        if (this.viewabilityOverlay != null && ConfigUtils.isViewabilityEnabled(getContext())) {
            this.viewabilityOverlay.release();
            this.adContentView.getOverlay().remove(this.viewabilityOverlay);
            this.viewabilityOverlay = null;
        }
        removeAllViews();
        this.adContentView = null;
        // Dropping the listener stops click, error, impression and load callbacks from reaching
        // the app.
        this.adListener = null;
    }

    public final String getPlacementId() {
        return this.placementId;
    }

    protected final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Re-applies the size after rotation or other configuration changes; skipped until an ad
        // has rendered.
        if (this.adContentView != null) {
            AdSizeUtils.applyAdSize(this.displayMetrics, this.adContentView, this.adSize);
        }
    }

    protected final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (this.adController == null) {
            return;
        }
        // INVISIBLE is ignored: only VISIBLE and GONE are forwarded, and only while the controller
        // reports an attached ad.
        if (visibility == VISIBLE) {
            if (this.adController.adAttached) {
                this.adController.onVisible();
            }
        } else if (visibility == GONE) {
            if (this.adController.adAttached) {
                this.adController.onHidden();
            }
        }
    }

    public final void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
