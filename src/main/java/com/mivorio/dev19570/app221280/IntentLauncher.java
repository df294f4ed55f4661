/*
 * Starts an intent; ActivityNotFoundException reaches the caller when nothing handles it.
 */
package com.mivorio.dev19570.app221280;

import android.app.Activity;
import android.content.Intent;

public final class IntentLauncher {

	public static void launch(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
