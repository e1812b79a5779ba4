/*
 * When the rating dialog is cancelled (not dismissed by a button), stores rating_status 2,
 * dismisses it, lets orientation follow the user again, increments the in-memory alert count and
 * sends a rate_cancel event when a tracker exists.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Holds the editor shared with the dialog's other listeners; a null editor skips the status write.
 */
final class RateCancelListener implements DialogInterface.OnCancelListener {
	RateCancelListener(SharedPreferences.Editor editor, Activity activity) {
		this.editor = editor;
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialoginterface) {
		if (editor != null) {
			// Status 2 keeps the dialog eligible: showRatingDialog shows it for 1 or 2, and
			// updateLaunchCount can set it back to 1.
			editor.putInt(PrefKey.rating_status.name(), 2);
			editor.commit();
		}
		dialoginterface.dismiss();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		// Only the static counter changes here; it reaches preferences on the next
		// updateLaunchCount call.
		TimerState.alertsCount++;
		Tracker tracker = EasyTracker.getInstance(CountdownApplication.appContext);
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent("rate_pop", "rate_cancel", "https://developers.google.com/analytics").build());
		}
	}

	private final SharedPreferences.Editor editor;
	private final Activity activity;
}
