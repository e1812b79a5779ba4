package com.telsator.countdown;

import android.content.Intent;
import android.view.View;

/**
 * A long press snoozes and opens the main screen, as a long press on dismiss does.
 */
final class SnoozeLongClick implements View.OnLongClickListener
{
	final CountdownAlert alert;

	SnoozeLongClick(CountdownAlert alert)
	{
		this.alert = alert;
	}

	@Override
	public final boolean onLongClick(View v)
	{
		// The main screen is started before the snooze, which finishes the alert.
		alert.startActivity(new Intent(alert, CountdownActivity.class));
		alert.snoozeAlarm();
		return true;
	}
}
