/*
 * Stand-in for Google Analytics v3's EasyTracker, which is not served: only the members the app
 * calls. Analytics is not rebuilt; start and stop are recorded nowhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();

	/**
	 * Ignores the context, which the library uses to load its settings.
	 */
	public static EasyTracker getInstance(Context context) {
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
