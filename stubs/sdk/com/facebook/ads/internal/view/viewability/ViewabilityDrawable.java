// Stands in for the ad SDK (no ad network here): the overlay that shows, when expanded, an ad's placement, app and whether it is seen.
package com.facebook.ads.internal.view.viewability;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class ViewabilityDrawable extends Drawable {
    public boolean expanded;
    private final Paint paint = new Paint();
    private String placementId;
    private String packageName;
    private ViewabilityAware.Checker checker;

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
        invalidateSelf();
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
        invalidateSelf();
    }

    public void setViewabilityChecker(ViewabilityAware.Checker checker) {
        this.checker = checker;
        invalidateSelf();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        invalidateSelf();
    }

    public void release() {
        checker = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!expanded) {
            return;
        }
        paint.setColor(0xC0000000);
        canvas.drawRect(getBounds(), paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(24);
        boolean viewable = checker != null && checker.isViewable();
        canvas.drawText(placementId + " / " + packageName + " / viewable: " + viewable, 8, 32, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
