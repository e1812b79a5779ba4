/*
 * A tap snoozes only; unlike SnoozeLongClick, it starts no main screen first.
 */
package com.telsator.countdown;

import android.view.View;

final class SnoozeClick implements View.OnClickListener
{
	final CountdownAlert alert;

	SnoozeClick(CountdownAlert alert)
	{
		this.alert = alert;
	}

	@Override
	public final void onClick(View v)
	{
		alert.snoozeAlarm();
	}
}
