/*
 * Sends a tap on the alert's banner to CountdownAlert.openBannerAction, which decides what opens.
 */
package com.telsator.countdown;

import android.view.View;

final class BannerClick implements View.OnClickListener
{
	final CountdownAlert alert;

	BannerClick(CountdownAlert alert)
	{
		this.alert = alert;
	}

	@Override
	public final void onClick(View v)
	{
		alert.openBannerAction();
	}
}
