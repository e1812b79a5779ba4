package com.telsator.countdown;

import android.content.Intent;
import android.view.View;

import com.google.analytics.tracking.android.au;
import com.google.analytics.tracking.android.bf;
import com.google.analytics.tracking.android.p;

/**
 * Opens the help screen and sends a "help" action event to analytics when a tracker is available.
 */
final class HelpClickListener implements View.OnClickListener {

	HelpClickListener(CountdownActivity counterdownactivity) {
		activity = counterdownactivity;
	}

	public final void onClick(View view) {
		String tag = CountdownActivity.TAG;
		activity.startActivity(new Intent(CountdownApplication.appContext, HelpActivity.class));
		bf app = p.a(CountdownApplication.appContext);
		if (app != null) {
			app.a("&ea", "help");
			app.a("&ec", "action");
			app.a(au.b().a());
		}
	}

	final CountdownActivity activity;
}
