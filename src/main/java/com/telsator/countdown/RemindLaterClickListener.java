/*
 * Remind-me-later handler for the rating dialog: stores rating_status 2 when an editor exists,
 * dismisses the dialog, lets orientation follow the user again, increments TimerState.alertsCount
 * in memory and sends a rate_later event when a tracker is present.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;

final class RemindLaterClickListener implements View.OnClickListener {
	RemindLaterClickListener(SharedPreferences.Editor editor, Dialog dialog, Activity activity) {
		this.editor = editor;
		this.dialog = dialog;
		this.activity = activity;
	}

	public final void onClick(View view) {
		if (editor != null) {
			// Status 2 leaves the dialog eligible to show again, and lies within the range
			// updateLaunchCount can set back to 1 once its conditions hold.
			editor.putInt(PrefKey.rating_status.name(), 2);
			editor.commit();
		}
		dialog.dismiss();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		TimerState.alertsCount++;
		Tracker tracker = EasyTracker.getInstance(CountdownApplication.appContext);
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent("rate_pop", "rate_later", "https://developers.google.com/analytics").build());
		}
	}

	private final SharedPreferences.Editor editor;
	private final Dialog dialog;
	private final Activity activity;
}
