/*
 * Handles the negative button of a tip dialog. It records the tip's tracking label as an
 * advertised feature so the tip is not offered again, dismisses the dialog if it is still showing,
 * and sends an analytics hit with action "tip_no".
 */
package com.telsator.countdown;

import android.app.Dialog;
import android.view.View;

import com.crash.reporting.ErrorReporter;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

final class ConfirmNoClickListener implements View.OnClickListener
{
	private final TipContent tip;
	private final Dialog dialog;

	ConfirmNoClickListener(TipContent tip, Dialog dialog)
	{
		this.tip = tip;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		CountdownManager.getInstance().addAdvertisedFeature(tip.getTrackingLabel());

		// Any exception from dismissing is logged, so the analytics hit below is still sent.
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
		// No hit is sent when no tracker is returned.
		if (tracker != null)
		{
			tracker.set("&el", tip.getTrackingLabel());
			tracker.set("&ea", "tip_no");
			tracker.send(MapBuilder.createAppView().build());
		}
	}
}
