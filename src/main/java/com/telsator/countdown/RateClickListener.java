/*
 * Rate button handler: opens the store page through RatingHelper.rateApp with fromBanner false,
 * then dismisses the dialog if still showing, logging any dismissal failure rather than throwing
 * it.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.crash.reporting.ErrorReporter;

final class RateClickListener implements View.OnClickListener {
	RateClickListener(Activity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		RatingHelper.rateApp(activity, false);
		try {
			if (dialog.isShowing())
				dialog.dismiss();
		} catch (Exception exception) {
			ErrorReporter.logException(exception);
		}
	}

	private final Activity activity;
	private final Dialog dialog;
}
