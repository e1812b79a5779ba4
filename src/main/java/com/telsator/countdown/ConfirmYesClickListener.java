package com.telsator.countdown;

import android.app.Dialog;
import android.view.View;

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
		// The tip's action runs before the tip is recorded as advertised.
		tip.onAccepted();

		// persist "do-not-ask-again" flags; must be persisted so message is only shown once
		CountdownManager.getInstance().addAdvertisedFeature(tip.getTrackingLabel());

		// Dismissal errors are logged rather than thrown, so tracking still runs.
		try
		{
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
		catch (Exception e)
		{
			com.a.a.d.a(e);
		}

		com.google.analytics.tracking.android.bf tracker = com.google.analytics.tracking.android.p.a(CountdownApplication.appContext);
		if (tracker != null)
		{
			tracker.a("&el", tip.getTrackingLabel());
			tracker.a("&ea", "tip_yes");
			tracker.a(com.google.analytics.tracking.android.au.b().a());
		}
	}
}
