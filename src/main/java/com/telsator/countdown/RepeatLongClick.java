package com.telsator.countdown;

import android.view.View;

/**
 * Repeating already opens the main screen, so a long press repeats as a click does.
 */
final class RepeatLongClick implements View.OnLongClickListener
{
	final CountdownAlert alert;

	RepeatLongClick(CountdownAlert alert)
	{
		this.alert = alert;
	}

	@Override
	public final boolean onLongClick(View v)
	{
		alert.repeatAlarm();
		// Returning true consumes the press, so no click repeats a second time.
		return true;
	}
}
