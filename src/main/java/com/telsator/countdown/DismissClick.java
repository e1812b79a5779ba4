/*
 * A plain tap dismisses without opening the main screen; DismissLongClick passes true to get that.
 */
package com.telsator.countdown;

import android.view.View;

final class DismissClick implements View.OnClickListener
{
	final CountdownAlert alert;

	DismissClick(CountdownAlert alert)
	{
		this.alert = alert;
	}

	@Override
	public final void onClick(View v)
	{
		alert.dismissAlarm(false);
	}
}
