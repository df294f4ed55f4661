/*
 * Sizes an ImageView to match its drawable's aspect ratio. The constructor reads the XML
 * attributes once: which sides to match, an optional ancestor id and width and height ratios.
 * onMeasure first caps the space at a share of that ancestor's size. It then scales the drawable's
 * intrinsic size into that space and hands EXACTLY specs to ImageView's own measuring. With no
 * drawable, no match flag, or a non-positive intrinsic size, it measures as a plain ImageView.
 */
package com.mivorio.dev19570.app221280;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final double heightRatio;
    private final boolean matchHeight;
    private final boolean matchWidth;
    private final int ratioViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit set: bit 1 matches width and bit 2 matches height. A value of 3
        // sets both, and the drawable is then fitted inside the box.
        this.matchWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        this.matchHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // -1 means no ancestor is used. onMeasure also skips the ancestor walk when both ratios
        // keep their default of 1.0.
        this.ratioViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        styledAttrs.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size minus padding. The ancestor caps below can only shrink
        // it.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // Limit the size to a ratio of the ancestor view with the configured id
        if (this.ratioViewId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            // Climbs one ancestor at a time until one carries ratioViewId, then applies that
            // ancestor's caps and stops.
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size and is used as is.
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // ancestor's last measured width. The height takes the same choice on the
                        // next line.
                        double parentWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                        double widthRatioMax = (parentWidth * this.widthRatio) - paddingWidth;
                        double heightRatioMax = layoutParams.height > 0 ? (layoutParams.height * this.heightRatio) - paddingHeight : (parent.getMeasuredHeight() * this.heightRatio) - paddingHeight;
                        // A cap only ever shrinks the space, and a non-positive cap is ignored.
                        // Example: an ancestor 1000 px wide, widthRatio 0.5 and padding 20 give a
                        // cap of 480, so a maxWidth of 700 drops to 480.
                        if (widthRatioMax > 0.0d && maxWidth > widthRatioMax) {
                            maxWidth = widthRatioMax;
                        }
                        if (heightRatioMax > 0.0d && maxHeight > heightRatioMax) {
                            maxHeight = heightRatioMax;
                        }
                    }
                    break;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            double originalWidth;
            if (this.matchWidth && this.matchHeight) {
                originalWidth = drawable.getIntrinsicWidth();
                double originalHeight = drawable.getIntrinsicHeight();
                if (originalWidth <= 0.0d || originalHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale factor keeps the whole drawable inside the box. Example: a
                // 200x100 drawable in 400x400 gives min(2, 4) = 2, so the view is 400x200 plus
                // padding. Adding 0.5 before truncating rounds to the nearest pixel.
                double scale = Math.min(Math.abs(maxWidth / originalWidth), Math.abs(maxHeight / originalHeight));
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((originalWidth * scale) + 0.5d)) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((originalHeight * scale) + 0.5d)) + paddingHeight, MeasureSpec.EXACTLY));
            } else if (this.matchWidth) {
                originalWidth = drawable.getIntrinsicWidth();
                if (originalWidth > 0.0d) {
                    // The width spec passes through unchanged, and the height comes from maxWidth.
                    // Example: maxWidth 300 and a 600x400 drawable give 0.5 + 300*400/600 = 200.5,
                    // truncated to 200, plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (0.5d + maxWidth * drawable.getIntrinsicHeight() / originalWidth)) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (this.matchHeight) {
                // originalWidth holds the intrinsic height here. The width is then derived from
                // maxHeight, mirroring the width-only branch.
                originalWidth = drawable.getIntrinsicHeight();
                if (originalWidth > 0.0d) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (0.5d + maxHeight * drawable.getIntrinsicWidth() / originalWidth)) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
