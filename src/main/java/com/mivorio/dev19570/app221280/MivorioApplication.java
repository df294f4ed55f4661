/*
 * Keeps the running Application in a static field; until onCreate has run, getInstance returns
 * null and getAppContext throws NullPointerException.
 */
package com.mivorio.dev19570.app221280;

import android.app.Application;
import android.content.Context;

public class MivorioApplication extends Application {
	private static MivorioApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MivorioApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}
}
