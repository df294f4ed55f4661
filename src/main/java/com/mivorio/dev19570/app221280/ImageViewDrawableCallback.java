/*
 * Applies a loaded drawable to an ImageView held through a soft reference, so the pending callback
 * does not keep the view alive.
 */
package com.mivorio.dev19570.app221280;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class ImageViewDrawableCallback implements ImageLoader.DrawableCallback {

	private final SoftReference<ImageView> imageViewRef;
	private final String expectedTag;

	public ImageViewDrawableCallback(ImageView imageView, String expectedTag) {
		this.imageViewRef = new SoftReference<ImageView>(imageView);
		this.expectedTag = expectedTag;
	}

	@Override
	public void onDrawableLoaded(Drawable drawable) {
		ImageView imageView = imageViewRef.get();
		if(imageView != null) {
			String imageViewTag = (String) imageView.getTag();
			// Applies only when the view's tag is null or equals expectedTag ignoring case, so a
			// view reused for another image keeps its content; the tag is then cleared.
			if(imageViewTag == null || imageViewTag.equalsIgnoreCase(expectedTag)) {
				imageView.setImageDrawable(drawable);
				imageView.setTag(null);
			}
		}
	}
}
