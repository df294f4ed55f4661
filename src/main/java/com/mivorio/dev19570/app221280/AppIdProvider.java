/*
 * Looks up a section's id and title from two resource arrays that share their order.
 */
package com.mivorio.dev19570.app221280;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/**
 * An activity's id is its index among the app's sections (R.array.activity_000_classes).
 */
public final class AppIdProvider {

	public static int getActivityId(Activity activity) {
		String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		// Gives -1 when the activity's class name is not in the array.
		return Arrays.asList(classes).indexOf(activity.getClass().getName());
	}

	public static String getActivityTitle(Context context, int id) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// Out-of-range ids, including the -1 above, give an empty title.
		return id >= 0 && id < titles.length ? titles[id] : "";
	}
}
