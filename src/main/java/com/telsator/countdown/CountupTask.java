package com.telsator.countdown;

import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

/**
 * Run on the alert's UI thread once a second by UpdateTimerTask: shows the time since the
 * countdown became due, in the alert's "mm:ss" format.
 */
final class CountupTask implements Runnable
{
	final CountdownAlert alert;
	private final TextView countup;

	CountupTask(CountdownAlert alert, TimeZone timeZone, TextView countup, TextView snoozeButton,
			boolean hideRepeatForever, TextView repeatButton)
	{
		this.alert = alert;
		// The zone is already the alert's time format's; the buttons and the repeat-forever flag
		// have no part in the count-up.
		this.countup = countup;
	}

	@Override
	public final void run()
	{
		long elapsed = System.currentTimeMillis() - TimerState.dueTime;
		// Before the due moment the count stays at zero instead of going negative.
		if (elapsed < 0)
			elapsed = 0;
		// The elapsed milliseconds are formatted as a Date at the epoch, so only the format's
		// minute and second fields are read.
		countup.setText(alert.timeFormat.format(new Date(elapsed)));
	}
}
