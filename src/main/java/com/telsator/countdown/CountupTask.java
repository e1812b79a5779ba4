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
	private final TimeZone timeZone;
	private final TextView countup;
	private final TextView snoozeButton;
	private final boolean hideRepeatForever;
	private final TextView repeatButton;

	CountupTask(CountdownAlert alert, TimeZone timeZone, TextView countup, TextView snoozeButton,
			boolean hideRepeatForever, TextView repeatButton)
	{
		this.alert = alert;
		this.timeZone = timeZone;
		this.countup = countup;
		this.snoozeButton = snoozeButton;
		this.hideRepeatForever = hideRepeatForever;
		this.repeatButton = repeatButton;
	}

	@Override
	public final void run()
	{
		long elapsed = System.currentTimeMillis() - TimerState.dueTime;
		if (elapsed < 0)
			elapsed = 0;
		countup.setText(alert.timeFormat.format(new Date(elapsed)));
	}
}
