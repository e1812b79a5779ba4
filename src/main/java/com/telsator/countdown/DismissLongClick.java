package com.telsator.countdown;

import android.view.View;

/**
 * A long press dismisses and opens the main screen with a toast.
 */
final class DismissLongClick implements View.OnLongClickListener
{
	final CountdownAlert alert;

	DismissLongClick(CountdownAlert alert)
	{
		this.alert = alert;
	}

	@Override
	public final boolean onLongClick(View v)
	{
		alert.dismissAlarm(true);
		// Returning true consumes the press, so no click follows that would dismiss a second time.
		return true;
	}
}
