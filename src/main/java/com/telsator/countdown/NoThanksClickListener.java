/*
 * Decline handler for the rating dialog: stores rating_status 4 when an editor was given, closes
 * the dialog, lets screen orientation follow the user's setting again and sends a rate_not event
 * when a tracker exists.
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

final class NoThanksClickListener implements View.OnClickListener {
	NoThanksClickListener(SharedPreferences.Editor editor, Dialog dialog, Activity activity) {
		this.editor = editor;
		this.dialog = dialog;
		this.activity = activity;
	}

	public final void onClick(View view) {
		if (editor != null) {
			// Status 4 is above the limit of 2 that updateLaunchCount checks and outside the 1 or
			// 2 that showRatingDialog accepts, so the dialog is not offered again.
			editor.putInt(PrefKey.rating_status.name(), 4);
			editor.commit();
		}
		dialog.dismiss();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		Tracker tracker = EasyTracker.getInstance(CountdownApplication.appContext);
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent("rate_pop", "rate_not", "https://developers.google.com/analytics").build());
		}
	}

	private final SharedPreferences.Editor editor;
	private final Dialog dialog;
	private final Activity activity;
}
