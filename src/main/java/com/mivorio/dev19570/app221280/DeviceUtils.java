/*
 * Reads a screen's size class, its width in pixels and theme attributes from a context's
 * resources.
 */
package com.mivorio.dev19570.app221280;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

public final class DeviceUtils {

	public static boolean isTablet(Context context) {
		// Large and xlarge size classes count as tablets; small, normal and undefined do not.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getThemeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
