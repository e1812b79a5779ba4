// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.EasyTracker (outside
// code, not available here). One tracker for the app; activity starts and stops are logged. It
// sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "activityStart " + activity.getClass().getName());
	}

	public void activityStop() {
		Log.i(TAG, "activityStop");
	}
}
