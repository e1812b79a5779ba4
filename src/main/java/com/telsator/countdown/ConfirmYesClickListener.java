/*
 * Handles the positive button of a tip dialog. It first runs the tip's own accept action, then
 * records the tracking label as advertised, dismisses the dialog if it is showing and sends an
 * analytics hit with action "tip_yes".
 */
package com.telsator.countdown;

import android.app.Dialog;
import android.view.View;

import com.crash.reporting.ErrorReporter;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

final class ConfirmYesClickListener implements View.OnClickListener
{
	private final TipContent tip;
	private final Dialog dialog;

	ConfirmYesClickListener(TipContent content, Dialog dialog)
	{
		this.tip = content;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		tip.onAccepted();

		// persist "do-not-ask-again" flags; must be persisted so message is only shown once
		CountdownManager.getInstance().addAdvertisedFeature(tip.getTrackingLabel());

		// Any exception from dismissing is logged, so the label stays recorded and tracking still
		// runs.
		try
		{
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}

		Tracker tracker = EasyTracker.getInstance(CountdownApplication.appContext);
		// Tracking is skipped when no tracker is returned.
		if (tracker != null)
		{
			tracker.set("&el", tip.getTrackingLabel());
			tracker.set("&ea", "tip_yes");
			tracker.send(MapBuilder.createAppView().build());
		}
	}
}
