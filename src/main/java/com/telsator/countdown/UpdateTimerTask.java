package com.telsator.countdown;

import java.util.TimerTask;

/**
 * Scheduled once a second on the alert's Timer; counts the tick and hands the count-up to the
 * alert's UI thread.
 */
final class UpdateTimerTask extends TimerTask
{
	final CountdownAlert alert;
	private final CountupTask countupTask;

	UpdateTimerTask(CountdownAlert alert, CountupTask countupTask)
	{
		this.alert = alert;
		this.countupTask = countupTask;
	}

	@Override
	public final void run()
	{
		// Counted on the Timer thread. The text itself is set only on the alert's UI thread.
		alert.tickCount++;
		alert.runOnUiThread(countupTask);
	}
}
