/*
 * Click handler for the history screen that finishes the history activity.
 */
package com.telsator.countdown;

import android.view.View;

final class HistoryBackListener implements View.OnClickListener {
	final HistoryActivity activity;

	HistoryBackListener(HistoryActivity historyActivity) {
		this.activity = historyActivity;
	}


	@Override
	public final void onClick(final View view) {
		activity.finish();
	}
}
