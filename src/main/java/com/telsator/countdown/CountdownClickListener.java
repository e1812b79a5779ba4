/*
 * Click listener that opens the settings of the CountdownActivity it was built with, whatever view
 * was clicked.
 */
package com.telsator.countdown;

import android.view.View;

final class CountdownClickListener implements View.OnClickListener {

	CountdownClickListener(CountdownActivity countdownActivity) {
		activity = countdownActivity;
	}

	public final void onClick(View view) {
		activity.openSettings();
	}

	final CountdownActivity activity;
}
