/*
 * On click, starts HelpActivity and, only when an EasyTracker instance is available, sets the help
 * action and category fields on the tracker and sends an app-view hit.
 */
package com.telsator.countdown;

import android.content.Intent;
import android.view.View;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;

final class HelpClickListener implements View.OnClickListener {

	HelpClickListener(CountdownActivity countdownActivity) {
		activity = countdownActivity;
	}

	public final void onClick(View view) {
		activity.startActivity(new Intent(CountdownApplication.appContext, HelpActivity.class));
		Tracker tracker = EasyTracker.getInstance(CountdownApplication.appContext);
		if (tracker != null) {
			// Fields set on the tracker stay set and go out with this hit and with later hits from
			// the same tracker.
			tracker.set("&ea", "help");
			tracker.set("&ec", "action");
			tracker.send(MapBuilder.createAppView().build());
		}
	}

	final CountdownActivity activity;
}
