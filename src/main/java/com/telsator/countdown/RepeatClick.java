/*
 * A tap starts the same countdown again through CountdownAlert.repeatAlarm, then the alert
 * finishes.
 */
package com.telsator.countdown;

import android.view.View;

final class RepeatClick implements View.OnClickListener
{
	final CountdownAlert alert;

	RepeatClick(CountdownAlert alert)
	{
		this.alert = alert;
	}

	@Override
	public final void onClick(View v)
	{
		alert.repeatAlarm();
	}
}
